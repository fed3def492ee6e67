import java.io.File;

import scm.utilities.SCMFileMgmt;

/**
 * Reads FILE, prints its binary and text checksums and the hex of its first 32 bytes,
 * and writes a read-only text copy of it into FOLDER, which is created with its parents.
 *
 * Run after the build: java -cp target/classes examples/FileMgmtExample.java FILE FOLDER
 */
public class FileMgmtExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: FileMgmtExample FILE FOLDER");
			System.exit(1);
		}
		File source = new File(args[0]);
		File folder = new File(args[1]);

		SCMFileMgmt.mkdirs(folder);
		byte[] content = SCMFileMgmt.readFile(source.getPath());

		System.out.println("binary checksum: " + SCMFileMgmt.calculateCRCValue(source, 1));
		System.out.println("text checksum:   " + SCMFileMgmt.calculateCRCValue(source, 0));

		byte[] head = new byte[Math.min(32, content.length)];
		System.arraycopy(content, 0, head, 0, head.length);
		System.out.println("first bytes:");
		System.out.println(SCMFileMgmt.byteArrayAsByteString(head));

		File copy = new File(folder, source.getName());
		SCMFileMgmt.writeFile(copy.getPath(), content, 0, false);
		System.out.println("read-only copy: " + copy.getAbsolutePath());
	}
}
