package com.valrinex.faspmanager;

import solrafen.frameworks.util.FileUtils;

/**
 * Enumerated type that represents the options for manifest file generation when
 * transferring using FASP Manager libraries.
 * 
 */
public enum Manifest {

	/**
	 * No manifest file is generated. This is the default setting.
	 */
	NONE("None", "none"),

	/**
	 * A text manifest file is generated.
	 */
	TEXT("Text", "text");

	public static final Manifest DEFAULT;

	static {
		DEFAULT = NONE;
	}

	final String commandLineValue;

	private final String description;

	private Manifest(String description, String commandLineValue) {
		this.description = description;
		this.commandLineValue = commandLineValue;
	}

	/**
	 * Gets command line option for manifest file generation when transferring
	 * using FASP Manager libraries.
	 * 
	 * @param directoryPath
	 *            the directory path.
	 */
	String getCommandLineOption(String directoryPath) {
		if (this == NONE) {
			return "";
		}

		// For example TEXT with directory "out" gives "FileManifest=text,FileManifestPath=out" in
		// Unix path form.
		String s = "FileManifest=" + commandLineValue;

		if (directoryPath != null && directoryPath.length() > 0) {
			s += ",FileManifestPath="
					+ FileUtils.toUnixPath(directoryPath);
		}

		return s;
	}

	@Override
	public String toString() {
		return description;
	}
} // Manifest
