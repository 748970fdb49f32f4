package com.valrinex.faspmanager;

/**
 * Enumerated type that represents the priority of a transfer as reported on the management
 * socket.
 */
public enum Priority {

	/**
	 * The normal priority. This is the default setting.
	 */
	DEFAULT("Normal", "1"),

	/**
	 * A high priority transfer, which takes the HIGH policy.
	 */
	HIGH("High", "2");

	/**
	 * Return the enumerated type representing the management value, or the
	 * default value if none matches.
	 */
	static Priority fromMgmtValue(String mgmtValue) {
		for (Priority priority : values()) {
			// Matches the management value, "1" or "2", never the description.
			if (priority.mgmtValue.equals(mgmtValue)) {
				return priority;
			}
		}

		// With assertions enabled an unknown value fails here; otherwise it falls back to DEFAULT.
		assert (false) : mgmtValue;
		return DEFAULT;
	}

	private final String description;

	final String mgmtValue;

	private Priority(String description, String mgmtValue) {
		this.description = description;
		this.mgmtValue = mgmtValue;
	}

	@Override
	public String toString() {
		return description;
	}
} // Priority
