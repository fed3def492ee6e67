package scm.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PipedOutputStream;

/**
 * Copies a file's bytes into a pipe on its own thread, then closes the pipe so that
 * the reading side sees the end of the stream. The file is opened when the writer is
 * made, so that a file that cannot be opened fails the caller.
 */
public class SCMPipeWriter implements Runnable {
	private PipedOutputStream out;
	private FileInputStream in;

	public SCMPipeWriter(File file, PipedOutputStream out) throws FileNotFoundException {
		this.out = out;
		in = new FileInputStream(file);
	}

	public void run() {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {;}
			// closed also after a failure, so the reader's loop ends
			try {
				out.close();
			} catch (IOException e) {;}
		}
	}
}
