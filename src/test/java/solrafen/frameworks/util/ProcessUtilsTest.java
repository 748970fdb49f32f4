/*
 * Runs real sh commands through ProcessUtils and checks what comes back. The blocking call returns
 * stdout, stderr and the exit code as a three-element array, keeps only up to its output cap, and
 * fails on a start error or on its timeout. The non-blocking call hands the same three results to
 * a listener. commandStringFromArray joins arguments into one quoted command line within a length
 * limit. The tests need a Unix shell with head, tr and sleep on the path.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class ProcessUtilsTest {

	@Test
	public void waitCollectsOutputErrorsAndExitCode() throws Exception {
		// The map is added to the child's environment, so $X expands to 1, and index 2 holds the
		// exit code as a string.
		assertArrayEquals(new String[] { "out 1\n", "err\n", "3" }, ProcessUtils.execProcessAndWait(
				new String[] { "sh", "-c", "echo out $X; echo err >&2; exit 3" }, Collections.singletonMap("X", "1")));
		// more than the cap and a full pipe: what is past the cap is dropped and the process ends
		String[] big = ProcessUtils.execProcessAndWait(new String[] { "sh", "-c", "head -c 200000 /dev/zero | tr '\\0' a" }, null, 20000);
		assertEquals(ProcessUtils.MAX_OUTPUT_TO_READ, big[0].length());
		assertEquals("0", big[2]);
		try {
			// A program that cannot be started raises ProcessForkException rather than giving an
			// exit code.
			ProcessUtils.execProcessAndWait(new String[] { "/no/such/program" }, null);
			fail("started a program that does not exist");
		}
		catch (ProcessForkException expected) {
		}
	}

	@Test
	public void waitTimesOutWhileTheProcessRunsButNotAfterItEnded() throws Exception {
		long start = System.currentTimeMillis();
		try {
			ProcessUtils.execProcessAndWait(new String[] { "sh", "-c", "echo hi; sleep 3" }, null, 500);
			fail("no timeout");
		}
		catch (TimeoutException expected) {
		}
		// The call must give up near its 500 ms timeout instead of waiting out the three-second
		// sleep; 1500 ms leaves room for a slow start.
		assertTrue(System.currentTimeMillis() - start < 1500);
		// This process ends after about 300 ms, well inside the 3000 ms timeout, so its output
		// comes back whole.
		assertEquals("done\n", ProcessUtils.execProcessAndWait(new String[] { "sh", "-c", "sleep 0.3; echo done" }, null, 3000)[0]);
	}

	@Test
	public void nonBlockingReportsToTheListener() throws Exception {
		// Slots filled on the listener's thread with the exit code, stdout and stderr; the latch
		// makes this thread wait until they are set.
		final Object[] result = new Object[3];
		final CountDownLatch finished = new CountDownLatch(1);
		ProcessUtils.execProcessNonBlocking(new String[] { "sh", "-c", "echo bg; exit 2" }, null, new ProcessListener() {
			public void processFinished(int exitCode, String stdOut, String stdErr) {
				result[0] = exitCode;
				result[1] = stdOut;
				result[2] = stdErr;
				finished.countDown();
			}
		});
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		// Nothing went to stderr, so it arrives as an empty string, not null.
		assertArrayEquals(new Object[] { 2, "bg\n", "" }, result);
	}

	@Test
	public void commandStringsQuoteSpacesAndRespectTheLengthLimit() throws Exception {
		// An argument containing a space is wrapped in quotes, and one already in quotes is kept
		// as it is rather than quoted twice.
		assertEquals("ascp \"a b\" \"c d\" e", ProcessUtils.commandStringFromArray(new String[] { "ascp", "a b", "\"c d\"", "e" }));
		// Each element is 99 characters, so n elements joined by spaces take 100n - 1 characters;
		// with n = MAX_UNIX_CMD_LEN / 100 + 2 that is more than MAX_UNIX_CMD_LEN + 99.
		String[] many = new String[ProcessUtils.MAX_UNIX_CMD_LEN / 100 + 2];
		Arrays.fill(many, String.format("%099d", 0));
		try {
			ProcessUtils.commandStringFromArray(many);
			fail("an overlong command was accepted");
		}
		catch (ProcessCommandLengthException e) {
			assertEquals(ProcessUtils.MAX_UNIX_CMD_LEN, e.getMaxLength());
		}
	}
}
