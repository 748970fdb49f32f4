/*
 * Tests the control calls on sessions that the manager from AscpTestSupport runs with stubs/ascp:
 * cancel, rate changes, persistent sessions with added and cancelled sources, lock and stop, the
 * exceptions for calls a session cannot take, session and global listeners, and the debug and
 * logging switches. Each test starts a session with a Recorder as listener, waits until the
 * recorder has seen a given event, makes its calls, then waits for the session to end and checks
 * the final SessionStats. Sessions are started through upload for plain transfers and
 * persistentUpload for persistent ones.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public class ControlTest extends AscpTestSupport {

	/**
	 * Starts a plain session that sends the given files to a new temporary folder at the given
	 * target rate, and returns its session id. A low rate keeps the copy running long enough for a
	 * test to act part way through.
	 */
	private String upload(Recorder rec, int rateKbps, File... files) throws Exception {
		XferParams params = new XferParams();
		params.targetRateKbps = rateKbps;
		LocalLocation source = new LocalLocation();
		for (File f : files) {
			source.addPath(f.getPath());
		}
		return fm.startTransfer(new TransferOrder(source, remote(tmp.newFolder().getPath()), params), rec);
	}

	/**
	 * The persistent session has no source and a destination with no path; sources come later
	 * through addSource. The wait for SESSION_START is needed because addSource before the start
	 * is refused with StateException, as controlCallsRefuseWhatTheSessionCannotDo checks.
	 */
	private String persistentUpload(Recorder rec, int rateKbps) throws Exception {
		XferParams params = new XferParams();
		params.persist = true;
		params.targetRateKbps = rateKbps;
		final String id = fm.startTransfer(new TransferOrder(new LocalLocation(), remote(), params), rec);
		waitFor(() -> rec.saw("SESSION_START"));
		return id;
	}

	@Test
	public void cancelStopsTheCopyPartWay() throws Exception {
		// 200000 bytes at 400 kbps is 1.6 Mbit, about four seconds, which leaves time for the
		// cancel to land before the copy ends.
		File big = randomFile("big.bin", 200000);
		final Recorder rec = new Recorder();
		String id = upload(rec, 400, big);
		waitFor(() -> rec.saw("PROGRESS big.bin"));
		// A cancel makes SESSION_ERROR the last event and the state CANCELED, with fewer bytes
		// written than the file holds.
		fm.cancelTransfer(id);
		SessionStats end = rec.awaitEnd();
		assertEquals("SESSION_ERROR", rec.events.get(rec.events.size() - 1));
		assertEquals(SessionState.CANCELED, end.getState());
		assertTrue(end.getTotalWrittenBytes() < 200000);
	}

	@Test
	public void setRateChangesTheRatesAndTheCopySpeed() throws Exception {
		// 60000 bytes at 80 kbps is 480000 bits, six seconds; after the switch to 4000 kbps the
		// rest must finish within three seconds.
		File file = randomFile("slow.bin", 60000);
		final Recorder rec = new Recorder();
		String id = upload(rec, 80, file);
		waitFor(() -> rec.saw("PROGRESS slow.bin"));
		long changed = System.currentTimeMillis();
		fm.setRate(id, 4000, 100, Policy.FAIR);
		// The stats are read only once RATE_MODIFICATION has been seen, so they hold the new
		// target and minimum rates.
		waitFor(() -> rec.saw("RATE_MODIFICATION"));
		SessionStats stats = fm.getSessionStats(id);
		assertEquals(4000, stats.getTargetRateKbps());
		assertEquals(100, stats.getMinRateKbps());
		SessionStats end = rec.awaitEnd();
		// at 80 kbps the rest would take about six seconds
		assertTrue(System.currentTimeMillis() - changed < 3000);
		assertEquals(SessionState.FINISHED, end.getState());
		assertEquals(4000, end.getTargetRateKbps());
	}

	@Test
	public void persistentSessionTakesSourcesUntilLockedOrStopped() throws Exception {
		File one = randomFile("one.bin", 20000);
		File range = randomFile("range.bin", 10000);
		File dropped = randomFile("dropped.bin", 10000);
		File dest = tmp.newFolder("dest");
		Recorder rec = new Recorder();
		final String id = persistentUpload(rec, 400);
		fm.addSource(id, one.getPath(), dest.getPath());
		// This source carries a user, host and port prefix and the range 1000 to 5000. Only those
		// bytes of the copy are compared with the original.
		fm.addSource(id, "tester@localhost:33001" + range.getPath(), dest.getPath(), 1000, 5000);
		fm.addSource(id, dropped.getPath(), dest.getPath());
		// The pattern matches dropped.bin, so that file is never written to the destination.
		fm.cancelSource(id, "*/dropped.b?n");
		// After the lock, addSource throws StateException, and the session ends FINISHED once its
		// queued sources are done.
		fm.lockPersistentSession(id);
		assertRefused(StateException.class, () -> fm.addSource(id, one.getPath(), dest.getPath()));
		SessionStats end = rec.awaitEnd();
		assertEquals(SessionState.FINISHED, end.getState());
		assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(dest, "one.bin").toPath()));
		byte[] part = Files.readAllBytes(new File(dest, "range.bin").toPath());
		assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(range.toPath()), 1000, 5000), Arrays.copyOfRange(part, 1000, 5000));
		assertFalse(new File(dest, "dropped.bin").exists());

		final Recorder second = new Recorder();
		String other = persistentUpload(second, 400);
		// stopTransfer lets one.bin finish (FILE_STOP and one complete file) and ends the session
		// FINISHED without starting range.bin.
		fm.addSource(other, one.getPath() + " -- " + range.getPath(), tmp.newFolder("second").getPath());
		waitFor(() -> second.saw("PROGRESS one.bin"));
		fm.stopTransfer(other);
		end = second.awaitEnd();
		assertEquals(SessionState.FINISHED, end.getState());
		assertEquals(1, end.getFilesComplete());
		assertTrue(second.saw("FILE_STOP one.bin"));
		assertFalse(second.saw("FILE_START range.bin"));
	}

	@Test
	public void controlCallsRefuseWhatTheSessionCannotDo() throws Exception {
		Recorder rec = new Recorder();
		String id = upload(rec, 10000, randomFile("a.bin", 10));
		// A plain session refuses addSource, cancelSource and stopTransfer with
		// InvalidOperationException. The id "nope" below is refused by every lookup and control
		// call with SessionNotFoundException.
		assertRefused(InvalidOperationException.class, () -> fm.addSource(id, "/x", "/y"), () -> fm.cancelSource(id, "*"),
				() -> fm.stopTransfer(id));
		rec.awaitEnd();

		String no = "nope";
		assertRefused(SessionNotFoundException.class, () -> fm.getSessionStats(no), () -> fm.getSessionStatsByCookie(no),
				() -> fm.addSource(no, "/x", "/y"), () -> fm.cancelSource(no, "*"), () -> fm.cancelTransfer(no),
				() -> fm.stopTransfer(no), () -> fm.lockPersistentSession(no), () -> fm.setRate(no, 1, 0, Policy.FAIR),
				() -> fm.addSessionListener(no, rec), () -> fm.removeSessionListener(no, rec));

		XferParams params = new XferParams();
		params.persist = true;
		// No listener is given, and addSource is called at once, before the session has started.
		String early = fm.startTransfer(new TransferOrder(new LocalLocation(), remote(), params));
		assertRefused(StateException.class, () -> fm.addSource(early, "/x", "/y"));
	}

	@Test
	public void listenersStartAndStopReceivingEvents() throws Exception {
		final Recorder global = new Recorder();
		fm.addListener(global);
		final Recorder own = new Recorder();
		final Recorder added = new Recorder();
		String id = upload(own, 200, randomFile("a.bin", 10000), randomFile("b.bin", 10000));
		// A listener added after the start gets events only until it is removed, so it never sees
		// SESSION_STOP. The global listener sees them all.
		fm.addSessionListener(id, added);
		waitFor(() -> added.saw("PROGRESS a.bin"));
		assertTrue(fm.getSessionIDList().contains(id));
		fm.removeSessionListener(id, added);
		own.awaitEnd();
		assertFalse(added.saw("SESSION_STOP"));
		assertTrue(global.saw("SESSION_STOP"));
		// the session is dropped from the list right after its listeners have been called
		waitFor(() -> !fm.getSessionIDList().contains(id));

		fm.removeListener(global);
		// The event count is taken before the next upload; since it is the same afterwards, the
		// removed global listener got no more events.
		int seen = global.events.size();
		Recorder next = new Recorder();
		upload(next, 10000, randomFile("c.bin", 10));
		next.awaitEnd();
		assertEquals(seen, global.events.size());
	}

	@Test
	public void debugPassesDdToAscpAndLoggingCanBeTurnedOff() throws Exception {
		Logger logger = (Logger) LoggerFactory.getLogger(FaspManager.class);
		File args = new File(tmp.getRoot(), "args");
		// The script only writes its arguments to the args file, so the test can read the command
		// line the manager built.
		useAscpScript("echo \"$@\" > " + args + "\n");
		try {
			// Debug mode sets the FaspManager logger to DEBUG and puts -DD first in the ascp
			// arguments.
			fm.setFaspDebug(true);
			assertEquals(Level.DEBUG, logger.getLevel());
			upload(new Recorder(), 10000, randomFile("a.bin", 10));
			waitFor(() -> args.length() > 0);
			assertTrue(Files.readString(args.toPath()).startsWith("-DD -M"));
			fm.setFaspDebug(false);
			fm.setFaspLoggingOff(true);
			assertEquals(Level.OFF, logger.getLevel());
		}
		finally {
			// Both switches are reset in finally, so the logger falls back to WARN for the tests
			// that follow.
			fm.setFaspDebug(false);
			fm.setFaspLoggingOff(false);
		}
		assertEquals(Level.WARN, logger.getLevel());
	}
}
