package com.valrinex.faspmanager;

/**
 * The values determine the {@link FileTransferEvent} received.
 */
public enum TransferEvent {
	/** The bandwidth measurement from a bandwidth test. */
	BANDWIDTH_MEASUREMENT("Bandwidth Measurement"),
	/** Connecting to the server. */
	CONNECTING("Connecting"),
	/** Error transfering a file. */
	FILE_ERROR("File Error"),
	/** Starting to send or receive a file. */
	FILE_START("File Start"),
	/** Done sending or receiving a file. */
	FILE_STOP("File Stop"),
	/** Periodic messages that report the transfer progress. */
	PROGRESS("Progress"),
	/** Transfer rate has changed. */
	RATE_MODIFICATION("Rate Modification"),
	/** Transfer has failed. */
	SESSION_ERROR("Session Error"),
	/** Transfer created for the requested transfer. */
	SESSION_START("Session Start"),
	/** Transfer has stopped. */
	SESSION_STOP("Session Stop");

	/**
	 * Text for display; the enum name itself is what code should compare on.
	 */
	private final String description;

	private TransferEvent(String desc) {
		this.description = desc;
	}

	/**
	 * Returns the label given at construction, e.g. "File Stop" for FILE_STOP.
	 */
	public String getDescription() {
		return description;
	}
}
