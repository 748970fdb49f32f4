package com.valrinex.faspmanager;

import java.io.Serializable;
import java.util.List;

/**
 * Base class for a location holding the paths of a file transfer.
 */
abstract class FileTransferLocation implements Serializable {
	/**
	 * Builds the command line arguments for the paths of this location.
	 * 
	 * @return The various paths in the location.
	 */
	abstract String[] buildCommand();

	public abstract void addPath(String filePath);

	public abstract void clearPaths();

	public abstract List<String> getPaths();

	/**
	 * Accepts every location by default. Subclasses override this to reject invalid paths.
	 */
	boolean validate() {
		return true;
	}
}
