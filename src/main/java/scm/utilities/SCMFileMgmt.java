package scm.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.CRC32;

/**
 * This class contains the tools to perform common file operations such as
 * making a directory and anything up the tree that is not there, etc.
 */
public class SCMFileMgmt {


	/* This creates the directory including all parent directories that need
	 * to be created, by walking down from the root of the absolute path and
	 * creating each directory in turn.
	 */
	public static void mkdirs(File newDir) {
		String cDir = "";
		String pFix = null;
		boolean UNCPath = false;
		
		// if the directory already exist just return
		if (newDir.exists()) return;

		// determine the drive letter/network drive if appropriate (supports only
		// disk-based OS's and includes windows).
		String dirName = newDir.getAbsolutePath();
		// Prefix examples: "C:\a\b" gives "C:"; "\\server\share\x" gives "\\server"; anything else
		// gives the separator.
		if (dirName.indexOf(':') != -1) 
			pFix = dirName.substring(0,dirName.indexOf(':')+1);
		else if (dirName.startsWith("\\\\")) {
			// UNC path
			UNCPath = true;
			pFix = dirName.substring(0,dirName.indexOf('\\',2));
		} else pFix = File.separator;
		
		// The easiest way to do this is just break the path into separate directories then
		// work our way down the tree
		Vector elements = SCMFileMgmt.getDirectoryElements(newDir.getAbsolutePath());
		
		for ( int i = 0; i < elements.size(); i++) {
			String file = (String) elements.get(i);
			
			// On Windows the first element "C:" equals the prefix; for "/home/user" the first
			// element "home" is joined to "/" to give "/home"; for a UNC path "server" matches
			// "\\server".
			if (i == 0) { // add the Fix path plus the first element
				// check if the first element (we make the assumption here that it is not a
				// file name already. If it is then we will get an error that that file
				// exist - too bad for the user!
				if (pFix.equals(file)
					|| (UNCPath && pFix.equals("\\\\"+file))) // example \\server is the UNC path for the first element
					cDir += pFix;
				else
					cDir += pFix+file;
			} else // add to the elements
				cDir += File.separator+file;

			// The mkdir result is ignored; levels that already exist fail quietly and the walk
			// goes on, so a failure part way down is not reported.
			new File(cDir).mkdir();
		}
	}
	
	/** Reads a file into a buffer and returns the results.
	 */
	public static byte[] readFile(String filename) throws FileNotFoundException, IOException {
    	// A missing path throws FileNotFoundException here, before the isFile check runs.
    	FileInputStream fis = new FileInputStream(filename);
		DataInputStream dis = new DataInputStream(fis);
		
		File inputFile = new File(filename);
		
		// does the file exist
		if (!inputFile.isFile()) {
			dis.close();
			throw new FileNotFoundException(filename+" is not a file.");
		}
		// read the file into a buffer
		byte[] result = new byte[(int) inputFile.length()];
		// read the entire thing
		try {
			dis.readFully(result,0,(int) inputFile.length());
		} finally {
			dis.close();
		}
		return result;		
	}

	/**
	 *  Creates a file in the current working directory
	 * @param filename - file name & path if desired
	 * @param buffer - The byte array containing the file data to be written
	 * @param binary - Indicates whether to write in binary mode if non-zero. If
	 * 					zero, writes the file in ASCII taking account of
	 * 					platform-specific line separators.
	 * @param madeWritable - leave the file writable if <code>true</code>, otherwise make it read-only
	 * @throws IOException - raised if the file already exists and is writeable
	 * @throws SecurityException 
	 */
	public static void writeFile(String fileName, byte[] buffer, int binary, boolean madeWritable)
		throws IOException, SecurityException {
			// A null encoding lets writeFileInternal pick scm.charset or file.encoding.
			writeFile(fileName, buffer, binary, null, madeWritable);
	}
	/**
	 *  Creates a file in the current working directory
	 * @param filename - file name & path if desired
	 * @param buffer - The byte array containing the file data to be written
	 * @param binary - Indicates whether to write in binary mode if non-zero. If
	 * 					zero, writes the file in ASCII taking account of
	 * 					platform-specific line separators.
	 * @param encoding - Character encoding to use when converting bytes to characters during ASCII mode.
	 * 					Default encoding is used if not specified.
	 * @param madeWritable - leave the file writable if <code>true</code>, otherwise make it read-only
	 * @throws IOException - raised if the file already exists and is writeable
	 * @throws SecurityException 
	 */
	public static void writeFile(String fileName, byte[] buffer, int binary, String encoding, boolean madeWritable)
		throws IOException, SecurityException {
		File fileObject = new File(fileName);

			// delete the file if it already exist or throw an IOException
		if (fileObject.exists()) {
			// An existing writable file is never replaced; only a read-only one is deleted and
			// written again.
			if (fileObject.canWrite())
				throw(new IOException("File exists and is writeable"));
			else {
				fileObject.delete(); // if file is read-only delete it first then create it
			}
		}

		// write the file
		SCMFileMgmt.writeFileInternal(fileName, buffer, binary, encoding);

		//  make the file read-only (unless this is a new writeable file)
		if (madeWritable == false) {
			fileObject.setReadOnly();
		}
	}
	
	/** Creates a file in the current working directory (this does the dirty work
	 * after the file is deleted or we determine that it doesn't exist).
	 * @param filename - file name & path if desired
	 * @param buffer - The byte array containing the file data to be written
	 * @param binary - Indicates whether to write in binary mode if non-zero. If
	 * 					zero, writes the file in ASCII taking account of
	 * 					platform-specific line separators.
	 * @param encoding - Character encoding to use when converting bytes to characters during ASCII mode.
	 * 					Default encoding is used if not specified.
	 * @throws IOException
	 * @throws SecurityException
	 */
	public static void writeFileInternal(String fileName, byte[] buffer, int binary, String encoding)
		throws IOException, SecurityException {
			FileOutputStream fileOut = new FileOutputStream(fileName);
			try {
			if (binary != 0) // if binary simply write the buffer 
				fileOut.write(buffer, 0, buffer.length);
			else { // write the file with the platform line separators
 
				/*
				 * The buffer is decoded line by line with a charset so that
				 * eight-bit characters (bytes > 127) are preserved when the
				 * lines are re-encoded with the platform line separator.
				 */
				String separator = System.getProperty("line.separator");
				// Encoding precedence is the argument, then scm.charset from SCMEnv, then
				// file.encoding.
				if (encoding == null) {
					encoding = SCMEnv.getEnv("scm.charset");
					if (encoding == null) {
						encoding = System.getProperty("file.encoding");
					}
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				BufferedReader line = new BufferedReader(new InputStreamReader(bais, encoding));
				String s;
				// readLine drops any \n, \r or \r\n terminator, and every line, the last included,
				// gets the platform separator: "a\r\nb" written on Unix becomes "a\nb\n". An empty
				// buffer gives an empty file.
				while ((s = line.readLine()) != null) {
					fileOut.write((s + separator).getBytes(encoding));
				}
			}
			} finally {
			fileOut.close();
			}
	}
	
	/** This calculates the CheckSum value for the input file.  If it is
	 * binary then it just brings the file in and calculates. If it isn't it
	 * must bring it in line by line and remove the \r & \n. The ordering
	 * can be different because of this, so if the file is ASCII or binary we
	 * must determine here how to calculate the CRC Value.
	 */
	public static long calculateCRCValue(File file, int binary) throws Exception {
		try {
		// Only exactly 1 selects the binary path; any other value takes the ASCII path, including
		// nonzero values that writeFile treats as binary.
		if (binary==1) // binary file read it in large buffers
			return SCMFileMgmt.CRCValueBinary(file);
		else // ascii
			return SCMFileMgmt.CRCValueASCII(file);
		} catch (Exception e) {
			throw e; // let the caller handle this
		}
	}
	
	/** This returns the checksum value by ignoring all \r\n characters. This can
	 * be an expensive operation. So use it wisely. NOTE: this can not detect
	 * whether a \n if present is indeed a \n separator or just a newline character!
	 * @param file the File object identifying the file on disk.
	 * @return the CRC Value
	 * @throws IOException if the file cannot be read
	 */
	public static long CRCValueASCII(File file) throws IOException {
		byte nextch;
		FileInputStream in = null;
		BufferedInputStream bin = null;
		
		try {
			in = new FileInputStream(file.getAbsolutePath());
			bin = new BufferedInputStream(in);
			
			int len = 0;
			CRC32 checksum = new CRC32();
			byte []buffer = new byte[4096];
			
			while((len = bin.read(buffer,0,buffer.length)) != -1) {
				for (int i = 0; i < len; i++) {
					// Dropping CR and LF makes line endings irrelevant: "a\r\nb" and "a\nb" both
					// checksum the bytes "ab".
					if ((nextch = buffer[i]) != '\r' && nextch != '\n')
						checksum.update(nextch);
				}
			}
			bin.close();
			in.close();
			bin = null; in = null; buffer=null;
			
			return(checksum.getValue());
		} catch (Exception e) {
			try {
				if (in != null) in.close();
				if (bin != null) bin.close();
			} catch (Exception e1) {;}
			in = null; bin = null; nextch = 0;
			// a failure reaches the caller, as 0 is also the CRC32 of an empty file
			throw e;
		} 
	}

	/** CRC Value of a binary file - read in 4KB chunks; every byte counts.
	 * @param file - the file from which to extract the value.
	 * @throws IOException if the file cannot be opened or the pipe fails
	 */
	public static long CRCValueBinary(File file) throws IOException {
		PipedInputStream PIS = null;
		SCMPipeWriter PW = null;
	
		byte[] buffer = new byte[4096]; // use a 4KB buffer
	
		try {
			// don't need to chain the streams no processing being done, just take binary
			// as is.
			PIS = new PipedInputStream();
			PipedOutputStream sPOS = new PipedOutputStream();
			PIS.connect(sPOS);
			PW = new SCMPipeWriter(file, sPOS);
			// The writer gets its own thread because a piped stream blocks once its buffer fills;
			// reading and writing on one thread could stall for good.
			Thread newThread =  new Thread(PW);
			newThread.start();
		
			int readCount = 0;
			CRC32 checksum = new CRC32();
	
			// synchronize to sPOS, only release when all data has been read from the pipe and PW has completed
			synchronized (sPOS) {
	
				// PipedInputStream returns -1 once the connected output side has been closed.
				while ((readCount = PIS.read(buffer, 0, buffer.length)) != -1) {
					// update the checksum with the values in the buffer
					for (int i = 0; i < readCount; i++) {
						checksum.update(buffer[i]);
					}
				}
			}
			PIS.close();
	
			// free up these resources ASAP;
			PIS = null; PW = null; buffer = null;
	
			return (checksum.getValue());
		} catch (Exception e) {
			try {PIS.close();} catch (Exception e1) {e1.printStackTrace();}
			PIS = null; PW = null; buffer = null;
			throw e;
		}
	}

	/** This returns the tokens of the directory or file in the order
	 * they appeared. So c:\windoze\temp would return [0]=c:, [1]=windoze,
	 * [2]=temp. /home/user would return [0]=home,[1]=user
	 * @param dirName
	 */
	public static Vector getDirectoryElements(String dirName) {
		String cleanDirName;
		// Both separators become the platform one before splitting, and StringTokenizer drops
		// empty tokens, so leading or doubled separators yield no empty elements.
		if (File.separator.equals("/") ) // then ok to assume \ needs to be /
			cleanDirName = dirName.replace('\\','/');
		else  // assume win32
			cleanDirName = dirName.replace('/','\\');

		Vector dirElements = new Vector();
		StringTokenizer tokens =
			new StringTokenizer(cleanDirName, File.separator);
		while (tokens.hasMoreElements())
			dirElements.add(tokens.nextElement());
		return dirElements;
	}
	/**
	 * Joins without a leading separator, so "/home/user" split and joined again gives "home/user";
	 * an empty vector gives "".
	 */
	public static String joinDirectoryElements(Vector dirElements) {
		String result = "";
		for (int i = 0; i < dirElements.size(); i++) {
			if (i == 0)
				result = (String) dirElements.elementAt(i);
			else
				result =
					result
						+ File.separator
						+ dirElements.elementAt(i);
		}
			
		return result;
	}
	/**
	 * This is resolving the current working directory of the Java process relative
	 * to the given local root, using the user.dir system property.
	 * @param localRoot String containing the local root directory for the view's database.
	 * @return String containing the relative directory path (relative to the local
	 * 	root of the DB or view).
	 */
	public static String getRelativeDirectory(String localRoot) throws IllegalArgumentException {
		
		File localRootDir = new File(localRoot);
		File currentDir = new File(System.getProperty("user.dir"));
		File currentWorkingDir = currentDir;
		
		String dbRoot = localRootDir.getAbsolutePath();
		String currentDirString = currentDir.getAbsolutePath();

		localRootDir = localRootDir.getAbsoluteFile();
		currentDir = currentDir.getAbsoluteFile();
		
		boolean foundRoot = false;
		// find if the dir is underneath the root
		do {
			// File.equals compares path strings, so this walk up the parents does not resolve
			// links or "..".
			if (localRootDir.equals(currentDir)) {
				foundRoot = true;
				break;
			} else 
				currentDir = currentDir.getParentFile();
		} while (currentDir != null);

		if (!foundRoot) { 
			throw new IllegalArgumentException("Current working directory ("
					+ currentDirString
					+ ") not under the local root directory ("
					+ dbRoot
					+ ").");
		}

		// get rid of the local root portion
		String dirString = currentWorkingDir.getAbsolutePath();
		// The root is cut off by length: root "/work/db" with user.dir "/work/db/src/x" gives
		// "src/x"; when both are equal the result is "".
		dirString = dirString.substring(dbRoot.length(), dirString.length());
		if ( dirString.startsWith(File.separator)) // get rid of separator
			dirString = dirString.substring(1, dirString.length());
		return dirString;
	}
	/*
	 * Unpacks a jar onto a disk given an URL to the jar where it can be retrieved from
	 * and root path where to unpack it. It will handle directory and file creation
	 * as needed. Returns null on success, non-null is the failure string otherwise.
	 */
	public static String unjar(String jarUrl, String outRoot) {
		JarInputStream sourceJar;
		File entryFile;
		File entryDir;

		InputStream is = null;
		try {
			URL u = new URL(jarUrl);
			is = u.openStream();
			sourceJar = new JarInputStream(is);
		} catch (Exception eeee) {
			try {
				if (is != null) is.close();
			} catch (Exception eeeee) {;}
			return "Unable to open source jar ("+jarUrl+"): "+eeee.getMessage();
		}

		while (true) {
			JarEntry ze = null;
			try {
				ze = sourceJar.getNextJarEntry();
			} catch (Exception eee) {
				eee.printStackTrace();
				try {
					sourceJar.close();
				} catch (Exception eeeee) {
					;
				}	
				return "Caught exception reading Jar entry: "+eee.getMessage();
			}
			if (ze == null) {
				try {
					sourceJar.close();
				} catch (Exception eeeee) {
					;
				}	
				return null;
			}

			// Each entry name is appended to the output root and checked before anything is
			// written; the first entry that fails the check ends the whole unpack and leaves
			// earlier entries already on disk.
			entryFile = new File(outRoot+File.separator+ze.getName());
			// refuse entries that would be written outside of the target directory
			try {
				String rootPath = new File(outRoot).getCanonicalPath();
				String entryPath = entryFile.getCanonicalPath();
				// The canonical entry path must equal the root or begin with the root plus a
				// separator; the added separator keeps "/out/rootX" from passing as being under
				// "/out/root".
				if (!entryPath.equals(rootPath) && !entryPath.startsWith(rootPath + File.separator)) {
					try {
						sourceJar.close();
					} catch (Exception eeeee) {;}
					return "Error: jar entry outside of target directory: "+ze.getName();
				}
			} catch (IOException ioe) {
				try {
					sourceJar.close();
				} catch (Exception eeeee) {;}
				return "Error: could not resolve jar entry "+ze.getName()+", exception: "+ioe.getMessage();
			}
			// A directory entry is itself the directory to create; entryFile is cleared so nothing is
			// written for it.
			if (ze.isDirectory()) {
				entryDir = entryFile;
				entryFile = null;
			} else {
				entryDir = entryFile.getParentFile();
			}
			if (entryDir.exists() && !entryDir.isDirectory()) {
				// error creating a directory, something of that name exists and isn't
				// a directory
				try {
					sourceJar.close();
					} catch (Exception eeeee) {;}	
				return "Error: Could not create directory "+entryDir.getAbsolutePath()+", it already exists as a file.";
			}
			if (!entryDir.exists()) {
				try {
					// mkdirs reports failure by returning false, not by throwing, so such a
					// failure surfaces when the output file is opened.
					entryDir.mkdirs();
				} catch (Exception eee) {
					try {
						sourceJar.close();
					} catch (Exception eeeee) {;}	
					return "Error: Could not create directory "+entryDir.getName()+", exception: "+eee.getMessage();
				}
			}
			if (entryFile != null) { // is a file, so unpack it
				FileOutputStream fos = null;
				int len;
				// Open the output file
				byte[] buffer = new byte[1024];
				try {
					fos = new FileOutputStream(entryFile);
					// JarInputStream.read returns only the current entry's bytes and gives -1 at
					// that entry's end.
					while ((len = sourceJar.read(buffer, 0, buffer.length)) != -1) {
					    try {
							if (fos != null) fos.write(buffer, 0, len);
						} catch (Exception eeeeeee) {
							if (fos != null)
								fos.close();
							sourceJar.close();
							return "Exception caught writing file "+entryFile.getName()+", exception: "+eeeeeee.getMessage();
						}
					}
					if (fos != null) fos.close();
				} catch (Exception ee) {
					ee.printStackTrace();
					try {
						if (fos != null) fos.close();
					} catch (Exception eee) {;}
					try {
						sourceJar.close();
					} catch (Exception eeee) {;}	
					return "Exception caught reading jar: "+ee.getMessage();
				}
			}
		}
	}
	/** Returns a String containing these bytes stringified with spaces between them (in hex).
	 * @param s the string of bytes to stringify
	 * @return String
	 */
	public static String stringAsByteString(String s, String encoding) throws UnsupportedEncodingException {
		byte [] b = s.getBytes(encoding);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Negative bytes are sign-extended, so -1 gives "ffffffff" and its last two characters
			// "ff"; 5 is padded to "05".
			int byteToInt = b[i];
			String convertByte = Integer.toHexString(byteToInt);
			if (byteToInt < 0) // strip off the leading 'f's ItoHex puts on it to convert it to decimal
				convertByte = convertByte.substring(convertByte.length()-2);
			else if (byteToInt < 0x10)
				convertByte = "0"+convertByte;
			if (i == 0)
				result.append(convertByte);
			else
				result.append(" "+convertByte);
		}
		return result.toString();
	}

	/** Returns a String containing these bytes stringified with spaces between them (in hex).
	 * @param b the array of bytes to stringify
	 * @return String
	 */
	public static String byteArrayAsByteString(byte [] b) throws UnsupportedEncodingException {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int byteToInt = b[i];
			String convertByte = Integer.toHexString(byteToInt);				
			if (byteToInt < 0) // strip off the leading 'f's ItoHex puts on it to convert it to decimal
				convertByte = convertByte.substring(convertByte.length()-2);
			else if (byteToInt < 0x10)
				convertByte = "0"+convertByte;
			if (i == 0)
				result.append(convertByte);
			else
				result.append(" "+convertByte);
			if ((i % 16) == 15) // new line after every 16th byte
				result.append("\n");
		}
		return result.toString();
	}


	/**
	 * Convert '/' to '\' or '\' to '/' depending on what is right for platform
	 */
	public static String convertFileSeparator(String path) {
		String converted;
		if (File.separator.equals("\\"))
			converted = path.replace('/', '\\');
		else
			converted = path.replace('\\','/');
			return converted;
	}
	
	/**
	 * Make the file parameter writable. This method copies the file's contents to 
	 * a temporary file, deletes the original and moves the temporary file to the
	 * original file location.
	 * @param file the file to make writable
	 * @return the file object for the writable file
	 */
	public static File makeFileWritable(File file) {
		// The copy is a new file created by this process, so putting it in the original's place
		// keeps the content and changes only the writability.
		String path = file.getAbsolutePath();
		File tmp = null;
		InputStream in = null;
		OutputStream out = null;
		boolean copied = false;
		try {
			// create a temporary file beside the original, so that the rename stays on one
			// filesystem; the prefix must be at least three characters long
			tmp = File.createTempFile("tmp" + file.getName(),".tmp", file.getAbsoluteFile().getParentFile());
			// createTempFile has already made the file, so this call returns false and does
			// nothing.
			tmp.createNewFile();
			
			//transfer bytes from 'file' to the writable temporary file 'tmp'
			in = new FileInputStream(path);
			out = new FileOutputStream(tmp.getAbsolutePath());
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			copied = true;
		} catch(IOException ex) {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ex1) {;}
		} finally {
			// delete original file only once the copy is complete
			if (!copied || !file.delete()) { // else keep it, and delete tmp
				if (tmp != null) tmp.delete();
			} else {
				// tmp is now the writable equivalent of the file
				tmp.renameTo(new File(path));
			}
		}
		
		return new File(path);
	}
}
