package com.valrinex.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Represents a single file transfer session. {@link TransferListener}s
 * register to listen to TransferEvents that are dispatched from a
 * FileTransferSession.
 * 
 */
class FileTransferSession extends Session {

	private static final Logger LOGGER = LogUtils
			.getLogger(FileTransferSession.class);

	/**
	 * The number of files completely transferred.
	 */
	private int completedFileCount = 0;

	/**
	 * The information of the file currently transferring.
	 */
	private FileInfo currentFileInfo = null;

	/**
	 * The destination directory or file.
	 */
	private String destinationPath = null;

	/**
	 * The FASP Manager reference needed by the authorization module.
	 */
	private FaspManager fm = null;

	/**
	 * The number of files that were not completely transferred.
	 */
	private int errorFileCount = 0;

	/**
	 * A list of FileInfo containing transfer information of files
	 * currently transferring or that had an error.
	 */
	private final List<FileInfo> fileInfoList = new ArrayList<FileInfo>();

	/**
	 * A list of source directories or files.
	 */
	private String[] sourcePaths = null;

	/**
	 * The total number of files for this session.
	 */
	private int sourceFileCount = 0;

	/**
	 * The total size in bytes of files for this session.
	 */
	private long sourceSizeBytes = 0L;

	/**
	 * The temporary variable to immediately invoke listeners.
	 */
	private TransferEvent event;

	/**
	 * This constructor is for internal FASP Manager use only.
	 */
	protected FileTransferSession() {
		// Takes the manager from a static field set elsewhere, so a session built this way before
		// any manager exists fails the assertion when assertions are enabled, or holds null
		// otherwise.
		fm = FaspManager.fm;
		assert fm != null;
	}

	/**
	 * This constructor is for internal FASP Manager use only.
	 * 
	 * @param order
	 *            the transfer order describing the session.
	 */
	protected FileTransferSession(TransferOrder order) {
		super(order);
		// The manager answers authorization queries on this session as well.
		fm = FaspManager.fm;
		// Persistence is copied from the order's transfer parameters; addSource and cancelSource
		// refuse to work unless it is true.
		persistent = order.getXferParams().persist;
	}

	/**
	 * Adds a {@link TransferListener}.
	 * 
	 * @param listener
	 *            the listener
	 */
	@Override
	public void addListener(TransferListener listener) {
		synchronized (listenerList) {
			listenerList.add(TransferListener.class, listener);
		}
	}

	/**
	 * Add a source and destination pair to a transfer in progress. This method
	 * only works for a persistent session.
	 * 
	 * @param source
	 *            the source path of the file to transfer
	 * @param destination
	 *            the destination path of the file to transfer
	 * @param startByte
	 *            specifies the byte offset within the file where the transfer
	 *            will begin.
	 * @param endByte
	 *            specifies the byte offset within the file where the transfer
	 *            will end.
	 * 
	 * @throws ControlException
	 *             An error occurred that prevented the source to be added.
	 * @throws StateException
	 *             The state of the session is not appropriate.
	 * @throws InvalidOperationException
	 *             The adding source operation is invalid for a non-persistent
	 *             session.
	 */
	public void addSource(String source, String destination, long startByte,
			long endByte) throws ControlException, StateException, InvalidOperationException {
		// The checks run in this order so the caller gets the most specific reason: wrong session
		// kind, then ended, then not yet connected, then locked.
		if (!persistent) {
			throw new InvalidOperationException(
					"Cannot add source to a non-persistent session");
		}
		if (isFinished()) {
			LOGGER.warn(id + " - session already ended");
			throw new StateException("Session already ended");
		}
		if (sc == null) {
			LOGGER.warn(id
					+ " - session not setup yet. It is too early to add a source");
			throw new StateException("Too early to add a source.");
		}
		if (persistentSessionLocked) {
			throw new StateException(
					"Persistent session locked - cannot add source path. Was lockPersistentSession called ?");
		}

		FaspMessage message = new FaspMessage();
		message.setType(FaspMessage.Type.START);
		message.setSource(source);
		message.setDestination(destination);
		// A byte range is sent only when either bound is non-zero, for example 100 and 500 become
		// "100:500"; zero for both means the whole file.
		if (startByte != 0 || endByte != 0) {
			message.setFileBytes(startByte + ":" + endByte);
		}

		try {
			sendMgmtMessage(message, faspVersion);
		} catch (IOException e) {
			throw new ControlException("Error adding source: " + source + " "
					+ e.getLocalizedMessage(), e);
		}

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(id + " - adding source:" + source + " dest:" + destination);
		}
	}

	@Override
	Map<String, String> buildEnv() {
		Map<String, String> env = super.buildEnv();
		XferParams xferParams = order.getXferParams();
		// The content protection passphrase travels through the environment rather than the
		// command line, and only when protection is on.
		if (xferParams.contentProtection != ContentProtection.OFF) {
			env.put("SOLRAFEN_SCP_FILEPASS", xferParams.contentProtectionPass);
		}
		return env;
	}

	/**
	 * This method cancels a persistent session source that FASP Manager would
	 * otherwise transfer.
	 * 
	 * @param source
	 *            the source path of the file
	 * 
	 * @throws InvalidOperationException
	 *             The canceling source operation is invalid (e.g.
	 *             non-persistent sessions).
	 * @throws StateException
	 *             The state of the session is not appropriate.
	 * @throws ControlException
	 *             An error occurred that prevented the source to be canceled.
	 */
	void cancelSource(String source) throws InvalidOperationException, StateException, ControlException {
		if (!persistent) {
			throw new InvalidOperationException(
					"Cannot cancel source in a non-persistent session");
		}
		if (isFinished()) {
			LOGGER.warn(id + " - session already ended - cannot cancel");
			throw new StateException("Session already ended");
		}
		if (sc == null) {
			LOGGER.warn(id
					+ " - session not setup yet. Too early to add a source");
			throw new StateException("Too early to cancel a source.");
		}

		FaspMessage message = new FaspMessage();
		message.setType(FaspMessage.Type.STOP);
		message.setSource(source);

		try {
			sendMgmtMessage(message, faspVersion);
		} catch (IOException e) {
			throw new ControlException("Error cancelling source: " + source + " "
					+ e.getLocalizedMessage(), e);
		}

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(id + " - cancelling source:" + source);
		}
	}

	/**
	 * Locate a FileInfo item in this session.
	 * 
	 * @param fileName
	 *            The name of the file for which to search.
	 * @return the information of the file found or <code>null</code>
	 *         if not found.
	 */
	private FileInfo findFileInfo(String fileName) {
		// Returns the first entry whose name matches, so two entries sharing one name cannot be
		// told apart.
		synchronized (fileInfoList) {
			for (FileInfo f : fileInfoList) {
				if (f.name.equals(fileName)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Get the number of files completely transferred.
	 * 
	 * @return the number of files completely transferred.
	 */
	public int getCompletedFileCount() {
		return completedFileCount;
	}

	/**
	 * Returns the information of the file currently transferring.
	 * 
	 * @return the information of the file currently transferring.
	 */
	public FileInfo getCurrentFileInfo() {
		return currentFileInfo;
	}

	/**
	 * Get the destination directory or file.
	 * 
	 * @return the destination directory or file.
	 */
	public String getDestination() {
		return destinationPath;
	}

	/**
	 * Get the number of files that were not completely transferred.
	 * 
	 * @return the number of files that were not completely transferred.
	 */
	public int getErrorFileCount() {
		return errorFileCount;
	}

	/**
	 * Get the source files.
	 * 
	 * @return the source files.
	 */
	public String[] getSource() {
		return sourcePaths;
	}

	/**
	 * Get the total number of files for this session. The source file count is
	 * not available for all operations.
	 * 
	 * @return the total number of files for this session.
	 */
	public int getSourceFileCount() {
		return sourceFileCount;
	}

	/**
	 * Get the total size in bytes of files for this session. The source size is
	 * not available for all operations.
	 * 
	 * @return the total size in bytes of files for this session.
	 */
	public long getSourceSizeBytes() {
		return sourceSizeBytes;
	}

	/**
	 * Builds a fresh snapshot on each call, so listeners and the authorizer see values fixed at
	 * the moment of the call.
	 */
	protected SessionStats getStats() {
		final SessionStats st = new SessionStats();

		st.bandwidthCapKbps = bandwidthCapKbps;
		st.cookie = cookie;
		st.delayMs = rttMs;
		st.destPath = destinationPath;
		st.direction = upload ? "Upload" : "Download";
		st.elapsedUSec = totalElapsedUsec;
		st.encryption = encryption;
		st.errorCode = errCode;
		st.errorDescription = errDescription;
		st.filesComplete = completedFileCount;
		st.filesFailed = errorFileCount;
		st.host = host;
		st.id = id;
		st.manifestFilePath = manifestFilePath;
		st.measuredLinkRateKbps = bwmRateKbps;
		st.minRateKbps = minimumRateKbps;
		st.otherInitiated = otherInitiated;
		st.policy = policy;
		st.preCalcTotalBytes = sourceSizeBytes;
		st.preCalcTotalFiles = sourceFileCount;
		st.remote = remotelyInitiated;
		st.sourcePaths = sourcePaths;
		st.startTime = startTime;
		st.state = state;
		st.targetRateKbps = targetRateKbps;
		st.token = token;
		st.totalLostBytes = totalLostBytes;
		st.totalTransferredBytes = totalTransferredBytes;
		st.totalWrittenBytes = totalWrittenBytes;
		st.udpPort = udpPort;
		st.user = user;

		return st;
	}

	/**
	 * Invoke all listeners for a {@link TransferEvent}.
	 * 
	 * @param event
	 *            the transfer event
	 */
	@Override
	protected void invokeListeners(Object event) {
		// Guaranteed to return a non-null array
		// Process the listeners last to first, notifying
		// those that are interested in this event
		Object[] listeners = listenerList.getListenerList();

		// Stats and the current file are captured once, before the loop, so every listener in this
		// dispatch sees the same values.
		SessionStats currentStats = getStats();
		FileInfo cFileInfo = getCurrentFileInfo();

		// The listener list stores class and listener in pairs, so the loop steps by two from the
		// last pair down to the first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TransferListener.class) {

				((TransferListener) listeners[i + 1]).fileSessionEvent(
						(TransferEvent) event, currentStats, cFileInfo);
			}
		}

		// A finished file is dropped only after every listener has been notified, so listeners can
		// still read it during FILE_STOP.
		if (event == TransferEvent.FILE_STOP) {
			fileInfoList.remove(cFileInfo);
		}
	}

	@Override
	protected void processFasp1MgmtMessage(FaspMessage message) {
		super.processFasp1MgmtMessage(message);
		processFaspMgmtMessageHelper(message);
	}

	@Override
	protected void processFasp2MgmtMessage(FaspMessage message) {
		super.processFasp2MgmtMessage(message);
		processFaspMgmtMessageHelper(message);

		// An empty field leaves the earlier count untouched; a value that does not parse falls
		// back to zero.
		if (message.getPreXferSourceBytes().length() > 0) {
			sourceSizeBytes = ConversionUtils.longFromString(message.getPreXferSourceBytes(), 0L, true);
		}

		if (message.getPreXferSourceFileCount().length() > 0) {
			sourceFileCount = ConversionUtils.intFromString(message.getPreXferSourceFileCount(), 0, true);
		}
	}

	private void processFaspMgmtMessageHelper(FaspMessage message) {

		if (message.getDestination().length() > 0) {
			destinationPath = message.getDestination();
		}
		if (message.getSource().length() > 0) {
			// Several sources arrive in one field separated by tabs.
			sourcePaths = message.getSource().split("\t");
		}
		if (message.getFile().length() > 0) {
			if (message.getType() == FaspMessage.Type.FILEERROR
					|| message.getType() == FaspMessage.Type.STATS
					|| message.getType() == FaspMessage.Type.STOP) {
				FileInfo fileInfo = findFileInfo(message.getFile());
				// A file seen for the first time gets a new entry; if it is first seen in a STATS
				// message the pending event becomes FILE_START instead of PROGRESS.
				if (fileInfo == null) {
					fileInfo = new FileInfo();
					synchronized (fileInfoList) {
						fileInfoList.add(fileInfo);
					}
					if (message.getType() == FaspMessage.Type.STATS) {
						event = TransferEvent.FILE_START;
					}
				}
				if (message.getType() == FaspMessage.Type.STOP) {
					completedFileCount++;
				} else if (message.getType() == FaspMessage.Type.FILEERROR) {
					errorFileCount++;
				}

				if (message.getVersion() == Version.FASP1) {
					fileInfo.processFasp1MgmtMessage(message);
				} else {
					fileInfo.processFasp2MgmtMessage(message);
				}

				// A value that does not parse becomes -1, so a negative start byte means the
				// offset was unreadable.
				if (message.getStartByte().length() > 0) {
					fileInfo.startByte = ConversionUtils.longFromString(
							message.getStartByte(), -1L, true);
				}

				currentFileInfo = fileInfo;
			}
		}
	}

	/**
	 * Set up various parameters and call invokeListeners.
	 * 
	 * @param message
	 *            a management message object.
	 * @throws IOException
	 *             if there is a problem processing the message
	 */
	@Override
	void processMgmtMessage(FaspMessage message) throws IOException {

		// get the corresponding session event
		switch (message.getType()) {
		// The event chosen here may be replaced with FILE_START while the message is processed,
		// before listeners run.
		case DONE:
			event = TransferEvent.SESSION_STOP;
			break;
		case ERROR:
			event = TransferEvent.SESSION_ERROR;
			break;
		case FILEERROR:
			event = TransferEvent.FILE_ERROR;
			break;
		case NOTIFICATION:
			event = TransferEvent.RATE_MODIFICATION;
			if (message.getBwMeasurement().length() != 0) {
				event = TransferEvent.BANDWIDTH_MEASUREMENT;
			}
			break;
		case INIT:
		case QUERY:
			event = TransferEvent.CONNECTING;
			break;
		case SESSION:
			event = TransferEvent.SESSION_START;
			break;
		case STATS:
			event = TransferEvent.PROGRESS;
			break;
		case STOP:
			event = TransferEvent.FILE_STOP;
			break;
		// An unrecognised message type is logged and dropped, and listeners are not called.
		default:
			LOGGER.warn(id + " - unknown msg type : " + message.getType());
			return;
		}

		final String authorization = "AUTHORIZATION";
		// An authorization query is answered only when authorization is enabled; otherwise no
		// response is sent from here.
		if (message.getType().equals(FaspMessage.Type.QUERY)
				&& message.getQuery().equals(authorization)
				&& fm.isAuthorizationEnabled()) {
			final FaspMessage response = new FaspMessage();
			response.setType(FaspMessage.Type.QUERYRSP);
			response.setQuery(authorization);
			response.setSessionId(sessionId);

			String authResponse = "Allowed";

			// Check with authorization module
			if (fm.getAuthorizer() != null
					&& fm.getAuthorizer().authorizationRequest(getStats())) {
				authResponse = "Denied";
				LOGGER.warn(id
						+ " - Fasp Manager authorizer denied the transfer");
			}

			response.setQueryResponse(authResponse);
			try {
				sendMgmtMessage(response, message.getVersion());
			} catch (IOException e) {
				final String errorMsg = "Failed to send QUERYRSP: "
						+ e.getLocalizedMessage();
				LOGGER.error(id + " - " + errorMsg, e);
				// The error is reported on the session and then rethrown so the caller also sees
				// the failure.
				handleInternalError(errorMsg);
				throw e;
			}
		}

		try {
			super.processMgmtMessage(message);
		} catch (IOException e) {
			// Listeners are notified even when processing fails, and then the exception goes to
			// the caller.
			invokeListeners(event);
			throw e;
		}

		invokeListeners(event);
	}

	/**
	 * Remove a {@link TransferListener} that was previously registered.
	 * 
	 * @param listener
	 *            the listener
	 */
	@Override
	public void removeListener(TransferListener listener) {
		synchronized (listenerList) {
			listenerList.remove(TransferListener.class, listener);
		}
	}

	/**
	 * This method is only called by classes within FASP Manager.
	 * 
	 * @param sourceFileCount
	 *            The new source file count.
	 */
	protected void setSourceFileCount(int sourceFileCount) {
		this.sourceFileCount = sourceFileCount;
	}

	/**
	 * This method is only called by classes within FASP Manager.
	 * 
	 * @param sourceSizeBytes
	 *            The new source size byte.
	 */
	protected void setSourceSizeBytes(long sourceSizeBytes) {
		this.sourceSizeBytes = sourceSizeBytes;
	}

} // FileTransferSession
