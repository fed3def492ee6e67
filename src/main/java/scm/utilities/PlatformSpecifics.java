package scm.utilities;

import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.SwingUtilities;

import scm.presentation.common.ScmBaseFrame;

/**
 * Platform-dependent helpers: mouse handling, OS detection and locating
 * the Windows regassoc utility.
 */
public class PlatformSpecifics {
	
	/**
	 * Evaluates a mouse event for right button click, based on platform.
	 * @param e the current mouse event to evaluate
	 * @return TRUE if the right button is selected.
	 */
	public static boolean isRightMouseSelected(MouseEvent e) {
		// On Mac OS the popup trigger is used instead of
		// SwingUtilities.isRightMouseButton()
		if (System.getProperty("os.name").startsWith("Mac OS")) {
			// On Mac OS the platform's popup-trigger flag decides, not the button pressed.
			return e.isPopupTrigger();
		} else
			return (SwingUtilities.isRightMouseButton(e));
	}

	/**
	 * Returns TRUE if OS name starts with 'Win'.
	 * @return boolean
	 */
	public static boolean isWindows() {
		String os = System.getProperty("os.name");
		// Only the first three characters are compared, ignoring case; an os.name shorter than
		// three characters makes substring throw.
		return os.substring(0,3).equalsIgnoreCase("Win");
	}
	/**
	 * Returns TRUE if OS name starts with 'Mac'.
	 * @return boolean
	 */
	public static boolean isMac() {
		String os = System.getProperty("os.name");
		// Unlike isWindows, this test is case-sensitive.
		return os.startsWith("Mac");
	}
	
	
	/**
	 * Uses regassoc.exe under a winutils directory beside the working directory if one exists,
	 * else the unpacked copy beside the cached jar. The file is not checked for existence; any
	 * exception gives null.
	 */
	public static File findRegAssoc() {
		File chooserFile = null;
		boolean debug=false;
		String filesep=null;

		filesep = File.separator; // of local platform
		// Resolved against the working directory, so "../winutils" names a sibling of it;
		// canonicalizing removes the "..".
		String winutilsPath = ".."+filesep+"winutils";
		try {
			File winutilsDir = new File(winutilsPath);
			winutilsDir = winutilsDir.getCanonicalFile();

			String dbg = System.getProperty("SpectrumSCM.webStart.debug");
			if (dbg != null && dbg.equalsIgnoreCase("on"))
				debug = true;
			else
				debug = false;
			
			
			if (winutilsDir.exists() && winutilsDir.isDirectory()) {
				if (debug) {
					System.out.println("WebStartDebug: winu="+winutilsDir.getAbsolutePath());
				}

				winutilsPath = winutilsDir.toString();
				chooserFile =
					new File(
						winutilsPath
							+ filesep
							+ "regassoc.exe");
			} else {
				// web start / need to make a working copy
				chooserFile=locateRegAssocFile(debug);
			}
		} catch (Exception eee) {
			System.err.println(
				"Exception caught in evaluating winutils/regassoc");
			eee.printStackTrace();
			chooserFile=null;
		}
		if (debug) {
			if (chooserFile==null) {
				System.out.println("WebStartDebug: using chooserFile null");
			} else {
				System.out.println("WebStartDebug: using chooserFile "
						+ chooserFile.getAbsolutePath());
			}
		}
		return chooserFile;
	}
	
	/**
	 * Unpacks RMwinutils.jar into winutils beside the cached jar when needed; returns null if that
	 * directory or that jar is missing.
	 */
	private static File locateRegAssocFile(boolean debug) {
		File chooserFile=null;
		String filesep = File.separator; // of local platform
		// look for a copy in the webstart cache if we find one
		URL winutilsUrl = ScmBaseFrame.a("winutils.jar");
		if (debug) {
			System.out.println("WebStartDebug: url file="+winutilsUrl.getFile());
		}
		/* if a jar is in the cache, then we just need it to be up right relative */
		/* to each other. so we dig through the URL to find the path. */
		/* we then make  a directory for the delivered files relative to this */
		/* and unjar into there. */
		File webStartDir=null;
		try {
			// The URL file part is decoded and cut at '!', the marker between jar path and entry
			// in a jar URL, so "file:/cache/winutils.jar!/x" gives "/cache/winutils.jar". With no
			// '!', indexOf gives -1, substring throws, and null is returned below.
			String urlPath = URLDecoder.decode(winutilsUrl.getFile(),"UTF-8");
			int entryMarker = urlPath.indexOf('!');
			String longFileName;
			// "file:" is five characters long.
			if (urlPath.startsWith("file:")) longFileName = urlPath.substring(5,entryMarker);
			else longFileName = urlPath.substring(0,entryMarker);
			
			webStartDir = (new File(longFileName)).getParentFile();
		} catch (Exception eee) {
			if (debug) {
				eee.printStackTrace();
			}
			return null;
		}

		if (debug) {
			System.out.println("WebStartDebug: webStartDir="+webStartDir.getAbsolutePath());
		}
		if (!webStartDir.isDirectory()) {
			if (debug) {
				System.out.println("WebStartDebug: Is not a directory !");
			}
			return null;
		}
		
		File winutilsJar = new File(webStartDir,"RMwinutils.jar");
		if (debug) {
			System.out.println("WebStartDebug: winj="+winutilsJar.getAbsolutePath());
		}
		if (!winutilsJar.exists()) {
			if (debug) {
				System.out.println("WebStartDebug: Does not exist !");
			}
			return null;
		}
		
		File doneFlag = new File(webStartDir,"winutils"+filesep+"META-INF"+filesep+"doneFlag");
		boolean upToDate=false;
		if (debug) {
			System.out.println("WebStartDebug: winu="+doneFlag.getAbsolutePath());
		}
		// The done flag's modification time marks the last successful unpack; the jar counts as
		// current when it is not newer than the flag.
		if (doneFlag.exists() && winutilsJar.lastModified() <= doneFlag.lastModified()) {
			upToDate=true;
			if (debug) {
				System.out.println("WebStartDebug: is upto date");
			}
			// winutils directory up to date.
		} else {
			if (debug) {
				System.out.println("WebStartDebug: update needed");
			}
			// winutils directory isn't up to date
			// do this regardless, doesn't force to out of date if something
			// goes wrong
			String hiccup =
				SCMFileMgmt.unjar(
						"file:" + winutilsJar.getAbsolutePath(),
						webStartDir + filesep + "winutils");
			// On failure upToDate stays false, so null is returned and the next call tries the
			// unpack again.
			if (hiccup != null) {
				// unjar failed, emit warning message
				System.err.println("Error unpacking winutils: " + hiccup);
			} else if (doneFlag.exists()) {
				if (debug) {
					System.out.println("WebStartDebug: unpack succeeded, updating done flag");
				}
				// Refreshing the flag's time after a good unpack makes the next call see it as not
				// older than the jar.
				doneFlag.setLastModified(SCMDateTime.getLongTime());
				upToDate=true;
			} else {
				try {
					if (debug) {
						System.out.println("WebStartDebug: unpack succeeded, creating done flag");
					}
					// The flag is created only after unpack reported success; if creation throws,
					// upToDate stays false and null is returned.
					doneFlag.createNewFile();
					upToDate=true;
				} catch (Exception eeee) {;}
			}
		}
		if (upToDate) {
			chooserFile =
				new File(
						webStartDir
					+ filesep
					+ "winutils"
					+ filesep
					+ "regassoc.exe");
		}

		return chooserFile;
	}

}
