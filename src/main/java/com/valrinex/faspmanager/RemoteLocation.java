package com.valrinex.faspmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a single remote location, usually the server, which contains
 * the user-name, host-name, password, and a collection of remote paths
 * which the client is either uploading TO or downloading FROM the server with FASP Manager
 * libraries.
 * 
 */
public final class RemoteLocation extends FileTransferLocation {

	private static final long serialVersionUID = -9150213633275476074L;

	/**
	 * The host name of the remote server to connect.
	 */
	String host;

	/**
	 * The identity used for ssh key authentication.
	 */
	String identity;

	/**
	 * True if the remote location uses ssh key authentication.
	 */
	boolean isSshKeyAuth;

	/**
	 * The password to connect as.
	 */
	String password;

	/**
	 * The user name to connect as.
	 */
	String user;

	ArrayList<String> fileOnlyPaths = new ArrayList<String>();

	FilePaths filePaths = new FilePaths();

	/**
	 * Constructs a RemoteLocation that uses a password for authentication.
	 * 
	 * @param host
	 *            the remote host name to connect.
	 * @param user
	 *            the user name to connect.
	 * @param password
	 *            the password to authenticate the connection.
	 */
	public RemoteLocation(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
		this.isSshKeyAuth = false;
		this.identity = "";
	}

	/**
	 * Constructs a RemoteLocation that uses private ssh key for authentication.
	 * 
	 * @param host
	 *            the remote host name to connect.
	 * @param user
	 *            the user name to connect.
	 * @param identity
	 *            the identity string.
	 * @param passphrase
	 *            the passphrase to authenticate the connection.
	 */
	public RemoteLocation(String host, String user, String identity,
			String passphrase) {
		this.host = host;
		this.user = user;
		this.identity = identity;
		this.password = passphrase;
		this.isSshKeyAuth = true;
	}

	/**
	 * Adds a path to the collection of paths that the server is sending or
	 * receiving when transferring using FASP Manager libraries.
	 * 
	 * The path is trimmed; null or blank paths are ignored.
	 * 
	 * @param filePath
	 *            the file path or directory path relative to the user's home
	 *            directory on the server.
	 */
	@Override
	public void addPath(String filePath) {

		if ((filePath != null) && (filePath.trim().length() > 0)) {
			String path = filePath.trim();
			// The stored command form is "user@host:path", built with the user and host present at
			// the time; changing them later does not update paths already added.
			filePaths.addPath(this.user + "@" + this.host + ":" + path);
			// keep the path without the user and host prefix
			this.fileOnlyPaths.add(path);
		}
	}

	/**
	 * Build a string array command.
	 * 
	 * @return a string array command, or only the user and host if no paths
	 *         were added.
	 */
	@Override
	String[] buildCommand() {
		String[] args = filePaths.buildCommand();

		if (args.length < 1) {
			// With no paths the remote side still has to be named, so only "user@host" is given.
			return new String[] { this.user + "@" + this.host };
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
		fileOnlyPaths.clear();
	}

	/**
	 * Get the hostname for the session.
	 * 
	 * @return the hostname for the session
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Get the identity used for ssh key authentication.
	 * 
	 * @return the identity
	 */
	public String getIdentity() {
		return identity;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Gets the paths that the server with FASP Manager libraries is sending or
	 * receiving when transferring using FASP Manager.
	 * 
	 * @return the paths that the server with FASP Manager libraries is sending
	 *         or receiving when transferring using FASP Manager
	 */
	@Override
	public List<String> getPaths() {
		// This returns the live internal list, so changes made through it also change this
		// location.
		return fileOnlyPaths;
	}

	/**
	 * Get the username for the session.
	 * 
	 * @return a name or id
	 */
	public String getUser() {
		return user;
	}

	List<String> getUserHostPathStrings() {
		return filePaths.getPaths();
	}

	/**
	 * True if ssh key authentication is used.
	 * 
	 * @return true if ssh key authentication is used
	 */
	public boolean isSshKeyAuth() {
		return isSshKeyAuth;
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

	/**
	 * Set the username for the session.
	 * 
	 * @param user
	 *            a name or id
	 */
	public void setUser(String user) {
		this.user = user;
	}

} // RemoteLocation
