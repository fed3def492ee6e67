/*
 * Tests PlatformSpecifics in two ways. The first test switches the os.name system property and
 * checks that the right-click test and the operating-system checks follow it. The second test
 * builds jars in a temporary folder and calls findRegAssoc through a fresh class loader each time.
 * It checks that regassoc.exe is unpacked into a winutils folder beside the resource jar. It also
 * checks that a second call does not unpack it again, and that with no resource jar the result is
 * null.
 */
package scm.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformSpecificsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MouseEvent press(int modifiers, int button, boolean popupTrigger) {
		return new MouseEvent(new JPanel(), MouseEvent.MOUSE_PRESSED, 0, modifiers, 1, 1, 1, popupTrigger, button);
	}

	@Test
	public void rightClickAndOperatingSystemFollowOsName() {
		// The old value is put back in the finally block, so later tests see the real operating
		// system name.
		String old = System.getProperty("os.name");
		MouseEvent right = press(InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, false);
		try {
			System.setProperty("os.name", "Mac OS X");
			// On Mac a press flagged as popup trigger counts as a right click even with button 1,
			// while a plain button 3 press does not.
			assertTrue(PlatformSpecifics.isRightMouseSelected(press(0, MouseEvent.BUTTON1, true)));
			assertFalse(PlatformSpecifics.isRightMouseSelected(right));
			assertTrue(PlatformSpecifics.isMac());
			assertFalse(PlatformSpecifics.isWindows());

			System.setProperty("os.name", "Linux");
			// Off Mac, the button 3 down mask alone decides.
			assertTrue(PlatformSpecifics.isRightMouseSelected(right));
			assertFalse(PlatformSpecifics.isRightMouseSelected(press(InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, false)));
			assertFalse(PlatformSpecifics.isMac());
			assertFalse(PlatformSpecifics.isWindows());

			System.setProperty("os.name", "Windows 10");
			assertTrue(PlatformSpecifics.isWindows());
			assertFalse(PlatformSpecifics.isMac());
		} finally {
			System.setProperty("os.name", old);
		}
	}

	/**
	 * Entry i gets contents[i], so contents needs at least as many elements as names; a name
	 * ending in "/" gives a folder entry.
	 */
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
		// The parent skips the test class path, so PlatformSpecifics and its resources come only
		// from urls.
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
		// Canonical, so the expected File equals the path findRegAssoc builds even when the
		// temporary folder sits behind a link.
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

		// With only the main classes on the path, no resource jar is found.
		assertNull(findRegAssocWith(new URL[0]));
	}
}
