package com.valrinex.faspmanager;

/**
 * Enumerated type that represents different levels of resuming policy for
 * transfers using FASP Manager.
 * 
 */
public enum Resume {

	/**
	 * Compares file's attributes to check whether it is the complete or
	 * partially transferred file.
	 */
	FILE_ATTRIBUTES("Compare file attributes", "FileAttributes", "1"),

	/**
	 * Compares full file checksums to check whether it is the complete or
	 * partially transferred file.
	 */
	FULL_CHECKSUM("Compare full file checksums", "FullChecksum", "3"),

	/**
	 * Never performs resumed transfer.
	 */
	OFF("None", "Off", "0"),

	/**
	 * Compares sparse file checksums to check whether it is the complete or
	 * partially transferred file. This is the default setting.
	 */
	SPARSE_CHECKSUM("Compare sparse file checksums", "SparseChecksum", "2");

	public static final Resume DEFAULT;

	static {
		DEFAULT = SPARSE_CHECKSUM;
	}

	/**
	 * Return the enumerated type representing the management value, or the
	 * default value if none matches.
	 */
	static Resume fromMgmtValue(String mgmtValue) {
		for (Resume resume : values()) {
			if (resume.mgmtValue.equals(mgmtValue)) {
				return resume;
			}
		}

		// An unknown value fails the assertion when assertions are enabled; otherwise it silently
		// becomes SPARSE_CHECKSUM.
		assert (false) : mgmtValue;
		return DEFAULT;
	}

	final String commandLineValue;

	private final String description;

	final String mgmtValue;

	private Resume(String description, String mgmtValue, String commandLineValue) {
		this.description = description;
		this.mgmtValue = mgmtValue;
		this.commandLineValue = commandLineValue;
	}

	/**
	 * Gets command line option for specifying whether the server will attempt a
	 * checksum-based resumed transfer.
	 */
	String getCommandLineOption() {
		// OFF adds no option at all; the others give for example "-k2" for SPARSE_CHECKSUM.
		if (this == OFF) {
			return "";
		}

		return "-k" + commandLineValue;
	}

	@Override
	public String toString() {
		return description;
	}
} // Resume
