package com.valrinex.faspmanager;

/**
 * Thrown when a transfer order fails validation.
 */
public class ValidationException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
