package com.valrinex.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.LogUtils;
import solrafen.frameworks.util.PrintUtils;
import solrafen.frameworks.util.ProcessException;
import solrafen.frameworks.util.ProcessUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.swing.event.EventListenerList;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Superclass for classes representing FASP sessions, with shared methods and members.
 */
abstract class Session {
	/**
	 * Delay before checking whether ascp exited while the session is still connecting.
	 */
	private static final long ASCP_TIMEOUT_MS = 5000L;
	/**
	 * A fresh buffer of this size is allocated for every management message sent.
	 */
	private static final int BUFSIZE = 8192;

	protected int bandwidthCapKbps = -1;
	protected String cookie = "";
	protected Encryption encryption = null;
	protected int errCode = 0;
	protected String errDescription = "";
	protected Version faspVersion = Version.FASP2;
	protected String host = "";
	protected String id = "";
	protected EventListenerList listenerList;
	protected String manifestFilePath = "";
	protected int minimumRateKbps = 0;
	protected JobOrder order = null;
	protected Priority priority = null;
	protected int rttMs = 0;
	protected SocketChannel sc = null;
	protected Date startTime;
	protected SessionState state = SessionState.IDLE;
	protected int targetRateKbps = 0;
	protected String token = "";
	protected long totalElapsedUsec = 0;
	protected long totalLostBytes = 0;
	protected long totalLostBytesTemp = 0;
	protected long totalTransferredBytes = 0;
	private long totalTransferredBytesTemp = 0;
	protected long totalWrittenBytes = 0;
	private long totalWrittenBytesTemp = 0;
	protected int udpPort = -1;
	protected boolean upload = true;
	protected String user = "";
	protected int bwmRateKbps = 0;
	protected int bwmInfo = 0;
	protected String sessionId = "";
	protected boolean remotelyInitiated = false;
	protected boolean otherInitiated = true;
	protected boolean persistent = false;
	protected boolean persistentSessionLocked = false;
	private Timer cleanupTimer = null;
	private static final Logger LOGGER = LogUtils.getLogger(Session.class);
	private long lastCancelSentTimeMs = -1;
	protected Policy policy = null;
	private Process pHandle = null;

	/**
	 * With no order, init leaves the defaults, so otherInitiated stays true and a "remote" value
	 * from FASP2 messages is applied.
	 */
	protected Session() {
		listenerList = new EventListenerList();
		init(null);
		id = UUID.randomUUID().toString();
	}

	/**
	 * Constructs a new Session object with basic parameters.
	 */
	public Session(JobOrder order) {
		listenerList = new EventListenerList();
		init(order);
		otherInitiated = false;
		remotelyInitiated = false;
		
		id = UUID.randomUUID().toString();
	}
	
	/**
	 * Copy constructor
	 */
	protected Session(Session original) {		
		listenerList = new EventListenerList();
		// This copies only fields declared on Session, not subclass fields. listenerList is in the
		// loop too, so the copy ends up sharing the original's listener list instead of the one
		// created above.
		for (Field field : Session.class.getDeclaredFields()) {
			try {
				int mod = field.getModifiers();
				if (!Modifier.isFinal(mod) && !Modifier.isStatic(mod)) {
					field.set(this, field.get(original));
				}
			} catch (IllegalAccessException ex) {
				LOGGER.error(ex.getLocalizedMessage(), ex);
			}
		}
	}	

	/**
	 * Adds a listener for TransferEvents issued by this Session.
	 * 
	 * @param listener
	 */
	public abstract void addListener(TransferListener listener);

	/**
	 * One-shot check scheduled by start(). It fails the session only if it is still CONNECTING and
	 * ascp has already exited. Either way it cancels the timer, which ends the timer thread.
	 */
	class StaleSessionCleanupTimerTask extends TimerTask {
		private final Session session;

		StaleSessionCleanupTimerTask() {
			session = Session.this;
		}

		public void run() {
			if (session.state == SessionState.CONNECTING && session.ascpExited()) {
				session.startAscpTimeoutCleanup();
			}
			cleanupTimer.cancel();
		}
	}

	/**
	 * @return true if ascp has exited
	 */
	public boolean ascpExited() {
		// The process is not launched yet, so it is not counted as exited.
		if (pHandle == null) {
			return false;
		}
		try {
			// exitValue throws IllegalThreadStateException while the process runs, which falls
			// through to false.
			return pHandle.exitValue() != 259;
		} catch (IllegalThreadStateException itse) {
		}

		return false;
	}

	/**
	 * Requires order. A null or empty password, cookie, token or license is left out, so that
	 * variable is not set at all.
	 */
	Map<String, String> buildEnv() {
		Map<String, String> env = new HashMap<String, String>();
		if (order.getServer().getPassword() != null && 0 != order.getServer().getPassword().length()) {
			env.put("SOLRAFEN_SCP_PASS", order.getServer().getPassword());
		}
		if (order.getXferParams().cookie != null && 0 != order.getXferParams().cookie.length()) {
			env.put("SOLRAFEN_SCP_COOKIE", order.getXferParams().cookie);
		}
		if (order.getXferParams().token != null && 0 != order.getXferParams().token.length()) {
			env.put("SOLRAFEN_SCP_TOKEN", order.getXferParams().token);
		}
		if (null != order.getXferParams().license && 0 != order.getXferParams().license.length()) {
			env.put("SOLRAFEN_SCP_LICENSE", order.getXferParams().license);
		}
		return env;
	}

	/**
	 * Cancels the FASP session, causing the local FASP instance to exit.
	 */
	public void cancel() throws ControlException {
		// CANCELING is not terminal, so a repeated cancel resends CANCEL and refreshes the retry
		// clock.
		if (isFinished()) {
			LOGGER.debug(id + " - session already ended");
			return;
		}
		// The state is set before the channel check, so without a channel the session stays
		// CANCELING and nothing is sent.
		state = SessionState.CANCELING;
		if (sc == null) {
			return;
		}
		lastCancelSentTimeMs = System.currentTimeMillis();

		FaspMessage msg = new FaspMessage();
		msg.setType(FaspMessage.Type.CANCEL);
		try {
			sendMgmtMessage(msg, faspVersion);
		} catch (IOException e1) {
			throw new ControlException("Error canceling session | id=" + id + " | cookie=" + cookie + " | exception=" + e1.getLocalizedMessage(), e1);
		}
		LOGGER.info(id + " - cancel sent");
		// Stops the stale check so a canceled session is not later reported as FAILED with code
		// 11.
		if (cleanupTimer != null) {
			cleanupTimer.cancel();
		}
	}

	void cleanUp() {
		try {
			if (sc != null) {
				sc.close();
			}
		} catch (IOException e) {
			LOGGER.warn(id + " - error closing channel: " + sc, e);
		}
	}

	public int getBwmInfo() {
		return bwmInfo;
	}

	public int getBwmRateKbps() {
		return bwmRateKbps;
	}

	SocketChannel getChannel() {
		return sc;
	}

	protected void handleInternalError(String error) {
		state = SessionState.FAILED;
		errDescription = error;
		cleanUp();
	}

	private void init(JobOrder order) {
		if (order != null) {
			this.order = order;
			this.upload = order.isUpload();
			XferParams params = order.getXferParams();
			faspVersion = params.faspVersion;
		}
	}

	/**
	 * Invokes transfer callbacks for any registered listeners.
	 * 
	 * @param event
	 */
	protected abstract void invokeListeners(Object event);

	/**
	 * Detects if the session has ended by checking the state.
	 * 
	 * @return true if the state indicates that the session has reached a terminal state.
	 */
	public boolean isFinished() {
		// CANCELING, IDLE and the in-progress states all count as unfinished.
		return state == SessionState.FAILED || state == SessionState.FINISHED || state == SessionState.CANCELED;
	}

	protected void processFasp1MgmtMessage(FaspMessage fmsg) {
		if (isFinished()) {
			return;
		}
		faspVersion = Version.FASP1;

		// Fill in the FaspSession fields that are computed from mg msg fields
		if (fmsg.getServiceLevel().length() > 0) {
			bandwidthCapKbps = ConversionUtils.intFromString(fmsg.getServiceLevel(), -1, true);
		}
		if (fmsg.getCookie().length() > 0) {
			cookie = fmsg.getCookie();
		}
		if (fmsg.getEncryption().length() > 0) {
			encryption = Encryption.fromMgmtValue(fmsg.getEncryption());
		}
		if (fmsg.getHost().length() > 0) {
			host = fmsg.getHost();
		}
		if (fmsg.getDirection().length() > 0) {
			if (fmsg.getDirection().equals("Receive")) {
				upload = false;
			} else {
				upload = true;
			}
		}
		if (fmsg.getMinRate().length() > 0) {
			minimumRateKbps = ConversionUtils.intFromString(fmsg.getMinRate(), -1, true);
		}
		if (fmsg.getAdaptive().length() > 0) {
			policy = Policy.fromMgmtValue(fmsg.getAdaptive());
		}
		// FASP1 messages carry no priority, so it is reset on every message.
		priority = Priority.DEFAULT;
		if (fmsg.getRexInfo().length() > 0) {
			// Only the first "/"-separated token of rex info is taken as the round-trip time.
			rttMs = ConversionUtils.intFromString((new StringTokenizer(fmsg.getRexInfo(), "/")).nextToken(), -1, true);
		}
		if (fmsg.getRate().length() > 0) {
			targetRateKbps = ConversionUtils.intFromString(fmsg.getRate(), -1, true);
		}
		if (fmsg.getToken().length() > 0) {
			token = fmsg.getToken();
		}
		if (fmsg.getElapsedUsec().length() > 0) {
			totalElapsedUsec = ConversionUtils.longFromString(fmsg.getElapsedUsec(), -1, true);
		}
		if (fmsg.getPort().length() > 0) {
			udpPort = ConversionUtils.intFromString(fmsg.getPort(), -1, true);
		}
		if (fmsg.getUser().length() > 0) {
			user = fmsg.getUser();
		}

		long fileLostBytes = 0;
		if (fmsg.getBlockInfo().length() > 0) {
			// Block info needs at least three "/"-separated fields, or indexing throws. The third
			// field is a block count. For example, 10 blocks with Encryption.NONE gives 10 * 1428
			// = 14280 bytes.
			String[] blk = fmsg.getBlockInfo().split("/");
			fileLostBytes = ConversionUtils.longFromString(blk[2], 0, true) * (encryption == Encryption.NONE ? 1428 : 1460);
		}
		// FASP1 counters are per file. Each total is the sum for files closed by FILEERROR plus
		// the current file. For example, temp 1000 and current 500 gives 1500.
		totalLostBytes = totalLostBytesTemp + fileLostBytes;

		long fileTransferredBytes = 0;
		if (fmsg.getStartByte().length() > 0 && fmsg.getWritten().length() > 0) {
			// Bytes moved in this file. For example, written 800 with start byte 300 gives 500.
			fileTransferredBytes = ConversionUtils.longFromString(fmsg.getWritten(), 0, true) - ConversionUtils.longFromString(fmsg.getStartByte(), 0, true);
		}
		totalTransferredBytes = totalTransferredBytesTemp + fileTransferredBytes;

		long fileWrittenBytes = 0;
		if (fmsg.getWritten().length() > 0) {
			fileWrittenBytes = ConversionUtils.longFromString(fmsg.getWritten(), 0, true);
		}
		totalWrittenBytes = totalWrittenBytesTemp + fileWrittenBytes;

		// PROCESS STATE TRANSITIONS
		switch (fmsg.getType()) {
			// As in FASP2, the CANCELING state is kept until DONE or ERROR arrives.
			case INIT:
				state = state == SessionState.CANCELING ? state : SessionState.CONNECTING;
				break;
			case QUERY:
				state = state == SessionState.CANCELING ? state : SessionState.AUTHENTICATING;
				break;
			case SESSION:
				state = state == SessionState.CANCELING ? state : SessionState.TRANSFERRING;
				break;
			case DONE:
				state = SessionState.FINISHED;
				break;
			case ERROR:
				errCode = ConversionUtils.intFromString(fmsg.getCode(), -1, true);
				errDescription = fmsg.getDescription();
				// An ERROR that arrives after cancel() is reported as CANCELED rather than FAILED.
				if (state == SessionState.CANCELING) {
					state = SessionState.CANCELED;
				} else {
					state = SessionState.FAILED;
				}
				break;
			// Only FILEERROR folds the current file's counts into the running sums. Falling into
			// default just breaks.
			case FILEERROR:
				totalLostBytesTemp += fileLostBytes;
				totalTransferredBytesTemp += fileTransferredBytes;
				totalWrittenBytesTemp += fileWrittenBytes;
			default:
				break;
		}
	}

	protected void processFasp2MgmtMessage(FaspMessage fmsg) {
		if (isFinished()) {
			return;
		}
		faspVersion = Version.FASP2;

		// Fill in the FaspSession fields that are computed from mg msg fields
		if (fmsg.getSessionId().length() > 0) {
			sessionId = fmsg.getSessionId();
		}
		if (fmsg.getBwInfo().length() > 0) {
			bwmInfo = ConversionUtils.intFromString(fmsg.getBwInfo(), 0, true);
		}
		if (fmsg.getBwMeasurement().length() > 0) {
			bwmRateKbps = ConversionUtils.intFromString(fmsg.getBwMeasurement(), 0, true);
		}

		if (fmsg.getServiceLevel().length() > 0) {
			bandwidthCapKbps = ConversionUtils.intFromString(fmsg.getServiceLevel(), -1, true);
		}
		if (fmsg.getCookie().length() > 0) {
			cookie = fmsg.getCookie();
		}
		if (fmsg.getEncryption().length() > 0) {
			encryption = Encryption.fromMgmtValue(fmsg.getEncryption());
		}
		if (fmsg.getHost().length() > 0) {
			host = fmsg.getHost();
		}
		if (fmsg.getDirection().length() > 0) {
			if (fmsg.getDirection().equals("Receive")) {
				upload = false;
			} else {
				upload = true;
			}
		}
		// Percentage rates are not kbps values, so they leave the current value unchanged.
		if (fmsg.getMinRate().length() > 0 && !fmsg.getMinRate().contains("%")) {
			minimumRateKbps = ConversionUtils.intFromString(fmsg.getMinRate(), -1, true);
		}
		if (fmsg.getAdaptive().length() > 0) {
			policy = Policy.fromMgmtValue(fmsg.getAdaptive());
		}
		if (fmsg.getPriority().length() > 0) {
			priority = Priority.fromMgmtValue(fmsg.getPriority());
			// This runs after adaptive is read, so HIGH priority overrides any policy from the
			// same message.
			if (priority == Priority.HIGH) {
				policy = Policy.HIGH;
			}
		}
		// Only sessions not built from a local JobOrder take the remote flag from the message.
		if (otherInitiated && fmsg.getRemote().length() > 0) {
			remotelyInitiated = (fmsg.getRemote()).equalsIgnoreCase("yes");
		}
		if (fmsg.getDelay().length() > 0) {
			rttMs = ConversionUtils.intFromString(fmsg.getDelay(), -1, true);
		}
		if (fmsg.getRate().length() > 0 && !fmsg.getRate().contains("%")) {
			targetRateKbps = ConversionUtils.intFromString(fmsg.getRate(), -1, true);
		}
		if (fmsg.getToken().length() > 0) {
			token = fmsg.getToken();
		}
		if (fmsg.getElapsedUsec().length() > 0) {
			totalElapsedUsec = ConversionUtils.longFromString(fmsg.getElapsedUsec(), -1, true);
		}
		if (fmsg.getLoss().length() > 0) {
			totalLostBytes = ConversionUtils.longFromString(fmsg.getLoss(), -1, true);
		}
		if (fmsg.getTransferBytes().length() > 0) {
			totalTransferredBytes = ConversionUtils.longFromString(fmsg.getTransferBytes(), -1, true);
		}
		if (fmsg.getFileBytes().length() > 0) {
			totalWrittenBytes = ConversionUtils.longFromString(fmsg.getFileBytes(), -1, true);
		}
		if (fmsg.getPort().length() > 0) {
			udpPort = ConversionUtils.intFromString(fmsg.getPort(), -1, true);
		}
		if (fmsg.getUser().length() > 0) {
			user = fmsg.getUser();
		}
		if (fmsg.getManifestFile().length() > 0) {
			manifestFilePath = fmsg.getManifestFile();
		}

		// PROCESS STATE TRANSITIONS	
		if (fmsg.getType() == FaspMessage.Type.DONE) {
			state = SessionState.FINISHED;
		} else if (fmsg.getType() == FaspMessage.Type.ERROR) {
			errCode = ConversionUtils.intFromString(fmsg.getCode(), -1, true);
			errDescription = fmsg.getDescription();
			if (state == SessionState.CANCELING) {
				state = SessionState.CANCELED;
			} else {
				state = SessionState.FAILED;
			}
		} else if (state == SessionState.CANCELING) {
			// keep the CANCELING state until DONE or ERROR arrives
		} else if (fmsg.getType() == FaspMessage.Type.INIT) {
			state = SessionState.CONNECTING;
		} else if (fmsg.getType() == FaspMessage.Type.SESSION) {
			// FASP2 uses STARTING on SESSION, and TRANSFERRING only once STATS arrive.
			state = SessionState.STARTING;
		} else if (fmsg.getType() == FaspMessage.Type.STATS) {
			state = SessionState.TRANSFERRING;
		}
	}

	/**
	 * Takes a Management message from the FASP engine and determines, based on the message version, which
	 * internal data members to update. Also applies any state transition rules which accompany the new values. An
	 * ERROR or DONE signal the end of the session and also cause the socket to be closed.
	 */
	void processMgmtMessage(FaspMessage fmsg) throws IOException {

		// if canceling but we don't get DONE message, try again
		if (state == SessionState.CANCELING && System.currentTimeMillis() - lastCancelSentTimeMs > 3000) {
			try {
				cancel();
			} catch (ControlException e) { // must catch ControlException, it is in throws clause
				LOGGER.error(id + " - error canceling: " + e.getLocalizedMessage());
			}
		}

		// Messages of any other version update no fields, but they are still acted on below.
		if (fmsg.getVersion() == Version.FASP1) {
			processFasp1MgmtMessage(fmsg);
		} else if (fmsg.getVersion() == Version.FASP2) {
			processFasp2MgmtMessage(fmsg);
		}

		// respond to events
		FaspMessage response;

		// clean up management connection
		if (fmsg.getType() == FaspMessage.Type.ERROR || fmsg.getType() == FaspMessage.Type.DONE) {
			// The message is processed first, so the final state and error are recorded before the
			// channel closes.
			cleanUp();

		} else if (fmsg.getType() == FaspMessage.Type.QUERY && fmsg.getQuery().equals("PASSWORD")) {
			response = new FaspMessage();
			response.setType(FaspMessage.Type.QUERYRSP);
			response.setPassword(order.getServer().getPassword());
			response.setToken(order.getXferParams().token);
			try {
				sendMgmtMessage(response, fmsg.getVersion());
			} catch (IOException e1) {
				String error = "Failed to send QUERYRSP: " + e1.getLocalizedMessage();
				LOGGER.error(id + " - " + error, e1);
				handleInternalError(error);
				throw e1;
			}
		}
	}

	/**
	 * Removes a management listener.
	 * 
	 * @param listener
	 */
	public abstract void removeListener(TransferListener listener);

	/**
	 * Attempts to send the given message over the mgmt socket.
	 * 
	 * @param msg -
	 *          the message to send. The message's type member helps identify the message type.
	 * @param version -
	 *          the FASP version used to encode the message.
	 * @throws IOException - if there is an IO error on the socket. The message should be assumed not to have been
	 *          successfully transmitted.
	 */
	protected void sendMgmtMessage(FaspMessage msg, Version version) throws IOException {
		// sc must be set. Callers check it for null first.
		msg.write(sc, ByteBuffer.allocate(BUFSIZE), version);
	}


	void setChannel(SocketChannel c) {
		sc = c;
	}

	/**
	 * Sets upper and lower rate bounds for the transfer.
	 * 
	 * @param targetRateKbps
	 *          the target rate vor the transfer, in kilobits per second.
	 * @param minimumRateKbps
	 *          the minimum rate to use for transfer, in kilobits per second.
	 * @param policy
	 *          the policy to apply to this transfer.
	 * @return true if parameters successfully updated.
	 * @throws ControlException
	 */
	public boolean setRate(int targetRateKbps, int minimumRateKbps, Policy policy) throws ControlException {
		// An ended session, or one that has no channel yet, reports false and sends nothing.
		if (isFinished()) {
			LOGGER.debug(id + " - session already ended: id=" + id + " cookie=" + cookie);
			return false;
		} else if (sc == null) {
			LOGGER.info(id + " - channel is not connected - too early to set the session rate");
			return false;
		}
		FaspMessage rateMsg = new FaspMessage();
		rateMsg.setType(FaspMessage.Type.RATE);
		rateMsg.setRate(targetRateKbps);
		rateMsg.setMinRate(minimumRateKbps);
		rateMsg.setAdaptive(policy);
		try {
			sendMgmtMessage(rateMsg, faspVersion);
		} catch (IOException e1) {
			throw new ControlException("Error modifying session rate: " + e1.getLocalizedMessage(), e1);
		}
		LOGGER.info("Setting rate parameters: target=" + targetRateKbps + " minimum=" + minimumRateKbps + " policy=" + policy + " id=" + id + " cookie=" + cookie);
		return true;
	}

	protected String start(int port, boolean ascpLogging) throws LaunchException {
		// Set before launching so the stale check can tell a still-connecting session from one
		// that progressed.
		state = SessionState.CONNECTING;
		startTime = Calendar.getInstance().getTime();
		try {
			String[] cmd = order.buildCommand(port, id, ascpLogging);
			LOGGER.info(id + " - starting Transfer: " + PrintUtils.stringFromArray(cmd, " "));
			if (Environment.isUnicodeSupportOn()) {
				pHandle = ProcessUtils.execUnicodeProcessNonBlocking(cmd, buildEnv(), null);
			} else {
				pHandle = ProcessUtils.execProcessNonBlocking(cmd, buildEnv(), null);
			}
			StaleSessionCleanupTimerTask cleanupTask = new StaleSessionCleanupTimerTask();
			cleanupTimer = new Timer();
			cleanupTimer.schedule(cleanupTask, ASCP_TIMEOUT_MS);

		} catch (ProcessException pex) {
			// The same code 11 is used when ascp exits early during connection.
			errCode = 11;
			errDescription = "Error starting transfer process: " + pex.getLocalizedMessage();
			state = SessionState.FAILED;
			throw new LaunchException(errDescription);			
		}

		return id;
	}

	/**
	 * Runs on the timer thread, so listeners are invoked from there.
	 */
	public void startAscpTimeoutCleanup() {
		state = SessionState.FAILED;
		errDescription = "ascp process prematurely terminated";
		errCode = 11;
		invokeListeners(TransferEvent.SESSION_ERROR);
	}

	/**
	 * Issues a 'done' message to the local FASP instance. Only valid for a persistent session. This will cause the FASP
	 * instance to exit.
	 * 
	 * @throws ControlException
	 * @throws InvalidOperationException -
	 *           thrown when method is called on a non-persistent session.
	 */
	public void stop() throws ControlException, InvalidOperationException {
		if (isFinished()) {
			LOGGER.debug(id + " - session already ended");
			return;
		}

		// The finished check comes first, so stopping an ended non-persistent session does not
		// throw.
		if (!persistent) {
			throw new InvalidOperationException("Not a persistent session. Use cancelTransfer");
		}
		// Without a channel this returns silently with no message sent.
		if (sc == null) {
			return;
		}
		FaspMessage closeMsg = new FaspMessage();
		closeMsg.setType(FaspMessage.Type.DONE);
		try {
			sendMgmtMessage(closeMsg, faspVersion);
		} catch (IOException e1) {
			throw new ControlException("Error stopping session | id=" + id + " | cookie=" + cookie + " | exception=" + e1.getLocalizedMessage(), e1);
		}
		LOGGER.info(id + " - done msg sent");
		if (cleanupTimer != null) {
			cleanupTimer.cancel();
		}
	}

	/**
	 * Issues a 'done' message to the local FASP instance, with 'linger' operation. This will cause the FASP instance to
	 * exit when all file/folder operations currently in the queue are processed. Only valid for a persistent session.
	 * 
	 * @throws ControlException
	 * @throws InvalidOperationException -
	 *           thrown when method is called on a non-persistent session.
	 */
	public void stopWhenIdle() throws ControlException, InvalidOperationException {
		if (isFinished()) {
			LOGGER.debug(id + " - session already ended");
			return;
		}

		if (!persistent) {
			throw new InvalidOperationException("Not a persistent session.");
		}
		if (sc == null) {
			return;
		}
		FaspMessage closeMsg = new FaspMessage();
		closeMsg.setType(FaspMessage.Type.DONE);
		closeMsg.setOperation("Linger");
		try {
			sendMgmtMessage(closeMsg, faspVersion);
		} catch (IOException e1) {
			throw new ControlException("Error stopping session | id=" + id + " | cookie=" + cookie + " | exception=" + e1.getLocalizedMessage(), e1);
		}
		LOGGER.info(id + " - done msg sent with 'linger' option");
		if (cleanupTimer != null) {
			cleanupTimer.cancel();
		}
		// Set only after DONE was sent successfully. A send failure throws before this point.
		persistentSessionLocked = true;
	}

	public String toString() {
		return id + " - " + state;
	}

	/**
	 * This is a utility class for parsing session state, editing the session object fields themselves.
	 * 
	 */
	class SessionXMLParser extends DefaultHandler {

		String currentElementContent = null;
		Session session = null;

		SessionXMLParser(Session s) {
			super();
			session = s;
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// Text outside an open element, such as whitespace after a closing tag, only logs an
			// error.
			if (currentElementContent == null) {
				LOGGER.error("Unexpected callback");
			} else {
				currentElementContent += new String(ch, start, length);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			// The root element is named after the session's simple class name and maps to no
			// field.
			if (qName.equals(session.getClass().getSimpleName())) {
				return;
			}

			if (currentElementContent == null) {
				LOGGER.error("Unexpected callback");
				return;
			} else {
				try {
					// The field may be declared on Session or a subclass; a non-string value is
					// converted with its type's valueOf(String).
					Field field = FieldUtils.getField(session.getClass(), qName, true);
					Class<?> type = ClassUtils.primitiveToWrapper(field.getType());
					field.set(session, type == String.class ? currentElementContent
							: type.getMethod("valueOf", String.class).invoke(null, currentElementContent));
				} catch (Exception ex) {
					LOGGER.error("Error parsing Session XML", ex);
				}
				currentElementContent = null;
			}
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			super.startElement(uri, localName, qName, atts);
			// Resets the accumulator so text from the previous element is not carried over.
			currentElementContent = "";
		}
	}
}
