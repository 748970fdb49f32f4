package com.valrinex.faspmanager;

import java.io.Serializable;
import java.util.Vector;

/**
 * A container for file paths.
 *
 */
class FilePaths implements Serializable {

	/**
	 * Changing this value stops previously serialized instances from being deserialized.
	 */
	private static final long serialVersionUID = -3482280078030106412L;

	/**
	 * Vector synchronizes each single call, but not a series of calls such as the iteration in
	 * buildCommand.
	 */
	Vector<String> paths = new Vector<String>();

	/**
	 * Constructor that creates an empty list.
	 * 
	 */
	FilePaths() {
		
	}
	/**
	 * Adds a path at the end of the list.
	 * @param filePath The file path to add.
	 */
	void addPath(String filePath) {
		paths.add(filePath);
	}

	/**
	 * 
	 * @return The paths as a string array, in insertion order.
	 */
	String[] buildCommand() {
		// Returns a new array, so changing it does not change the list. An empty list gives an
		// empty array.
		String[] cmd = new String[paths.size()];

		int i = 0;
		for (String s : paths) {
			cmd[i++] = s;
		}
		String [] returnval = new String[i];
		System.arraycopy(cmd, 0, returnval, 0, i);

		return returnval;
	}
	
	void clear() {
		paths.clear();
	}
	
	/**
	 * Returns the live Vector, so changes made through it change this object.
	 */
	Vector<String> getPaths() {
		return paths;
	}
}
