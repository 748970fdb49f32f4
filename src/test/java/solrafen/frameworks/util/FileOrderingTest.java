/*
 * Sorts plain files, FileAttributes and FileModifiedDate wrappers with the comparators FileUtils
 * supplies. Each comparator places directories ahead of files; plain files then follow in name
 * order, and dates from oldest, with an unknown date first. Files are made in a TemporaryFolder,
 * so each test starts empty and leaves nothing behind.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOrderingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void defaultComparatorPutsDirectoriesFirstThenOrdersByName() throws Exception {
		File b = tmp.newFile("b.txt");
		File a = tmp.newFile("a.txt");
		File z = tmp.newFolder("z");
		File y = tmp.newFolder("y");
		List<File> files = new ArrayList<File>(Arrays.asList(b, z, a, y));
		Collections.sort(files, FileUtils.getDefaultFileComparator());
		// Directories y and z come before files a and b, each pair in name order, whatever order
		// they were made or listed in.
		assertEquals(Arrays.asList(y, z, a, b), files);
	}

	@Test
	public void attributesAndModifiedDatesPutDirectoriesFirst() throws Exception {
		File dir = tmp.newFolder("d");
		File readOnly = tmp.newFile("ro.txt");
		readOnly.setWritable(false);
		File writable = tmp.newFile("rw.txt");
		List<FileAttributes> attrs = new ArrayList<FileAttributes>();
		for (File f : Arrays.asList(writable, readOnly, dir)) {
			attrs.add(new FileAttributes(f));
		}
		Collections.sort(attrs, FileUtils.getFileAttributesComparator());
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(attrs.get(0).isDirectory(), attrs.get(1).isDirectory(),
				attrs.get(2).isDirectory()));
		assertEquals("rw", attrs.get(2).toString());
		// setWritable(false) may not take effect for every user, so the expected text follows
		// canWrite instead of assuming r-.
		assertEquals(readOnly.canWrite() ? "rw" : "r-", attrs.get(1).toString());

		File old = tmp.newFile("old.txt");
		// A fixed past time, so this file sorts before the one made earlier in the test.
		old.setLastModified(1000000000000L);
		List<FileModifiedDate> dates = new ArrayList<FileModifiedDate>();
		for (File f : Arrays.asList(writable, new File(tmp.getRoot(), "missing"), old, dir)) {
			dates.add(new FileModifiedDate(f));
		}
		Collections.sort(dates, FileUtils.getFileModifiedDateComparator());
		assertTrue(dates.get(0).isDirectory());
		// A path that does not exist has no date, sorts right after the directory and shows as
		// empty text.
		assertEquals(null, dates.get(1).getLastModifiedDate());
		assertEquals("", dates.get(1).toString());
		assertEquals(1000000000000L, dates.get(2).getLastModifiedDate().getTime());
		assertEquals(writable.lastModified(), dates.get(3).getLastModifiedDate().getTime());
	}
}
