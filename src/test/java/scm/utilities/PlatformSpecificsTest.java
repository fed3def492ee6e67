package scm.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformSpecificsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void writeJar(File jar, String[] names, byte[][] contents) throws Exception {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (int i = 0; i < names.length; i++) {
			out.putNextEntry(new ZipEntry(names[i]));
			out.write(contents[i]);
			out.closeEntry();
		}
		out.close();
	}

	/** Calls findRegAssoc in a class loader over the main classes and the given extra URLs. */
	private static File findRegAssocWith(URL[] extra) throws Exception {
		URL[] urls = new URL[extra.length + 1];
		urls[0] = PlatformSpecifics.class.getProtectionDomain().getCodeSource().getLocation();
		System.arraycopy(extra, 0, urls, 1, extra.length);
		URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
		try {
			Class c = loader.loadClass("scm.utilities.PlatformSpecifics");
			return (File) c.getMethod("findRegAssoc").invoke(null);
		} finally {
			loader.close();
		}
	}

	@Test
	public void findRegAssocUnpacksOnceBesideTheResourceJar() throws Exception {
		File dir = tmp.getRoot().getCanonicalFile();
		File resourceJar = new File(dir, "app.jar");
		writeJar(resourceJar, new String[] { "winutils.jar" }, new byte[][] { { 1 } });
		byte[] exe = { 'M', 'Z', 0, 1 };
		writeJar(new File(dir, "RMwinutils.jar"), new String[] { "regassoc.exe", "META-INF/doneFlag" },
				new byte[][] { exe, {} });
		URL[] withResource = { resourceJar.toURI().toURL() };

		File expected = new File(dir, "winutils" + File.separator + "regassoc.exe");
		assertEquals(expected, findRegAssocWith(withResource));
		assertArrayEquals(exe, Files.readAllBytes(expected.toPath()));

		// the done flag is not older than the jar, so it is not unpacked again
		expected.delete();
		assertEquals(expected, findRegAssocWith(withResource));
		assertFalse(expected.exists());

		assertNull(findRegAssocWith(new URL[0]));
	}
}
