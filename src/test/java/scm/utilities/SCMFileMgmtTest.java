package scm.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SCMFileMgmtTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SEP = System.getProperty("line.separator");

	@Test
	public void writeFileConvertsTextKeepsBinaryAndRefusesWritableFiles() throws Exception {
		File text = new File(tmp.getRoot(), "text.txt");
		SCMFileMgmt.writeFile(text.getPath(), "a\r\nb".getBytes("US-ASCII"), 0, "US-ASCII", true);
		assertArrayEquals(("a" + SEP + "b" + SEP).getBytes("US-ASCII"), Files.readAllBytes(text.toPath()));

		String old = System.getProperty("scm.charset");
		System.setProperty("scm.charset", "ISO-8859-1");
		try {
			File latin = new File(tmp.getRoot(), "latin.txt");
			SCMFileMgmt.writeFile(latin.getPath(), new byte[] { (byte) 0xE9 }, 0, false);
			assertArrayEquals(("\u00e9" + SEP).getBytes("ISO-8859-1"), Files.readAllBytes(latin.toPath()));
			assertFalse(Files.getPosixFilePermissions(latin.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		} finally {
			if (old == null) System.clearProperty("scm.charset");
			else System.setProperty("scm.charset", old);
		}

		File bin = new File(tmp.getRoot(), "bin");
		byte[] raw = { 'a', '\r', '\n', 0, (byte) 0xFF };
		SCMFileMgmt.writeFile(bin.getPath(), raw, 1, true);
		assertArrayEquals(raw, Files.readAllBytes(bin.toPath()));
		try {
			SCMFileMgmt.writeFile(bin.getPath(), new byte[] { 1 }, 1, true);
			fail("an existing writable file was overwritten");
		} catch (IOException expected) {
		}
		assertArrayEquals(raw, Files.readAllBytes(bin.toPath()));
	}

	@Test
	public void checksumsCoverEveryByteOrIgnoreLineEnds() throws Exception {
		byte[] crlf = "x\u0000a\r\nb".getBytes("ISO-8859-1");
		File dos = tmp.newFile("dos.txt");
		Files.write(dos.toPath(), crlf);
		File unix = tmp.newFile("unix.txt");
		Files.write(unix.toPath(), "x\u0000a\nb".getBytes("ISO-8859-1"));

		CRC32 all = new CRC32();
		all.update(crlf);
		assertEquals(all.getValue(), SCMFileMgmt.calculateCRCValue(dos, 1));
		long text = SCMFileMgmt.calculateCRCValue(dos, 0);
		assertEquals(text, SCMFileMgmt.calculateCRCValue(unix, 0));
		assertNotEquals(all.getValue(), text);
		try {
			SCMFileMgmt.calculateCRCValue(new File(tmp.getRoot(), "missing"), 0);
			fail("a missing file was given a checksum");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void hexDumpsBreakAfterSixteenBytesAndPadEachByte() throws Exception {
		String[] lines = SCMFileMgmt.byteArrayAsByteString(new byte[17]).split("\n");
		assertEquals(2, lines.length);
		assertEquals(16, lines[0].trim().split(" ").length);
		assertEquals("00", lines[1].trim());
		assertEquals("41 e9 05", SCMFileMgmt.stringAsByteString("A\u00e9\u0005", "ISO-8859-1"));
	}

	@Test
	public void mkdirsCreatesEveryMissingParent() {
		File deep = new File(tmp.getRoot(), "a" + File.separator + "b" + File.separator + "c");
		SCMFileMgmt.mkdirs(deep);
		assertTrue(deep.isDirectory());
		SCMFileMgmt.mkdirs(deep);
		assertTrue(deep.isDirectory());
	}

	@Test
	public void readFileReadsBytesAndRefusesFolders() throws Exception {
		byte[] data = { 0, 1, '\r', '\n', (byte) 0xFF };
		File f = tmp.newFile("data");
		Files.write(f.toPath(), data);
		assertArrayEquals(data, SCMFileMgmt.readFile(f.getPath()));
		try {
			SCMFileMgmt.readFile(tmp.getRoot().getPath());
			fail("a folder was read");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void pathsSplitJoinAndConvert() {
		Vector unix = SCMFileMgmt.getDirectoryElements("/home/user");
		assertEquals(Arrays.asList("home", "user"), unix);
		assertEquals("home" + File.separator + "user", SCMFileMgmt.joinDirectoryElements(unix));
		assertEquals(Arrays.asList("c:", "a", "b"), SCMFileMgmt.getDirectoryElements("c:\\a\\b"));
		String sep = File.separator;
		assertEquals("a" + sep + "b" + sep + "c", SCMFileMgmt.convertFileSeparator("a\\b/c"));
	}

	@Test
	public void relativeDirectoryOfTheWorkingDirectory() throws Exception {
		File cwd = new File(System.getProperty("user.dir")).getAbsoluteFile();
		assertEquals(cwd.getName(), SCMFileMgmt.getRelativeDirectory(cwd.getParent()));
		assertEquals("", SCMFileMgmt.getRelativeDirectory(cwd.getPath()));
		try {
			SCMFileMgmt.getRelativeDirectory(tmp.getRoot().getPath());
			fail("a root above no working directory was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void unjarUnpacksAndRefusesEntriesOutsideTheTarget() throws Exception {
		File jar = new File(tmp.getRoot(), "good.jar");
		byte[] content = { 'h', 'i', 0 };
		PlatformSpecificsTest.writeJar(jar, new String[] { "d/", "d/f.txt" }, new byte[][] { {}, content });
		File out = new File(tmp.getRoot(), "out");
		assertNull(SCMFileMgmt.unjar(jar.toURI().toString(), out.getPath()));
		assertArrayEquals(content, Files.readAllBytes(new File(out, "d/f.txt").toPath()));

		File evil = new File(tmp.getRoot(), "evil.jar");
		PlatformSpecificsTest.writeJar(evil, new String[] { "../outside.txt" }, new byte[][] { content });
		File target = new File(tmp.getRoot(), "target");
		assertTrue(SCMFileMgmt.unjar(evil.toURI().toString(), target.getPath())
				.startsWith("Error: jar entry outside of target directory"));
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());

		String missing = new File(tmp.getRoot(), "none.jar").toURI().toString();
		assertTrue(SCMFileMgmt.unjar(missing, out.getPath()).startsWith("Unable to open source jar"));
	}

	@Test
	public void makeFileWritableKeepsContent() throws Exception {
		File f = tmp.newFile("ro.txt");
		byte[] data = { 'k', 'e', 'e', 'p' };
		Files.write(f.toPath(), data);
		f.setReadOnly();
		File writable = SCMFileMgmt.makeFileWritable(f);
		assertTrue(Files.getPosixFilePermissions(writable.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		assertArrayEquals(data, Files.readAllBytes(writable.toPath()));

		File shortName = tmp.newFile("ro");
		Files.write(shortName.toPath(), data);
		shortName.setReadOnly();
		SCMFileMgmt.makeFileWritable(shortName);
		assertArrayEquals(data, Files.readAllBytes(shortName.toPath()));
		assertEquals(2, tmp.getRoot().list().length);
	}
}
