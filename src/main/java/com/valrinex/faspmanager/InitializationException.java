package com.valrinex.faspmanager;

/**
 * Thrown when the fasp Manager or its environment cannot be initialized.
 */
public class InitializationException extends Exception {

	/**
	 * Fixed serial version; change it only if the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
