package com.valrinex.faspmanager;

/**
 * Thrown when the ascp process of a session cannot be started.
 */
public class LaunchException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public LaunchException(String message) {
		super(message);
	}
}
