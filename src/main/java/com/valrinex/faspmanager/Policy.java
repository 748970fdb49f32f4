package com.valrinex.faspmanager;

/**
 * Enumerated type that represents the transfer rate policy for a transfer using
 * FASP Manager libraries between Solrafen clients and Solrafen server.
 * 
 */
public enum Policy {

	/**
	 * Use a dynamic transfer rate that gives up some bandwidth when another
	 * flow exists sharing the same link. This is the default setting.
	 */
	FAIR("Fair", "Adaptive", "-Q"),

	/**
	 * Transfers using a fixed rate without regard to network conditions.
	 */
	FIXED("Fixed", "Fixed", ""),

	/**
	 * Use a dynamic transfer rate that tries to take all available bandwidth
	 * when another flow exists sharing the same link.
	 */
	HIGH("High", "Adaptive", "-Q"),

	/**
	 * Use a dynamic transfer rate that gives up bandwidth for any other flow
	 * sharing the same link.
	 */
	LOW("Low", "Trickle", "-QQ");

	/**
	 * Set in a static block because enum constants must be created before any other static field
	 * can refer to them.
	 */
	public static final Policy DEFAULT;

	static {
		DEFAULT = FAIR;
	}

	/**
	 * Return the enumerated type representing the management value, or the
	 * default value if none matches.
	 */
	static Policy fromMgmtValue(String mgmtValue) {
		// FAIR and HIGH share the management value "Adaptive", so that value always maps to FAIR,
		// the first match.
		for (Policy policy : values()) {
			if (policy.mgmtValue.equals(mgmtValue)) {
				return policy;
			}
		}

		// An unknown value fails the assertion when assertions are enabled; otherwise it silently
		// becomes the default.
		assert (false) : mgmtValue;
		return DEFAULT;
	}

	final String commandLineOption;

	private final String description;

	final String mgmtValue;

	private Policy(String description, String mgmtValue,
			String commandLineOption) {
		this.description = description;
		this.mgmtValue = mgmtValue;
		this.commandLineOption = commandLineOption;
	}

	@Override
	public String toString() {
		return description;
	}
} // Policy
