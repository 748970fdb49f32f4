package com.valrinex.faspmanager;

/**
 * Indicates the state of a session.
 */
public enum SessionState {
	AUTHENTICATING("Authenticating"),
	CANCELED("Canceled"), /* after ERROR while canceling */
	CANCELING("Canceling"),
	CONNECTING("Connecting"),
	FAILED("Error"), /* after ERROR */
	FINISHED("Complete"), /* after DONE */
	IDLE("Started"),
	STARTING("Starting"),
	TRANSFERRING("Transferring");

	private String name;

	SessionState(String s) {
		name = s;
	}

	/**
	 * The display name differs from the constant, so IDLE prints "Started" and FAILED prints
	 * "Error".
	 */
	public String toString() {
		return name;
	}
}
