package solrafen.frameworks.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <CODE>java.io.File</CODE> utilities and other useful file related functions and constants.
 */
public final class FileUtils
{
	public static final String BACKUP_FILE_EXTENSION = ".bak";
	
	public static class FileException extends Exception
	{
		public File dest = null;
		public File source = null;

		public FileException(String message, File source)
		{
			this(message, source, null);
		}

		public FileException(String message, File source, File dest)
		{
			this(message, null, source, dest);
		}

		public FileException(String message, Throwable cause, File source, File dest)
		{
			super(message, cause);
			this.source = source;
			this.dest = dest;
		}
	}
	
	public static final String[] DEFAULT_LINUX_BROWSERS = 
	{ 
		"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" 
	};
	public static final String[] DEFAULT_LINUX_FILE_MANAGERS = 
	{ 
		"dolphin","nautilus" 
	};
	
	public static final String FILE_ASSOC_NAME = "file-assoc.properties";
	
	public static final String LINUX_BROWSER_PROPERTY = "browser.linux";
	public static final String LINUX_FILE_MANAGER_PROPERTY = "file.manager.linux";
	
	public static final String TEMP_SAVE_FILE_EXTENSION = ".new";
	
  private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);
	
	private static final FileComparator sFileComparator = 
			new DefaultFileComparator();
	
	private static final FileAttributesComparator sFileAttributesComparator = 
			new DefaultFileAttributesComparator();
	
	private static final FileModifiedDateComparator sFileModifiedDateComparator = 
			new DefaultFileModifiedDateComparator();
	
	/**
	 * Checks file writability - on Windows, performs additional checks over
	 * <code>File.canWrite()</code> by actually attempting to write.
	 * 
	 * @param path the file path to check.
	 * @return {@code true} if the current user can write to the file.
	 */
	public static boolean canWrite(String path)
	{
		File file = new File(path);
		
		if (!file.canWrite())
		{
			return false;
		}
		// On Windows, File.canWrite can report true for a location that cannot actually be written
		// to, so a real write is attempted.
		if (MiscUtils.isWindows())
		{	
			// On Windows, verify by actually creating or opening a file for writing
			if (file.isDirectory())
			{
				try
				{
					// The probe file is deleted at once. If deletion fails, it is left for
					// deleteOnExit so that no stray temporary file remains after the process
					// exits.
					File tmp = File.createTempFile("temp", ".temp", file);
					if (!tmp.delete())
					{
						tmp.deleteOnExit();
					}
				}
				catch (IOException e)
				{
					LOGGER.debug(path + " is not a writable directory: " + e);
					return false;
				}
			}
			else
			{
				try
				{
					// The file is opened in append mode, so this check does not truncate the
					// file's existing contents.
					new FileOutputStream(file, true).close();
				}
				catch (IOException e)
				{
					LOGGER.debug(path + " is not writable: " + e);
					return false;
				}
			}
		}
		return true;
	}
	
	
	
	
	/**
	 * Changes the permissions of the given file.
	 * 
	 * @param file the file to change permissions on.
	 * @param mode the new unix-style file permissions (e.g. "777").
	 * @throws FileException if an error occurred while executing chmod.
	 * @throws ProcessException if there was an error executing a process.
	 */
	public static void chmod(File file, String mode) throws FileException, ProcessException
	{
		if (!MiscUtils.isPosix())
		{
			return;
		}
		LOGGER.info("Setting permissions for " + file.getAbsolutePath() + " to " + mode );
		String[] result = ProcessUtils.execProcessAndWait(
				new String[] { "chmod", mode, file.getAbsolutePath() }, null);
		// Any text in the second result element is treated as a failure, even when the command
		// otherwise succeeded. On non-POSIX systems the method returns without doing anything.
		if (result[1].length() != 0)
		{
			throw new FileException("Failed to set file permissions for " + file.getAbsolutePath() + 
						": " + result[1], file);
		}
	}
	
	/**
	 * Concatenates a base path and any number of parts to it.
	 * 
	 * @param basePath the base path.
	 * @param parts any number of path parts to concatenate to the base path.
	 * @return the concatenated path.
	 */
	public static String concat(String basePath, String...parts)
	{
		if (null == basePath)
		{
			LOGGER.warn("null basePath argument: " + basePath);
		}
		String fullPath = basePath;
		for(String part : parts)
		{
			// A null part is only logged. It is still passed to FilenameUtils.concat.
			if (null == part)
			{
				LOGGER.warn("null part argument: " + part);
			}
			fullPath = FilenameUtils.concat(fullPath, part);
		}
		return fullPath;
	}
	
	/**
	 * Creates a backup file, by the name of <TT>[file name].bak</TT> and 
	 * sibling to the original file.
	 * 
	 * @param pFile the file to back up.
	 * @return the backup file.
	 * @throws IOException if there was an error copying the file to its backup.
	 */
	public static File createBackup(File pFile) throws IOException
	{
		// Existing backups are never overwritten. For "a.txt" the candidates are "a.txt.bak", then
		// "a.txt.2.bak", "a.txt.3.bak", and so on, until a free name is found.
		File backup = new File(pFile.getPath() + BACKUP_FILE_EXTENSION);
		int x = 2;
		while(backup.exists())
		{
			backup = new File(pFile.getPath() + "." + (x++) + BACKUP_FILE_EXTENSION);
		}
		org.apache.commons.io.FileUtils.copyFile(pFile, backup);
		return backup;
	}
	
	/**
	 *  Creates (on the file system) a new, empty file named by this abstract pathname 
	 *  if and only if a file with this name does not yet exist. The check for the 
	 *  existence of the file and the creation of the file if it does not exist are 
	 *  a single operation that is atomic with respect to all other filesystem 
	 *  activities that might affect the file.<br><br>
	 *
	 *  Note: this method relies on <code>File.createNewFile()</code>.
	 * 
	 * @param pFile		The required file.
	 * @param pMode   File access mode as recognized by the OS - will be ignored by Windows.
	 * @throws IOException if it encounters IO related errors during file creation.
	 * @throws ProcessException if there was an error executing a process.
	 * @throws FileException if an error occurred while executing chmod.
	 */
	public static void createFile(File pFile, String pMode) throws IOException, 
				ProcessException, FileException
	{
		if(pFile.exists())
		{
			return;
		}
		LOGGER.info("Creating file: " + pFile.getAbsolutePath());
		if(!pFile.createNewFile())
		{
			LOGGER.error("Could not create file: " + pFile.getAbsolutePath());
		}
		chmod(pFile, pMode);
	}

	/**
	 *  Creates (on the file system) a new, empty file named by this abstract pathname 
	 *  if and only if a file with this name does not yet exist. The check for the 
	 *  existence of the file and the creation of the file if it does not exist are 
	 *  a single operation that is atomic with respect to all other filesystem 
	 *  activities that might affect the file.<br><br>
	 *
	 *  Note: this method relies on <code>File.createNewFile()</code>.
	 * 	
	 * @param pPath    The required file path.
	 * @param pMode    File access mode as recognized by the OS - will be ignored by Windows.
	 * @throws IOException if it encounters IO related errors during file creation.
	 * @throws ProcessException if there was an error (chmod) executing a process.
	 * @throws FileException if an error occurred while executing chmod.
	 */
	public static void createFile(String pPath, String pMode) throws IOException, 
				ProcessException, FileException
	{
		createFile(new File(pPath), pMode);
	}
	
	/**
	 * Deletes a file if it exists. This method is synonymous with -

<pre><code><code>if(f.exists()) { return f.delete(); } return true;</code></code></pre>
	 * 
	 * @param pFile the file to delete.
	 * @return <code>true</code> if the file does not exist or if it did exist - and has 
	 * 					been deleted - and <code>false</code> otherwise.
	 */
	public static boolean deleteIfExists(File pFile)
	{
		boolean result = true;
		if(pFile.exists())
		{
			result = pFile.delete();
		}
		return result;
	}

	/**
	 * Extracts the file name (the last element) from a unix path.
	 * 
	 * @param path		the path to parse.
	 * @return null if the supplied path is null, otherwise the file portion of the path.
	 */
	public static String fileNameFromUnixPath(String path)
	{
		if(path == null)
		{
			return null;
		}
		path = stripTrailingSlashes(path);
		
		// A path that starts with "//" is a UNC path. "//srv/share" splits into 4 elements, so the
		// share itself is returned. "//srv/share/f" splits into 5 elements and falls through,
		// giving "f".
		boolean smbPath = path.startsWith("//");
		if(smbPath)
		{
			// Calling split on the path returns: [0]="", [1]="", [2]=server, [3]=share, [4]=file
			if(path.split("/").length < 5)
			{
				// This is a share - return the share
				return path;
			}
		}
		else if(path.equals("/"))
		{
			// This is just the root
			return "/";
		}
		
		int lastSlashIndex = path.lastIndexOf("/");
		// A slash at index 2 that is also the last character, with ':' at index 1, is a bare drive
		// root such as "C:/". That path is returned whole instead of as an empty name. Any other
		// slash position yields the text after the last slash, so "/a/b" gives "b".
		if(lastSlashIndex != -1 && 
					// This costs, but protects for an edge case: drive letter on Windows
					(lastSlashIndex != 2 || 
						lastSlashIndex != path.length() - 1 || 
						path.charAt(1) != ':'))
		{
			return path.substring(lastSlashIndex + 1);
		}
		return path;
	}
	
	/**
	 * Extracts the file names from a list of unix paths.
	 * 
	 * @param paths		an array of paths to parse.
	 * @return null if the supplied array is null, otherwise an array of file names.
	 */
	public static String[] fileNamesFromUnixPaths(String[] paths)
	{
		if(paths == null)
		{
			return null;
		}
		String[] fileNames = new String[paths.length];
		for(int i = 0; i < fileNames.length; i++)
		{
			fileNames[i] = fileNameFromUnixPath(paths[i]);
		}
		return fileNames;
	}

	
	/**
	 * Looks for a temporary file whose name is derived from the give parameter,
	 * and renames it to the name of the input name. It is only useful if its
	 * initial given file does not exist.
	 * 
	 * @param f		the destination file to check for a temporary file.
	 * @return the file found to rename and renamed to the input file, null if no such file found or could not be renamed.
	 * @throws IOException if an error occurred.
	 */
	public static File findTempSaveFileAndRename(File f) throws IOException
	{
		if (f.exists())
		{
			return null;
		}
		// On success, the returned File still names the old ".new" path, which no longer exists.
		// The renamed data is now at f.
		File t = new File(f.getPath() + TEMP_SAVE_FILE_EXTENSION);
		if (!t.exists())
		{
			return null;
		}
		
		LOGGER.info("Found temporary file from failed save: " + t.getAbsolutePath());
		if (!t.renameTo(f))
		{
			LOGGER.error("Failed to rename file: " + t.getAbsolutePath());
			return null;
		}
		return t;
	}
	
	/**
	 * Inserts " copy" before the last dot, or at the end if there is no dot. The counter rises
	 * until the name is not in siblings. For "r.txt" this gives "r copy.txt", then "r copy 2.txt",
	 * then "r copy 3.txt".
	 */
	public static String generateCopyName(String original, List<String> siblings)
	{
		int count = 1;
		StringBuilder sb;
		do
		{
			sb = new StringBuilder(original);
			int insertIndex = sb.lastIndexOf(".");
			if (insertIndex == -1)
			{
				insertIndex = sb.length();
			}
			if (count == 1)
			{
				sb.insert(insertIndex, " copy");
			}
			else
			{
				sb.insert(insertIndex, " copy " + count);
			}
			
			count++;
		}
		while(siblings.contains(sb.toString()));
		
		return sb.toString();
	}
	
	
	/**
	 * Returns the singleton instance of a {@link FileAttributesComparator}
	 * which may for example be used as a comparator for listing files.
	 * @return the file attributes comparator.
	 */
	public static FileAttributesComparator getFileAttributesComparator()
	{
		return sFileAttributesComparator;
	}
	
	/**
	 * Returns the singleton instance of a {@link FileComparator}
	 * which may for example be used as a comparator for listing files.
	 * 
	 * @return the default file comparator.
	 */
	public static FileComparator getDefaultFileComparator()
	{
		return(sFileComparator);
	}
	
	/**
	 * Returns the singleton instance of a {@link FileModifiedDateComparator},
	 * which may for example be used as a comparator for listing files.
	 * 
	 * @return the file modified date comparator.
	 */
	public static FileModifiedDateComparator getFileModifiedDateComparator()
	{
		return sFileModifiedDateComparator;
	}
	
	
	/**
	 * Extracts the parent portion of a unix path by converting it to a unix path
	 * and removing its last element.
	 * 
	 * @param p_Path		the path to parse.
	 * @return the parent path, or <code>null</code> if the path has no more than one element.
	 */
	public static String getParentPath(String p_Path)
	{
		// Worked example: "/a/b/c" splits into ["", "a", "b", "c"] and the loop builds "/" , then
		// "/a/", then "/a/b". The slash is appended after index 0 and after every element except
		// the last one kept. A single element path, such as "a", never enters the loop and gives
		// null.
		String[] pArr = toUnixPath(p_Path).split("/");
		String result = null;
		for(int i = 0; i < pArr.length - 1; i++)
		{
			result = result == null ? pArr[i] : (result + pArr[i]);
			if(i == 0 || i < pArr.length - 2)
			{
				result += '/';
			}
		}
		return result;
	}
	

	/**
	 * Get the file permissions.
	 * 
	 * @param pFile		The file whose permissions to get.
	 * @return the unix-style file permissions (e.g. "777"), or <code>null</code> on systems other than Mac and Linux.
	 * @throws ProcessException if there was an error getting permissions via <code>stat</code>.
	 * @throws FileException if <code>stat</code> reported an error.
	 */
	public static String getPermissions(File pFile) throws ProcessException, FileException
	{
		String[] command;
		if (MiscUtils.isMac())
		{
			command = new String[]{ "stat", "-f%Lp", pFile.getAbsolutePath() };
		}
		else if (MiscUtils.isLinux())
		{
			command = new String[]{ "stat", "-c%a", pFile.getAbsolutePath() };
		}
		else
		{
			return null;
		}
		
		LOGGER.debug("Getting permissions for " + pFile.getAbsolutePath());
		String[] result = ProcessUtils.execProcessAndWait(command, null);
		// Errors are detected the same way as in chmod. The first element holds the mode digits,
		// such as "644", followed by a newline, which trim removes.
		if (result[1].length() != 0)
		{
			throw new FileException("Failed to get file permissions for " + pFile.getAbsolutePath() + 
						": " + result[1], pFile);
		}
		return result[0].trim();
	}
	
	/**
	 * Checks whether a file is a parent of another file.
	 *
	 * @param parent The supposed parent file.
	 * @param child The supposed child - any file can be a child.
	 * @return <code>true</code> if the input file is a parent, <code>false</code> otherwise.
	 */
	public static boolean isParent(File parent, File child)
	{
		File possibleParent = child.getParentFile();
		while(possibleParent != null)
		{
			// File.equals compares abstract pathnames and does not resolve them. A relative parent
			// does not match an absolute child, and ".." segments are not resolved.
			if (parent.equals(possibleParent))
				return(true);
			
			possibleParent = possibleParent.getParentFile();
		}
		return(false);
	}
	
	
	/**
	 * Checks whether a path is or is presumed to be a windows path (as
	 * opposed to a unix path) by checking whether the path contains any
	 * backslashes, as in windows paths. 
	 * 
	 * @param path		the string to check.
	 * @return true if the string contains a backslash, false otherwise.
	 */
	public static boolean isWindowsPath(String path)
	{
		return path.contains("\\");
	}
	
	/**
	 * Opens the specified document on the File System.<br>
	 * <u>Note:</u><br>
	 * <code>java.awt.Desktop</code> is used if available. Otherwise the following logic applies:<br> 
	 * <ul>
	 * <li>Windows: <code>.log</code> files are opened with notepad, other files with the application associated with their type.</li>
	 * <li>Linux: folders are opened with a file manager if one is found, otherwise with a web browser.</li>
	 * <li>Other systems: opened with the <code>open</code> command.</li>
	 * </ul>
	 * 
	 * @param pFilePath		The path of the document to be opened.
	 * @throws IOException Thrown in case an IO exception occurred during this operation.
	 * @throws ProcessException if the <code>execProcess()</code> fails.
	 */
	public static void openFile(String pFilePath) throws IOException, ProcessException
	{
		if(pFilePath == null)
		{
			return;
		}
		
		File f = new File(pFilePath);
		if(!f.exists())
		{
			throw new FileNotFoundException("File does not exist: " + pFilePath);
		}
		
		String deskClass = "java.awt.Desktop";
		Class clzz = null;
		try
		{
			// Desktop is loaded by reflection, so this class still works where java.awt.Desktop is
			// missing. Any failure to load it, or to call it, falls through to the platform
			// commands below.
			clzz = Class.forName(deskClass);
		}
		catch(Throwable t)
		{
			// Ignore - most likely just not available...
		}
		if(clzz != null)
		{
			try
			{
				Method m = clzz.getMethod("getDesktop", (Class[])null);
				Object desktop = m.invoke(null, (Object[])null);
				m = clzz.getMethod("open", File.class);
				m.invoke(desktop, f);
				return;
			}
			catch(Exception e)
			{
				String msg = "Unable to use Desktop.getDesktop.open: " + e;
				if(e.getCause() != null)
				{
					msg += ", with cause: " + e.getCause();
				}
				LOGGER.warn(msg);
			}
		}
		
		String[] cmd;
		if(MiscUtils.isWindows())
		{
			if(pFilePath.endsWith(".log"))
			{
				cmd = new String[]{"notepad.exe", pFilePath};
			}
			else
			{
				cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", pFilePath};
			}
		}
		else if(MiscUtils.isLinux())
		{
			String browser = null;
			// On Linux, a directory is tried with a file manager first, and with a browser only if
			// no file manager is found. Other files go straight to a browser.
			if(f.isDirectory())
			{
				browser = whichLinuxApplication(LINUX_FILE_MANAGER_PROPERTY, 
											DEFAULT_LINUX_FILE_MANAGERS);
			}
			if (browser == null)
			{
				browser = whichLinuxApplication(LINUX_BROWSER_PROPERTY, 
							DEFAULT_LINUX_BROWSERS);
			}
			
			if (browser == null)
			{
				LOGGER.warn("Cannot show: " + pFilePath + ", none of the following application " +
										"was found: " + Arrays.toString(DEFAULT_LINUX_BROWSERS));
				return;
			}
			cmd = new String[]{browser, pFilePath};
		}
		else
		{
			cmd = new String[]{"open", pFilePath};
		}
		
		ProcessUtils.execUnicodeProcessNonBlocking(cmd, null, null);
	}
	
	
	/**
	 * Extracts the parent portion of a unix path.
	 * 
	 * @param path		the path to parse.
	 * @return null if the supplied path is null or if it does not have a parent.
	 */
	public static String parentFromUnixPath(String path)
	{
		path = toUnixPath(path);
		if(path == null)
		{
			return null;
		}
		path = stripTrailingSlashes(path);
		int lastSlashIndex = path.lastIndexOf("/");
		// The same bare drive root test as in fileNameFromUnixPath applies here, so "C:/" has no
		// parent and yields null. For other paths: "/a" gives "/", "/" gives null, "//srv/share"
		// gives null, and "/a/b" gives "/a".
		if(lastSlashIndex != -1 && 
				// Lengthy exclusion below to protect edge case: a root drive on Windows.
				(lastSlashIndex != 2 || lastSlashIndex != path.length() - 1 || 
				path.charAt(1) != ':'))
		{
			if(lastSlashIndex == 0)
			{
				if(path.length() == 1)
				{
					// We're at the root already
					return null;
				}
				// We're left with the root
				return "/";
			}
			
			if(path.startsWith("//") && path.split("/").length < 5)
			{
				// Calling split on the path returns: [0]="", [1]="", [2]=server, [3]=share, [4]=file
				// Parent of //servername/share is null
				return null;
			}
			
			return toUnixPath(path.substring(0, lastSlashIndex));
		}
		return null;
	}

	/**
	 * Reads the contents of a text file into a string using the given charset name.<br>
	 * If no charset name is given, the platform default charset will be used.<br>
	 * The method will also attempt to set a shared read-lock on the file while reading.
	 * 
	 * @param pFile			The file whose contents should be read.
	 * @param pCharsetName	The charset to use when reading the file, if this is <code>null</code> the platform 
	 * 						default charset will be used instead.
	 * @return The contents of the file in a <code>String</code> format, or <code>null</code> if the file does not exist.
	 * @throws IOException Thrown in the event of a file IO error.
	 */
	public static String readFileContents(File pFile, String pCharsetName) throws IOException
	{
		LOGGER.debug("Reading contents of " + pFile.getAbsolutePath());
		if (!pFile.exists())
		{
			LOGGER.debug("File does not exist");
		    return(null);
		}
		String contents = null;

		FileInputStream fis = new FileInputStream(pFile);
		FileLock lock = null;
		try
		{
			try
			{
				// This takes a shared lock over the whole range, from 0 to Long.MAX_VALUE, so the
				// lock also covers bytes appended later. If locking fails, the error is only
				// logged and the file is read without a lock.
				lock = fis.getChannel().lock(0L, Long.MAX_VALUE, true);
			}
			catch(Exception e)
			{
				String msg = "Error obtaining lock for " + pFile.getAbsolutePath() + ": " + e.getLocalizedMessage();
				LOGGER.error(msg);
			}
			contents = IOUtils.toString(fis, (pCharsetName == null ? Charset.defaultCharset().name() : pCharsetName));
		}
	    finally
		{
			// The lock is released before the stream is closed, because the lock belongs to the
			// stream's channel. Failures in either step are logged and not rethrown, so a
			// successful read still returns its contents.
			if(lock != null)
			{
				try
				{
					lock.release();
				}
				catch (IOException e)
				{
					LOGGER.error("Error releasing lock for file " + pFile.getAbsolutePath());
				}
			}
			try
			{
			    fis.close();
			}
			catch(IOException e)
			{
				LOGGER.error("Error closing input stream for file " + pFile.getAbsolutePath());
			}
		}
		LOGGER.debug("Read contents of " + pFile.getAbsolutePath());
		if(LOGGER.isTraceEnabled())
		{
		    LOGGER.trace(contents);
		}
	    return(contents);
	}
	
	/**
	 * Extracts the root directory from a UNIX path.
	 * 
	 * @param path		the path to parse.
	 * @return the portion of the path up to and including the first slash, an empty string if the path has no slash.
	 */
	public static String rootOfUnixPath(String path)
	{
		// When there is no slash, indexOf returns -1, which turns into an empty string. Otherwise
		// the result is everything up to and including the first slash: "/a" gives "/" and "C:/x"
		// gives "C:/".
		return path.substring(0, path.indexOf("/") + 1);
	}
	
	/**
	 * Removes trailing slashes from a path. A path is defined as entire string for
	 * Unix paths, but for windows paths, if the last slash belongs to a drive, it 
	 * <u>is not</u> removed. For example: 
	 * <ul>
	 * 	<li>"<code>//theshare//</code>" becomes "<code>//theshare</code>"
	 * 	<li>"<code>//theshare///</code>" becomes "<code>//theshare</code>"
	 * 	<li>"<code>C:\myfolder</code>" becomes "<code>C:\myfolder</code>"
	 * 	<li>"<code>C:\myfolder\\\</code>" becomes "<code>C:\myfolder</code>"
	 * 	<li>"<code>C:</code>" becomes "<code>C:</code>"
	 * 	<li>"<code>c:\Users\\</code>" becomes "<code>c:\Users</code>"
	 * </ul>
	 * 
	 * @param path		the path to strip slashes from.
	 * @return the stripped path.
	 */
	public static String stripTrailingSlashes(String path)
	{
		if(path == null)
		{
			return null;
		}

		int end = path.length() - 1;
		// Trailing slashes of either kind are removed, but never below index 0. A lone "/"
		// therefore stays, and "///" becomes "/". The break keeps the separator right after a
		// drive letter, so "C:\" stays "C:\" while "C:\x\\" becomes "C:\x".
		while(end > 0 && (path.charAt(end) == '/' || path.charAt(end) == '\\'))
		{
			if (path.charAt(end - 1) == ':' && end <= 2)
			{
				break;
			}
			end--;
		}
		return path.substring(0, end + 1);
	}
	

	/**
	 * Converts a path to a display path: paths containing at least one back-slash are
	 * converted to windows paths, all others to unix paths.
	 * 
	 * @param path		path to convert.
	 * @return the reformated path.
	 * @see #toDisplayPath(String, MiscUtils.Os)
	 */
	public static String toDisplayPath(String path)
	{
		return(toDisplayPath(path, isWindowsPath(path) ? MiscUtils.Os.WINDOWS : MiscUtils.Os.LINUX));
	}
	
	/**
	 * Converts a path to a display path. If the desired display system is windows, the
	 * path is converted to windows and else it is converted to unix.<br><br>
	 * 
	 * Examples:
	 * 
	 * <ul>
	 * 	<li>"Windows system":
	 * 	<ul>
	 * 		<li>"<code>//share//dir1/dir2/file.txt</code>" becomes "<code>\\share\dir1\dir2\file.txt</code>".
	 * 		<li>"<code>C://dir1/dir2/file.txt/</code>" becomes "<code>C:\dir1\dir2\file.txt</code>".
	 * 	</ul>
	 * 	<li>"Linux system":
	 * 	<ul>
	 * 		<li>"<code>\\share\dir1\dir2\file.txt</code>" becomes "<code>//share/dir1/dir2/file.txt</code>"
	 * 		<li>"<code>C:/dir1/dir2/file.txt/</code>" becomes "<code>C:/dir1/dir2/file.txt</code>"
	 * 	</ul>
	 * </ul>
	 * 
	 * @param path 		the path to convert.
	 * @param os		the display file system OS.
	 * @return the converted path.
	 */
	public static String toDisplayPath(String path, MiscUtils.Os os)
	{
		String displayPath;
		if(os == MiscUtils.Os.WINDOWS)
		{
			displayPath = FileUtils.toWindowsPath(path);
			// An empty result can only come from an empty input. It is shown as the root. A bare
			// drive gets its separator, so "C:" is shown as "C:\".
			if (displayPath.length() == 0)
			{
				displayPath = "\\";
			}
			else if (displayPath.length() == 2 && displayPath.charAt(1) == ':')
			{
				displayPath += "\\";
			}
		}
		else
		{
			displayPath = FileUtils.toUnixPath(path);
			if (displayPath.length() == 0)
			{
				displayPath = "/";
			}
		}
		return displayPath;
	}
	
	/**
	 * Generates a string based on the given unix paths list in order to display them as a list of file names in the UI.<br>
	 * 
	 * @param paths			the list of paths to parse and display.
	 * @param filesToShow	the maximum number of file names to display, if 0 only the number of items is shown.
	 * @param displaySystem	the operating system of the display system (the local system).
	 * @return the generated display string.
	 */
	public static String toFileNameDisplayString(String[] paths, int filesToShow, MiscUtils.Os displaySystem)
	{
		return toFilePathDisplayString(FileUtils.fileNamesFromUnixPaths(paths), filesToShow, displaySystem);
	}
	
	/**
	 * Generates a string based on the given unix paths list in order to display them as a list in the UI.<br>
	 * <u><b>Note!</b></u> this method does NOT parse each file name to its file name only, 
	 * if only file names are required, prior to calling this method, call the method {@code fileNamesFromUnixPaths()}.
	 * 
	 * @param paths			the list of paths to parse and display.
	 * @param filesToShow	the maximum number of paths names to display, if 0 only the number of items is shown.
	 * @param displaySystem	the operating system of the display system (the local system).
	 * @return the generated display string.
	 */
	public static String toFilePathDisplayString(String[] paths, int filesToShow, MiscUtils.Os displaySystem)
	{
		if(paths == null || paths.length == 0)
		{
			return "";
		}
		
		String s = "";
		if (paths.length == 1)
		{
			return toDisplayPath(paths[0], displaySystem);
		}
		if (filesToShow == 0)
		{
			return paths.length + " items";
		}
		
		s += paths.length + " items: ";
		// Worked example: three paths with filesToShow 2 give "3 items: a, b, ...". A single path
		// is shown on its own, without a count.
		for (int i = 0; i < filesToShow && i < paths.length; i++)
		{
			if (i == 0)
			{
				s += FileUtils.toDisplayPath(paths[0], displaySystem);
			}
			else
			{
				s += ", " + FileUtils.toDisplayPath(paths[i], displaySystem);
			}
		}
		if (filesToShow < paths.length)
		{
			s += ", ...";
		}
		
		return s;
	}
	
	/**
	 * Strips a path of trailing slashes, converts back-slashes to forward slashes and
	 * merges consecutive slashes into one (keeping a leading double slash of UNC paths).
	 * A drive letter only path gets a trailing slash.
	 * 
	 * @param path		path to convert.
	 * @return the reformated path.
	 */
	public static String toUnixPath(String path)
	{
		if(path == null)
		{
			return null;
		}
		// Strip trailing slashes and unify any slashes back to front to protect UNC paths
		String result = stripTrailingSlashes(path).replace('\\', '/');
		if(result.startsWith("//"))
		{
			// Protect UNC path leading
			result = "/" + result.replaceAll("/+", "/");
		}
		else
		{
			result = result.replaceAll("/+", "/");
		}
		// Protect drive letter only paths 
		if(result.length() == 2 && result.charAt(1) == ':')
		{
			result += '/';
		}
		return result;
	}
	
	/**
	 * Strips a path of trailing slashes, converts forward slashes to back slashes and
	 * merges consecutive back slashes into one (keeping a leading double back slash of UNC paths).
	 * The drive letter if any is left untouched.
	 * 
	 * @param path		path to convert.
	 * @return the reformated path.
	 */
	public static String toWindowsPath(String path)
	{
		if(path == null)
		{
			return null;
		}
		path = stripTrailingSlashes(path).replace('/', '\\');
		if(path.startsWith("\\\\"))
		{
			// Protect UNC path leading
			return "\\" + path.replaceAll("\\\\+", "\\\\");
		}
		else
		{
			// The regex matches one or more backslashes. The replacement string is a single
			// escaped backslash, so each run becomes exactly one backslash.
			return path.replaceAll("\\\\+", "\\\\");
		}
	}
	
	/**
	 * Creates a string containing the unix path corresponding to the list of 
	 * supplied fragments. Conflicting slashes (i.e. slash at the end of a fragment
	 * and/or the beginning of the next fragment) are merged into one slash.<br><br>
	 * 
	 * Examples:
	 * 	<code>unixPathFromParts("/one/two///", "/", "/three//", "four//")</code> returns <code>"/one/two/three/four"</code>.
	 * 
	 * @param parts		list of fragments to combine.
	 * @return the unix path (an empty string if no fragments are given).
	 */
	public static String unixPathFromParts(String... parts)
	{
		if(parts.length == 0)
		{
			return "";
		}
		
		String path = parts[0];
		if(!path.equals("/"))
		{
			path += "/";
		}
		for(int i = 1; i < parts.length; i++)
		{
			String part = parts[i];
			// Null parts and "/" parts add nothing to the path. The final toUnixPath call merges
			// the duplicate slashes and strips the trailing one.
			if(part != null && !part.equals("/"))
			{
				// Strip leading slashes of the fragment
				int start = 0;
				while(start < part.length() && part.charAt(start) == '/')
				{
					start++;
				}
				path += part.substring(start) + "/";
			}
		}
		
		return toUnixPath(path);
	}
	
	/**
	 * Gets the unix paths of the given files.
	 * 
	 * @param files		array of files.
	 * @return array of unix paths or <code>null</code> if files array is null.
	 */
	public static String[] unixPathsFromFiles(File[] files)
	{
		if(files == null)
		{
			return null;
		}
		String[] paths = new String[files.length];
		for(int i = 0; i < files.length; i++)
		{
			paths[i] = toUnixPath(files[i].getPath());
		}
		return paths;
	}
	
	/**
	 * Finds the first available application that exists in a linux environment
	 * given an ordered priority list of application names to check (e.g. [ firefox, opera, konqueror, netscape ]).
	 * <br><br>
	 * First, the method looks for a file named "file-assoc.properties" under the directory given
	 * by the "solrafen.user.dir" system property. It then looks for a property whose name is provided in p_PropName and 
	 * if this exists, it "prepends" its value to the list of application names.
	 * 
	 * @param p_PropName		a file-assoc.properties property which holds the most 
	 * 							desired application name.
	 * @param p_Names			the list of application names.
	 * @return The application found.
	 * @throws IOException		When encountered by file operations.
	 */
	private static String whichLinuxApplication(String p_PropName, String[] p_Names) throws IOException
	{
		int len = (p_Names == null ? 0 : p_Names.length);
		if(len == 0 && p_PropName == null)
		{
			return null;
		}
		
		// A value set for p_PropName in file-assoc.properties under solrafen.user.dir is put first,
		// so the user's choice is tried before the defaults.
		if (p_PropName != null && 
				System.getProperty("solrafen.user.dir") != null)
		{
			File fprops = new File(System.getProperty("solrafen.user.dir"), 
							FILE_ASSOC_NAME);
			
			if(fprops.exists())
			{
				// File exists, check to see if the given property name maps to a value, 
				// if so prepend this value to the given list of names
				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(fprops);
				try
				{
					props.load(fis);
				}
				finally
				{
					fis.close();
				}
				
				String value = props.getProperty(p_PropName);
				if(value != null)
				{
					ArrayList<String> list = new ArrayList<String>(len + 1);
					list.add(value);
					if(p_Names != null)
					{
						list.addAll(Arrays.asList(p_Names));
					}
					p_Names = list.toArray(new String[list.size()]);
				}
			}
		}
		
		String result = null;
		
		try
		{
			// Names are tried in order, and the first one whose "which" exits with 0 wins. An
			// interrupt stops the search and returns whatever was found so far, possibly null.
			for(int count = 0; count < p_Names.length && result == null; count++)
			{
				/*  
					"which" is the shell command to obtain the full path name of a command.  Which takes 
				 a list of arguments and looks for the executable for each of on the path. If it finds a 
				 match it prints out the full path and the return value is 0. If it does not find a match, 
				 it prints nothing to stdout, and will return a value of 1.
				*/
				if (Runtime.getRuntime().exec(new String[]{"which", p_Names[count]}).waitFor() == 0)
				{
					result = p_Names[count];
				}
			}
		}
		catch(InterruptedException ex)
		{
			// Swallow
		}
		
		return result;
	}
	
	/**
	 * Writes to file an input <code>String</code> using the given charset name.<br>
	 * If no charset name is given, the platform default charset will be used.<br>
	 * If the file already exists, it's overwritten. If the files does not exist,
	 * it will be created.<br>
	 * The method will also attempt to set an exclusive write-lock on the file while writing.
	 * 
	 * @param pFile			The file to write to.
	 * @param pContents		The contents to write to the file.
	 * @param pCharsetName  The charset to use when writing the file, if this is <code>null</code> the platform 
	 * 						default charset will be used instead.
	 * @throws IOException Thrown in the event of a file IO error.
	 */
	public static void writeToFile(File pFile, String pContents, String pCharsetName) throws IOException   
	{
		LOGGER.debug("Writing to " + pFile.getAbsolutePath());
		if(LOGGER.isTraceEnabled())
		{
		    LOGGER.trace(pContents);
		}
		if(!pFile.exists())
		{
			LOGGER.info("Creating file " + pFile.getAbsolutePath());
	    // The return value is ignored. The FileOutputStream below creates the file anyway if it is
	    // still missing.
	    pFile.createNewFile();
		}
		
		// A null content value writes an empty file instead of failing.
		if (pContents == null)
		{
			pContents = "";
		}
		// Opening the stream without append truncates the file. The exclusive lock is taken after
		// that. As with reading, a failed lock is logged and the write goes ahead.
		FileOutputStream fos = new FileOutputStream(pFile);
		FileLock lock = null;
		try
		{
			try
			{
				lock = fos.getChannel().lock();
			}
			catch(Exception e)
			{
				String msg = "Error obtaining lock for " + pFile.getAbsolutePath() + ": " + e.getLocalizedMessage();
				LOGGER.error(msg);
			}
			IOUtils.write(pContents, fos, (pCharsetName == null ? Charset.defaultCharset().name() : pCharsetName));
		}
		finally
		{
			if(lock != null)
			{
				try
				{
					lock.release();
				}
				catch (IOException e)
				{
					LOGGER.error("Error releasing lock for file " + pFile.getAbsolutePath());
				}
			}
			try
			{
			    fos.close();
			}
			catch(IOException e)
			{
				LOGGER.error("Error closing output stream for file " + pFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Same as <code>writeToFile()</code> but avoids corrupting the
	 * file by writing first to a temporary file and upon success, 
	 * renames the temp file to the given file (deleting the given file if the rename fails
	 * and moving the temp file instead).
	 * 
	 * @param pFile			The file to write to.
	 * @param pContents		The contents to write to the file.
	 * @param pCharsetName  The charset to use when writing the file, if this is <code>null</code> the platform 
	 * 						default charset will be used instead.
	 * @throws IOException Passed on from <code>writeToFile()</code>.
	 * @throws FileException Only passed on from <br><code>getPermissions()</code><br> and <code>chmod()</code>.
	 * @throws ProcessException Passed on from <br><code>getPermissions()</code><br> and <code>chmod()</code>
	 * @see FileUtils#writeToFile(File, String, String)
	 */
	public static void writeToFileSafely(File pFile, String pContents, String pCharsetName) throws IOException, FileException, ProcessException
	{
		String permissions = null;
		if (pFile.exists())
		{
			permissions = getPermissions(pFile);	
		}
		
		// This name matches the one findTempSaveFileAndRename looks for. If a save is interrupted
		// after this write but before the rename, the next call to that method can recover the new
		// contents.
		File tmpFile = new File(pFile.getPath() + FileUtils.TEMP_SAVE_FILE_EXTENSION);

		writeToFile(tmpFile, pContents, pCharsetName);
		// If the plain rename fails, for example because the target exists and the platform will
		// not replace it, the target is deleted and the temporary file is moved in its place.
		// Until the move completes, only the ".new" file holds the contents.
		if (!tmpFile.renameTo(pFile))
		{
			pFile.delete();
			org.apache.commons.io.FileUtils.moveFile(tmpFile, pFile);
		}

		if (permissions != null)
		{
			FileUtils.chmod(pFile, permissions);
		}
	}
}
