package com.valrinex.faspmanager;

import java.util.List;

/**
 * This class represents a collection of local file directories and file paths
 * that are sent or received when transferring using FASP Manager libraries.
 * 
 */
public final class LocalLocation extends FileTransferLocation {

	private static final long serialVersionUID = 2562510470308129933L;

	/**
	 * The path(s) where the files currently exist
	 */
	FilePaths filePaths = new FilePaths();

	/**
	 * Adds a path to the collection of paths that are sent or received when
	 * transferring using FASP Manager libraries.
	 * 
	 * The path is trimmed; null or blank paths are ignored.
	 * 
	 * @param filePath
	 *            the file path to add.
	 */
	@Override
	public void addPath(String filePath) {
		// Paths are trimmed before they are stored, so a path of spaces alone is ignored.
		if ((filePath != null) && (filePath.trim().length() > 0)) {
			filePaths.addPath(filePath.trim());
		}
	}

	/**
	 * Build a command-line argument string array.
	 * 
	 * @return a command-line argument string array. An empty array if no
	 *         settings can build a valid array.
	 */
	@Override
	String[] buildCommand() {
		String[] args = filePaths.buildCommand();

		// With no paths the local side adds no arguments at all.
		if (args.length < 1) {
			return new String[] {};
		}

		return args;
	}

	/**
	 * Clears all paths.
	 * 
	 * Use this method if you need to modify the paths (e.g., parsing the paths
	 * array to break them into directory, etc.).
	 */
	@Override
	public void clearPaths() {
		filePaths.clear();
	}

	/**
	 * Gets the paths that are sent or received when transferring using FASP
	 * Manager.
	 * 
	 * @return the paths
	 */
	@Override
	public List<String> getPaths() {
		return filePaths.getPaths();
	}

	@Override
	public String toString() {
		String[] argList = buildCommand();
		StringBuffer buf = new StringBuffer();

		for (String arg : argList) {
			buf.append(arg).append(" ");
		}

		return buf.toString().trim();
	}
} // LocalLocation
