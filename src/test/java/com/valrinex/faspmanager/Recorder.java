/*
 * Records one line per session event under one lock, naming the file by its last path part for
 * file events. It also keeps the file records of FILE_ERROR events and the stats of the latest
 * event. A latch released on SESSION_STOP or SESSION_ERROR lets awaitEnd block until the session
 * ends and then return those final stats.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records the events a session raises, each with the file it names as it stood then,
 * and waits for the session's end.
 */
class Recorder implements TransferListener {

	final List<String> events = new ArrayList<String>();
	final List<FileInfo> fileErrors = new ArrayList<FileInfo>();
	/**
	 * Volatile because awaitEnd reads it without taking the lock that fileSessionEvent holds while
	 * writing it.
	 */
	volatile SessionStats last;
	final CountDownLatch ended = new CountDownLatch(1);

	@Override
	public synchronized void fileSessionEvent(TransferEvent event, SessionStats stats, FileInfo file) {
		switch (event) {
		case FILE_START:
		case PROGRESS:
		case FILE_STOP:
		case FILE_ERROR:
			events.add(event + " " + new File(file.getName()).getName());
			break;
		default:
			events.add(event.toString());
		}
		if (event == TransferEvent.FILE_ERROR) {
			fileErrors.add(file);
		}
		last = stats;
		if (event == TransferEvent.SESSION_STOP || event == TransferEvent.SESSION_ERROR) {
			ended.countDown();
		}
	}

	synchronized boolean saw(String event) {
		return events.contains(event);
	}

	SessionStats awaitEnd() throws InterruptedException {
		// Fails after 60 seconds, printing the events seen so far.
		assertTrue("session did not end: " + events, ended.await(60, TimeUnit.SECONDS));
		return last;
	}
}
