package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;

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
		assertEquals(Arrays.asList(y, z, a, b), files);
	}
}
