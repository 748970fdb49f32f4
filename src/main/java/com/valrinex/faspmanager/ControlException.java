package com.valrinex.faspmanager;

/**
 * Thrown when a control message cannot be sent to a running session.
 */
public class ControlException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public ControlException(String message) {
		super(message);
	}

	public ControlException(String message, Throwable cause) {
		super(message, cause);
	}
}
