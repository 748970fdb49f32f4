/*
 * Checks SortedProperties: it saves and lists its keys in sorted order, and it tracks the keys
 * changed since the last save so that an unchanged set is not written. It also reads its file back
 * as UTF-8. A second test checks that SharedFile copies a file changed by another writer to a .bak
 * file before writing over it. keyLines keeps only the lines not starting with # or --, so header
 * lines around the entries do not affect the comparisons.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SortedPropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static List<String> keyLines(String text) {
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\\R")) {
			if (!line.startsWith("#") && !line.startsWith("--")) {
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void savesAndListsInKeyOrderOnlyWhenChanged() throws Exception {
		File file = new File(tmp.getRoot(), "app.properties");
		SortedProperties props = new SortedProperties(file.getPath());
		for (String key : new String[] { "zeta", "alpha", "mid", "beta.x", "beta" }) {
			props.setProperty(key, key.toUpperCase());
		}
		assertTrue(props.isDirty());
		assertEquals(5, props.getDirtyKeys().size());
		// save reports problems in the collection it returns, and none are expected here.
		assertEquals(0, props.save().size());
		// beta sorts before beta.x because it is a prefix of it.
		List<String> sorted = Arrays.asList("alpha=ALPHA", "beta=BETA", "beta.x=BETA.X", "mid=MID", "zeta=ZETA");
		assertEquals(sorted, keyLines(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
		assertFalse(props.isDirty());

		ByteArrayOutputStream listed = new ByteArrayOutputStream();
		props.list(new PrintStream(listed, true));
		assertEquals(sorted, keyLines(listed.toString()));

		// Setting a key to the value it already has does not mark it dirty, so the next save
		// leaves the file's modification time unchanged.
		props.setProperty("mid", "MID");
		assertFalse(props.isDirty());
		long modified = file.lastModified();
		props.save();
		assertEquals(modified, file.lastModified());

		SortedProperties loaded = new SortedProperties(file.getPath());
		loaded.load();
		assertEquals("BETA.X", loaded.getProperty("beta.x"));
		assertEquals(5, loaded.size());

		Files.write(file.toPath(), "name=café\n".getBytes("UTF-8"));
		loaded.load();
		assertEquals("café", loaded.getProperty("name"));
	}

	@Test
	public void aFileChangedByAnotherWriterIsBackedUpBeforeWriting() throws Exception {
		SharedFile file = new SharedFile(tmp.getRoot(), "shared.txt");
		assertEquals(null, file.readContents());
		// Two writes in a row with no other writer in between produce no message.
		assertEquals(0, file.writeToFile("mine").size());
		assertEquals(0, file.writeToFile("mine").size());

		Files.write(file.toPath(), "theirs".getBytes());
		// Moving the time back 10 seconds makes it differ from the one SharedFile recorded, even
		// where the file system's clock is coarse.
		file.setLastModified(file.lastModified() - 10000);
		AsResult result = file.writeToFile("mine again");
		assertEquals(1, result.size());
		assertTrue(result.getMessagesText().contains("modified by someone else"));
		// The other writer's text is kept in the .bak file next to the original before the new
		// text replaces it.
		assertEquals("theirs", new String(Files.readAllBytes(new File(file.getPath() + ".bak").toPath())));
		assertEquals("mine again", file.readContents());
	}
}
