package scm.utilities;

/**
 * The program's settings, read from the Java system properties.
 */
public class SCMEnv {

	/**
	 * Returns the setting of that name, or null when it is not set.
	 */
	public static String getEnv(String name) {
		return System.getProperty(name);
	}
}
