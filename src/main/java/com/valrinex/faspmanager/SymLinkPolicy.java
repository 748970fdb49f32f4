package com.valrinex.faspmanager;

/**
 * Different policies for handling symbolic links in the source file hierarchy.
 */
public enum SymLinkPolicy {
	/**
	 * Copy the symbolic link as a symbolic link.
	 */
	COPY("Copy", "copy"),
	/**
	 * Follow the symbolic link and transfer what it points to.
	 */
	FOLLOW("Follow", "follow"),
	/**
	 * Copy the symbolic link as a symbolic link, forcing the copy.
	 */
	COPY_FORCE("Force Copy", "copy+force"),
	/**
	 * Skip the symbolic link and do not copy it.
	 */
	SKIP("Skip", "skip");

	/** Represent the default symbolic link policy. */
	public static final SymLinkPolicy DEFAULT = FOLLOW;

	/** Used to create the command line option */
	final String commandLineOption;

	/**
	 * Label shown by toString; the ascp value is kept separately in commandLineOption.
	 */
	private final String description;

	private SymLinkPolicy(String description, String commandLineOption) {
		this.description = description;
		this.commandLineOption = commandLineOption;
	}

	/**
	 * Returns the human-readable label, not the constant name or command value.
	 */
	@Override
	public String toString() {
		return description;
	}
}
