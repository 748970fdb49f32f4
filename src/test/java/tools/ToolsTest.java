/*
 * Runs the two tools and checks their output. PrintSystemProperties is called directly and must
 * print the system properties in a form Properties.load reads back. PrintUIDefaults is started as
 * a separate headless JVM whose working folder is the temporary folder, and must write
 * ui_defaults_code.txt there and print the keys it ignored.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printSystemPropertiesPrintsTheProperties() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failure in main does
		// not leave later tests printing into the buffer.
		System.setOut(new PrintStream(buf, true));
		try {
			PrintSystemProperties.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		Properties printed = new Properties();
		printed.load(new ByteArrayInputStream(buf.toByteArray()));
		// Reading the values back through Properties.load shows they are escaped the way that
		// format expects.
		assertEquals(System.getProperty("java.version"), printed.getProperty("java.version"));
		assertEquals(System.getProperty("user.dir"), printed.getProperty("user.dir"));
	}

	@Test
	public void printUiDefaultsWritesTheDefaultsFile() throws Exception {
		// a process of its own, headless: only the window fails
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "tools.PrintUIDefaults").directory(tmp.getRoot())
						.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
		// waitFor returns false if the process is still running after 60 seconds.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String code = new String(Files.readAllBytes(new File(tmp.getRoot(), "ui_defaults_code.txt").toPath()));
		// Button.font appears as a commented-out UIManager.put with no value.
		assertTrue(code.contains("// UIManager.put(\"Button.font\", );"));
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "out.txt").toPath())).startsWith("Ignored keys: "));
	}
}
