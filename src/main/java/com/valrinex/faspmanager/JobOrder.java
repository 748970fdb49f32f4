package com.valrinex.faspmanager;

import solrafen.frameworks.util.ProcessCommandLengthException;
import solrafen.frameworks.util.ProcessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The JobOrder abstract class serves as the base for upload and download job
 * orders for the Fasp Manager library.
 * 
 */
abstract class JobOrder implements Serializable {

	/**
	 * A random value of a realistic length, used only to estimate the length of the command line
	 * during validation.
	 */
	private final static String SAMPLE_USER_STR = UUID.randomUUID().toString();

	private static final long serialVersionUID = 8770168926953715356L;

	private FileTransferLocation destination;
	private boolean isUpload;
	private FileTransferLocation source;
	private XferParams xferParams;

	/**
	 * Constructor for upload.
	 * 
	 * @param source
	 *            the source upload location.
	 * @param destination
	 *            the destination upload location.
	 * @param xferParams
	 *            the transfer parameters for the upload.
	 */
	public JobOrder(LocalLocation source, RemoteLocation destination,
			XferParams xferParams) {
		this.source = source;
		this.destination = destination;
		this.xferParams = xferParams;
		this.isUpload = true;
	}

	/**
	 * Constructor for download.
	 * 
	 * @param source
	 *            the source download location.
	 * @param destination
	 *            the destination download location.
	 * @param xferParams
	 *            the transfer parameters for the download.
	 */
	public JobOrder(RemoteLocation source, LocalLocation destination,
			XferParams xferParams) {
		this.source = source;
		this.destination = destination;
		this.xferParams = xferParams;
		this.isUpload = false;
	}

	/**
	 * Order details must be valid and complete for buildCommand to succeed.
	 * 
	 * @param mgmtPort
	 *            the management port for the session.
	 * @param userStr
	 *            the identifier for the user who initiated the FASP transfer
	 *            for session monitoring
	 * @param faspDebugEnabled
	 *            true to add the debug option to the command.
	 * @return a string array command for either upload or download.
	 */
	String[] buildCommand(int mgmtPort, String userStr, boolean faspDebugEnabled) {
		ArrayList<String> cmdList = new ArrayList<String>();

		cmdList.add(Environment.getFasp2AscpPath());
		if (faspDebugEnabled) {
			cmdList.add("-DD");
		}
		// The management port comes before the optional alternate port, which is given as a second
		// -M option.
		cmdList.add("-M" + mgmtPort);
		if (userStr != null && userStr.length() > 0) {
			cmdList.add("-u" + userStr);
		}

		// Add the alternate management port if one is set
		final String mgmtPortStr = System
				.getProperty("solrafen.altManagementPort");
		if (mgmtPortStr != null) {
			cmdList.add("-M" + mgmtPortStr);
		}

		cmdList.add("-q");

		cmdList.add(buildOptionString());

		for (String param : xferParams.buildCommand(isUpload)) {
			cmdList.add(param);
		}

		// Exactly one side is remote, which validate enforces; an order that was not validated can
		// fail this cast.
		RemoteLocation remote;

		if (source instanceof RemoteLocation) {
			remote = (RemoteLocation) source;
		} else {
			remote = (RemoteLocation) destination;
		}

		if (remote.getIdentity().length() != 0) {
			cmdList.add("-i");
			cmdList.add(remote.getIdentity());
		}

		// Source paths must come before the destination, because the last argument is taken as the
		// target.
		for (String path : source.buildCommand()) {
			cmdList.add(path);
		}

		for (String path : destination.buildCommand()) {
			cmdList.add(path);
		}

		return cmdList.toArray(new String[cmdList.size()]);
	}

	/**
	 * Build the "-o" options argument for the command line.
	 */
	private String buildOptionString() {
		String opts = "";

		if (xferParams.persist) {
			// A persistent session adds its mode and keepalive after the ordinary -o options, for
			// example "-o<opts>,Mode=send,Keepalive=yes" for an upload.
			opts = ",Mode=";
			if (source instanceof RemoteLocation) {
				opts += "recv";
			} else {
				opts += "send";
			}
			opts += ",Keepalive=yes";
		}
		return "-o" + xferParams.buildOOptionString() + opts;
	}

	/**
	 * Gets the client location.
	 * 
	 * @return the client location
	 */
	FileTransferLocation getClient() {
		if (source instanceof RemoteLocation) {
			return destination;
		}

		return source;
	}

	/**
	 * Get the destination location.
	 * 
	 * @return the destination location
	 */
	FileTransferLocation getDestination() {
		return destination;
	}

	/**
	 * Gets the server location.
	 * 
	 * @return the server location
	 */
	RemoteLocation getServer() {
		if (source instanceof RemoteLocation) {
			return (RemoteLocation) source;
		}
		return (RemoteLocation) destination;
	}

	/**
	 * Get the source location.
	 * 
	 * @return the source location
	 */
	FileTransferLocation getSource() {
		return source;
	}

	/**
	 * Get the transfer parameters for the job order.
	 * 
	 * @return the transfer parameters for the job order
	 */
	XferParams getXferParams() {
		return xferParams;
	}

	/**
	 * True if it is an upload job, false if download.
	 * 
	 * @return true if upload
	 */
	boolean isUpload() {
		return isUpload;
	}

	/**
	 * Sets the destination.
	 * 
	 * @param destination
	 *            the new destination
	 */
	void setDestination(FileTransferLocation destination) {
		this.destination = destination;
	}

	/**
	 * Sets the source.
	 * 
	 * @param source
	 *            the new source
	 */
	void setSource(FileTransferLocation source) {
		this.source = source;
	}

	/**
	 * Sets the transfer parameters.
	 * 
	 * @param xferParams
	 *            the transfer parameters
	 */
	protected void setXferParams(XferParams xferParams) {
		this.xferParams = xferParams;
	}

	/**
	 * Validates the locations, the transfer parameters and the length of the
	 * resulting command.
	 * 
	 * @throws ValidationException
	 *             if the order is not valid
	 */
	void validate() throws ValidationException {

		// Validate layout of locations
		if (((source.getClass() == RemoteLocation.class) && (destination
				.getClass() == RemoteLocation.class))
				|| ((source.getClass() == LocalLocation.class) && (destination
						.getClass() == LocalLocation.class))) {
			throw new ValidationException(
					"The source and destination locations must consist"
							+ " of one local location and one remote location.");
		}

		// Validate the source/destination location and file paths
		source.validate();
		destination.validate();

		// Validate the parameter specified
		if (!xferParams.validate()) {
			throw new ValidationException(xferParams.validationError);
		}

		if (xferParams.faspVersion == null) {
			throw new ValidationException("The faspVersion must be specified.");
		}

		// Check the length of the command
		try {
			// The command is built with placeholder values only to test its length; the result is
			// discarded, and an overlong command raises the exception.
			int sampleManagementPort = 10000;
			ProcessUtils.commandStringFromArray(buildCommand(
					sampleManagementPort, SAMPLE_USER_STR, false)).length();
		} catch (ProcessCommandLengthException e) {
			throw new ValidationException("Too many file paths. "
					+ e.getLocalizedMessage());
		}
	}
} // JobOrder
