/*
 * Checks FileUtils path helpers on fixed strings, needing no disk, and its file helpers against a
 * TemporaryFolder. The path helpers convert between slash styles, build display, joined and copy
 * names, and find parents, names and roots. The file helpers write, back up and read files.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsBetweenUnixWindowsAndDisplayPaths() {
		// Backslashes become slashes, doubled separators collapse and a trailing one is dropped; a
		// bare drive letter gains its root slash and a share prefix stays as two leading slashes.
		assertEquals("C:/dir/sub", FileUtils.toUnixPath("C:\\dir\\\\sub\\"));
		assertEquals("//share/dir/f.txt", FileUtils.toUnixPath("\\\\share\\\\dir\\f.txt"));
		assertEquals("C:/", FileUtils.toUnixPath("C:"));
		// The reverse keeps the share prefix as two backslashes, collapses doubled slashes and
		// drops the trailing one.
		assertEquals("\\\\share\\dir\\f.txt", FileUtils.toWindowsPath("//share//dir/f.txt/"));
		assertEquals("C:\\", FileUtils.toDisplayPath("C:", MiscUtils.Os.WINDOWS));
		assertEquals("\\\\srv\\x", FileUtils.toDisplayPath("\\\\srv\\x"));
		assertEquals("/", FileUtils.toDisplayPath(""));
		// Joining drops extra slashes between and after parts, keeping one leading slash.
		assertEquals("/one/two/three/four", FileUtils.unixPathFromParts("/one/two///", "/", "/three//", "four//"));
		// With a limit of 2 only the first two names, without their folders, are shown, after the
		// count of all three.
		assertEquals("3 items: a, b, ...", FileUtils.toFileNameDisplayString(new String[] { "/x/a", "/x/b", "/x/c" }, 2, MiscUtils.Os.LINUX));
		assertTrue(FileUtils.isWindowsPath("a\\b"));
		assertFalse(FileUtils.isWindowsPath("a/b"));
	}

	@Test
	public void safeWriteReplacesTheContentsKeepingPermissionsAndBackupsNeverOverwrite() throws Exception {
		File f = tmp.newFile("a.txt");
		FileUtils.writeToFile(f, "first", "UTF-8");
		FileUtils.chmod(f, "600");
		// Replaces the contents but keeps the 600 mode set just before and leaves no file with
		// TEMP_SAVE_FILE_EXTENSION behind.
		FileUtils.writeToFileSafely(f, "second é", "UTF-8");
		assertEquals("second é", FileUtils.readFileContents(f, "UTF-8"));
		assertEquals("600", FileUtils.getPermissions(f));
		assertFalse(new File(f.getPath() + FileUtils.TEMP_SAVE_FILE_EXTENSION).exists());

		assertEquals(new File(f.getPath() + ".bak"), FileUtils.createBackup(f));
		// The second backup finds .bak taken and picks .2.bak, so earlier backups are kept.
		assertEquals(new File(f.getPath() + ".2.bak"), FileUtils.createBackup(f));
		assertEquals("second é", FileUtils.readFileContents(new File(f.getPath() + ".2.bak"), "UTF-8"));
		// Reading a file that does not exist gives null instead of throwing.
		assertNull(FileUtils.readFileContents(new File(tmp.getRoot(), "none"), "UTF-8"));
	}

	@Test
	public void copyNamesSkipTakenSiblings() {
		assertEquals("r copy.txt", FileUtils.generateCopyName("r.txt", Arrays.asList("r.txt")));
		// With copy and copy 2 taken the next free number, 3, is used; the mark goes before the
		// extension, or at the end when there is none.
		assertEquals("r copy 3.txt", FileUtils.generateCopyName("r.txt", Arrays.asList("r copy.txt", "r copy 2.txt")));
		assertEquals("notes copy", FileUtils.generateCopyName("notes", Arrays.asList()));
	}

	@Test
	public void parentsAndNamesOfPaths() {
		assertEquals("/a/b", FileUtils.getParentPath("/a/b/c"));
		// A relative name with no slash has no parent.
		assertNull(FileUtils.getParentPath("a"));
		assertEquals("/", FileUtils.parentFromUnixPath("/a"));
		assertNull(FileUtils.parentFromUnixPath("/"));
		// Roots have no parent: /, a //server/share prefix and a drive root alike; a share prefix
		// is also its own name.
		assertNull(FileUtils.parentFromUnixPath("//srv/share"));
		assertNull(FileUtils.parentFromUnixPath("C:/"));
		assertEquals("b", FileUtils.fileNameFromUnixPath("/a/b/"));
		assertEquals("//srv/share", FileUtils.fileNameFromUnixPath("//srv/share"));
		assertEquals("C:/", FileUtils.rootOfUnixPath("C:/x"));
		assertTrue(FileUtils.isParent(new File("/a"), new File("/a/b/c")));
		// Ancestry goes by whole path parts, so /a/b is not an ancestor of /a/c.
		assertFalse(FileUtils.isParent(new File("/a/b"), new File("/a/c")));
	}
}
