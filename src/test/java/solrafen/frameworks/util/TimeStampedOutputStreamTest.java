/*
 * Puts TimeStampedOutputStream between a PrintStream and a buffered file stream. It checks that
 * each line reaches the file prefixed with a date-time to the millisecond and the writing thread's
 * name in brackets. With both flags false the text passes through unchanged.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimeStampedOutputStreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stampsEachLineAndReachesTheFileThroughABuffer() throws Exception {
		File file = tmp.newFile("log.txt");
		PrintStream out = new PrintStream(new TimeStampedOutputStream(new BufferedOutputStream(new FileOutputStream(file))));
		out.print("first" + System.lineSeparator() + "second" + System.lineSeparator());
		// The flush has to pass through the stamping stream to the buffer beneath, or the file
		// would still be empty when read.
		out.flush();
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(2, lines.size());
		// yyyy-MM-dd HH:mm:ss.SSS, then " : ", then the thread name in brackets and a space.
		String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} : \\[" + Thread.currentThread().getName() + "\\] ";
		assertTrue(lines.get(0), lines.get(0).matches(stamp + "first"));
		assertTrue(lines.get(1), lines.get(1).matches(stamp + "second"));

		out = new PrintStream(new TimeStampedOutputStream(new BufferedOutputStream(new FileOutputStream(file)), false, false));
		out.print("plain");
		// close flushes the buffer; the second FileOutputStream opened the file without append, so
		// only the new text remains.
		out.close();
		assertEquals("plain", new String(Files.readAllBytes(file.toPath())));
	}
}
