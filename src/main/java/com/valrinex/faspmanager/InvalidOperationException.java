package com.valrinex.faspmanager;

/**
 * Thrown when an operation does not apply to the session, for example adding a source to a non-persistent session.
 */
public class InvalidOperationException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidOperationException(String message) {
		super(message);
	}
}
