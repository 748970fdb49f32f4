package com.valrinex.faspmanager;

import solrafen.frameworks.util.LogUtils;

import org.slf4j.Logger;

/**
 * <p>
 * Wrapper class on {@link JobOrder} that helps in initiating transfer and setting file transfer
 * parameters. Every transfer has a client and a server.
 * <p>
 * If "source" is "local", then TransferOrder represents an "upload" job, where user wants to
 * upload file/folder from local to remote server.
 * <p>
 * If "source" is "remote", then TransferOrder represents a "download" job, where user wants to
 * download file/folder from remote server to local client.
 */
public class TransferOrder extends JobOrder {

	private static final Logger LOGGER = LogUtils.getLogger(TransferOrder.class);

	private static final long serialVersionUID = -3292566716821264032L;

	/**
	 * Creates a Transfer Job order for local to remote server
	 * 
	 * @param source {@link LocalLocation} to indicate uploads from local system
	 * @param destination {@link RemoteLocation} to indicate uploads to a remote server
	 * @param xferParams task wise transfer params
	 */
	public TransferOrder(LocalLocation source, RemoteLocation destination, XferParams xferParams) {
		// Only this pairing and the one below exist, so an order is always local-to-remote or
		// remote-to-local.
		super(source, destination, xferParams);
	}

	/**
	 * Creates a Transfer Job order from remote server to local system
	 * 
	 * @param source {@link RemoteLocation} to indicate downloads from a remote server
	 * @param destination {@link LocalLocation} to indicate downloads to local system
	 * @param xferParams task specific transfer params
	 */
	public TransferOrder(RemoteLocation source, LocalLocation destination, XferParams xferParams) {
		super(source, destination, xferParams);
	}

	/**
	 * @return {@link FileTransferLocation}
	 * @see com.valrinex.faspmanager.JobOrder#getClient()
	 */
	@Override
	public FileTransferLocation getClient() {
		return super.getClient();
	}

	/**
	 * @return {@link FileTransferLocation}
	 * @see com.valrinex.faspmanager.JobOrder#getDestination()
	 */
	@Override
	public FileTransferLocation getDestination() {
		return super.getDestination();
	}

	/**
	 * @return {@link RemoteLocation}
	 * @see com.valrinex.faspmanager.JobOrder#getServer()
	 */
	@Override
	public RemoteLocation getServer() {
		return super.getServer();
	}

	/**
	 * @return {@link FileTransferLocation}
	 * @see com.valrinex.faspmanager.JobOrder#getSource()
	 */
	@Override
	public FileTransferLocation getSource() {
		return super.getSource();
	}

	/**
	 * @return {@link XferParams}
	 * @see com.valrinex.faspmanager.JobOrder#getXferParams()
	 */
	@Override
	public XferParams getXferParams() {
		return super.getXferParams();
	}

	/**
	 * Validates the Transfer Job order. Checks for the following
	 * 
	 * <ul>
	 * <li>the checks of {@link JobOrder#validate()}</li>
	 * <li>content protection parameters</li>
	 * <li>source and destination paths</li>
	 * </ul>
	 * 
	 * @see com.valrinex.faspmanager.JobOrder#validate()
	 * @throws ValidationException when any of the above validation fails
	 */
	@Override
	void validate() throws ValidationException {

		// Base checks run first, so their exceptions come before the ones below.
		super.validate();
		XferParams xferParams = getXferParams();
		FileTransferLocation source = getSource();
		FileTransferLocation destination = getDestination();

		// ENCRYPT is rejected for downloads and DECRYPT for uploads; the direction comes from
		// isUpload().
		if (xferParams.contentProtection == ContentProtection.ENCRYPT && !isUpload()) {
			throw new ValidationException("Content protection (encryption at rest) is only supported for uploads.");
		}

		if (xferParams.contentProtection == ContentProtection.DECRYPT && isUpload()) {
			throw new ValidationException("Decryption of protected content is only supported for downloads.");
		}

		// A persistent transfer must start with no paths on either side; a non-persistent one
		// needs at least one on each.
		if (xferParams.persist) {
			// Assumes getPaths() never returns null; a null list would throw here.
			if (source.getPaths().size() > 0 || destination.getPaths().size() > 0) {
				throw new ValidationException(
						"When starting a persistent transfer do not specify any paths on the source/destination object");
			}
		} else {
			if (source.getPaths().size() < 1) {
				throw new ValidationException("Atleast one source path is required");
			}
			if (destination.getPaths().size() < 1) {
				throw new ValidationException("Atleast one destination path is required");
			}
		}

	}
}
