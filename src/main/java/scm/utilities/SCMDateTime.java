package scm.utilities;

/**
 * Date and time helpers.
 */
public class SCMDateTime {

	/**
	 * Returns the current time in milliseconds.
	 */
	public static long getLongTime() {
		return System.currentTimeMillis();
	}
}
