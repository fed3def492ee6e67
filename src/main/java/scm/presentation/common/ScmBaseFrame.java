package scm.presentation.common;

import java.net.URL;

import javax.swing.JFrame;

/**
 * The base of the program's frames.
 */
public class ScmBaseFrame extends JFrame {

	/**
	 * Returns the URL of the named resource on the class path, looked up through this
	 * class's own class loader, or null where there is none.
	 */
	public static URL a(String name) {
		return ScmBaseFrame.class.getClassLoader().getResource(name);
	}
}
