package com.valrinex.faspmanager;

/**
 * Thrown when no session matches the given session id or cookie.
 */
public class SessionNotFoundException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public SessionNotFoundException(String message) {
		super(message);
	}
}
