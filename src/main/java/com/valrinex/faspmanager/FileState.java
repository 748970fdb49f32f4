package com.valrinex.faspmanager;

/**
 * Represents the transfer state of a file.
 *
 */
public enum FileState {
	FAILED("Error"), FINISHED("Complete"), TRANSFERRING("Transferring"), IDLE("Idle");

	private String description = null;

	FileState(String description) {
		this.description = description;
	}
	
	/**
	 * Returns the display text, not the constant name: FAILED gives "Error", so
	 * valueOf(toString()) fails.
	 */
	public String toString() {
		return description;
	}

}
