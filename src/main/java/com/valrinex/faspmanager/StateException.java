package com.valrinex.faspmanager;

/**
 * Thrown when the session is not in a state that allows the operation.
 */
public class StateException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public StateException(String message) {
		super(message);
	}
}
