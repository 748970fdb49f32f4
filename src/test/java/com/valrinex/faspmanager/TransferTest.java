/*
 * Runs complete transfers between local folders through the manager and checks the bytes that
 * arrive, the order of events a Recorder sees, and the final session stats. It covers an upload of
 * two files, a folder download, and a missing source among good ones. It also covers a transfer
 * process that cannot start, one that exits at once, and one that hangs up early. The folded
 * helper merges repeated PROGRESS lines so the expected event list does not depend on how many
 * progress reports arrive.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TransferTest extends AscpTestSupport {

	/** The events with runs of PROGRESS for one file folded into one. */
	private static List<String> folded(List<String> events) {
		List<String> out = new ArrayList<String>();
		for (String e : events) {
			// A PROGRESS line is dropped only when it equals the line kept just before, so
			// FILE_START a.bin, PROGRESS a.bin, PROGRESS a.bin, FILE_STOP a.bin folds to three
			// lines, while PROGRESS lines for different files all stay.
			if (!(e.startsWith("PROGRESS") && e.equals(out.get(out.size() - 1)))) {
				out.add(e);
			}
		}
		return out;
	}

	private static void assertSameBytes(File expected, File actual) throws Exception {
		// Compares whole contents; the failure message names the received file.
		assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	@Test
	public void uploadDeliversTheFilesAndReportsEachStep() throws Exception {
		File a = randomFile("src/a.bin", 30000);
		File b = randomFile("src/b.bin", 1000);
		File dest = tmp.newFolder("dest");
		XferParams params = new XferParams();
		params.cookie = "cookie-up";
		params.preCalculateJobSize = true;
		params.generateManifest = Manifest.TEXT;
		params.manifestDirectory = tmp.newFolder("manifest").getPath();
		// Filled in at the first PROGRESS event, so both lookups run while the session is still
		// live; an array because the anonymous class can only capture effectively final locals.
		final SessionStats[] whileRunning = new SessionStats[2];
		Recorder rec = new Recorder() {
			@Override
			public synchronized void fileSessionEvent(TransferEvent event, SessionStats stats, FileInfo file) {
				super.fileSessionEvent(event, stats, file);
				if (event == TransferEvent.PROGRESS && whileRunning[0] == null) {
					try {
						whileRunning[0] = fm.getSessionStats(stats.getId());
						whileRunning[1] = fm.getSessionStatsByCookie("cookie-up");
					}
					catch (SessionNotFoundException e) {
						fail(e.toString());
					}
				}
			}
		};
		String id = fm.startTransfer(new TransferOrder(local(a.getPath(), b.getPath()), remote(dest.getPath()), params), rec);
		SessionStats end = rec.awaitEnd();

		assertSameBytes(a, new File(dest, "a.bin"));
		assertSameBytes(b, new File(dest, "b.bin"));
		assertEquals(Arrays.asList("SESSION_START", "FILE_START a.bin", "PROGRESS a.bin", "FILE_STOP a.bin",
				"FILE_START b.bin", "PROGRESS b.bin", "FILE_STOP b.bin", "SESSION_STOP"), folded(rec.events));
		assertEquals(SessionState.TRANSFERRING, whileRunning[0].getState());
		assertEquals(id, whileRunning[1].getId());
		assertEquals(SessionState.FINISHED, end.getState());
		assertEquals(2, end.getFilesComplete());
		// 30000 bytes of a.bin plus 1000 of b.bin give 31000, the same total the pre-calculation
		// reports.
		assertEquals(31000, end.getTotalWrittenBytes());
		assertEquals("cookie-up", end.getCookie());
		assertEquals("Upload", end.getDirection());
		assertEquals(2, end.getPreCalcTotalFiles());
		assertEquals(31000, end.getPreCalcTotalBytes());
		// The text manifest lists each sent source path on its own line, in the order given.
		assertEquals(Arrays.asList(a.getPath(), b.getPath()), Files.readAllLines(new File(end.getManifestFilePath()).toPath()));
	}

	@Test
	public void downloadCopiesAFolderWithItsContents() throws Exception {
		File a = randomFile("remote/docs/a.txt", 500);
		File b = randomFile("remote/docs/sub/b.txt", 700);
		File dest = tmp.newFolder("local");
		Recorder rec = new Recorder();
		// The source is the docs folder itself, so it arrives as dest/docs with its sub folder
		// kept.
		fm.startTransfer(new TransferOrder(remote(a.getParent()), local(dest.getPath()), new XferParams()), rec);
		SessionStats end = rec.awaitEnd();

		assertSameBytes(a, new File(dest, "docs/a.txt"));
		assertSameBytes(b, new File(dest, "docs/sub/b.txt"));
		assertEquals(SessionState.FINISHED, end.getState());
		assertEquals("Download", end.getDirection());
		assertEquals(2, end.getFilesComplete());
	}

	@Test
	public void aMissingSourceGivesFileErrorWhileTheOthersArrive() throws Exception {
		File a = randomFile("src/a.bin", 100);
		File c = randomFile("src/c.bin", 200);
		File dest = tmp.newFolder("dest");
		String missing = new File(tmp.getRoot(), "src/missing.bin").getPath();
		Recorder rec = new Recorder();
		// The missing path sits between two real ones, so the files after it must still arrive.
		fm.startTransfer(new TransferOrder(local(a.getPath(), missing, c.getPath()), remote(dest.getPath()), new XferParams()), rec);
		SessionStats end = rec.awaitEnd();

		assertTrue(rec.events.toString(), rec.saw("FILE_ERROR missing.bin"));
		FileInfo failed = rec.fileErrors.get(0);
		assertEquals(FileState.FAILED, failed.getState());
		assertTrue(failed.getErrCode() > 0);
		assertTrue(failed.getErrDescription().contains("missing.bin"));
		assertSameBytes(a, new File(dest, "a.bin"));
		assertSameBytes(c, new File(dest, "c.bin"));
		assertFalse(new File(dest, "missing.bin").exists());
		assertEquals(1, end.getFilesFailed());
		assertEquals(2, end.getFilesComplete());
	}

	/**
	 * Each call makes a fresh 10-byte source and destination folder, so the runs below share no
	 * files.
	 */
	private TransferOrder order() throws Exception {
		return new TransferOrder(local(randomFile("x.bin", 10).getPath()), remote(tmp.newFolder().getPath()), new XferParams());
	}

	@Test
	public void ascpThatFailsToStartExitsOrDropsTheConnectionEndsTheSession() throws Exception {
		// With the executable path pointing nowhere, startTransfer itself throws LaunchException
		// instead of reporting through a listener.
		Environment.setFasp2ScpPath(new File(tmp.getRoot(), "no-such-ascp").getPath());
		try {
			fm.startTransfer(order());
			fail("started without ascp");
		}
		catch (LaunchException expected) {
		}

		// Here the launch succeeds, so the failure of a process that exits without connecting back
		// arrives through the listener, as SESSION_ERROR alone with code 11.
		useAscpScript("exit 0\n");
		Recorder silent = new Recorder();
		fm.startTransfer(order(), silent);
		SessionStats end = silent.awaitEnd();
		assertEquals(Arrays.asList("SESSION_ERROR"), silent.events);
		assertEquals(11, end.getErrorCode());
		assertEquals(SessionState.FAILED, end.getState());

		// plays ascp: connects back, reports the session and hangs up before DONE
		useAscpScript(CONNECT_BACK + "printf 'FASPMGR 2\\nType: SESSION\\nUserStr: %s\\n\\n' \"$id\" >&3\nsleep 1\nexec 3>&-\n");
		Recorder hangup = new Recorder();
		fm.startTransfer(order(), hangup);
		end = hangup.awaitEnd();
		// SESSION_START comes from the SESSION message the script sends; the hang-up a second
		// later, before any DONE, becomes SESSION_ERROR with the same code 11 as the silent exit.
		assertEquals(Arrays.asList("SESSION_START", "SESSION_ERROR"), hangup.events);
		assertEquals(11, end.getErrorCode());
		assertEquals("ascp closed management connection unexpectedly", end.getErrorDescription());
	}

	@Test
	public void faspVersionIsWhatAscpPrints() throws Exception {
		// The version is the text the configured transfer executable prints.
		assertEquals("1.0.0 (stand-in)", Environment.getFaspVersion());
	}
}
