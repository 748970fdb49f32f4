package com.valrinex.faspmanager;

/**
 * Enumerated type that represents options for how the server will decide
 * whether to overwrite files that have the same name as the source files in the
 * transfer. These strings are used to specify "Overwrite" option elements in
 * the generated ascp command.
 * 
 */
public enum Overwrite {

	/**
	 * Always overwrite the file.
	 */
	ALWAYS("Always overwrite", "always"),

	/**
	 * Overwrite if the source file differs from the destination file. This is
	 * the default setting.
	 */
	DIFFERENT("Overwrite if the source is different", "diff"),

	/**
	 * Overwrite if the source file differs from the destination file and is
	 * newer than the destination file.
	 */
	DIFFERENT_AND_OLDER("Overwrite if the source is both different and newer",
			""),

	/**
	 * Never overwrite the file.
	 */
	NEVER("Never overwrite", "never"),

	/**
	 * Compare modification time between source file and destination file;
	 * overwrite if the source file is newer than the destination file.
	 */
	OLDER("Overwrite if older", "older");

	public static final Overwrite DEFAULT;

	static {
		DEFAULT = DIFFERENT;
	}

	final String commandLineValue;

	private final String description;

	private Overwrite(String description, String commandLineValue) {
		this.commandLineValue = commandLineValue;
		this.description = description;
	}

	/**
	 * Gets command line option for specifying how the server decides whether to
	 * overwrite files that have the same name as the source files in the
	 * transfer.
	 */
	String getCommandLineOption() {
		// This value has an empty command line value of its own; it is sent as two Overwrite
		// options, "Overwrite=diff,Overwrite=older".
		if (this == DIFFERENT_AND_OLDER) {
			return "Overwrite=" + DIFFERENT.commandLineValue + ",Overwrite="
					+ OLDER.commandLineValue;
		}

		return "Overwrite=" + commandLineValue;
	}

	@Override
	public String toString() {
		return description;
	}
} // Overwrite
