package com.valrinex.faspmanager;

import java.util.EventListener;

/**
 * Receives the {@link TransferEvent}s of transfer sessions. Listeners are called from the fasp
 * Manager's threads and must be thread safe.
 */
public interface TransferListener extends EventListener {

	/**
	 * Called for every event of a session the listener is registered with.
	 * 
	 * @param event
	 *            the transfer event
	 * @param sessStats
	 *            a snapshot of the session's statistics when the event was raised
	 * @param fileInfo
	 *            the file the event is about, or the last file seen; null before the first file
	 */
	public void fileSessionEvent(TransferEvent event, SessionStats sessStats, FileInfo fileInfo);
}
