package scm.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;

/**
 * Copies a file's bytes into a pipe on its own thread, then closes the pipe so that
 * the reading side sees the end of the stream.
 */
public class SCMPipeWriter implements Runnable {
	private File file;
	private PipedOutputStream out;

	public SCMPipeWriter(File file, PipedOutputStream out) {
		this.file = file;
		this.out = out;
	}

	public void run() {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {;}
			// closed also after a failure, so the reader's loop ends
			try {
				out.close();
			} catch (IOException e) {;}
		}
	}
}
