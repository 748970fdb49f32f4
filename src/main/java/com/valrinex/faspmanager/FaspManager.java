package com.valrinex.faspmanager;

import solrafen.frameworks.util.LogUtils;

import com.valrinex.util.SelectHandler;
import com.valrinex.util.SelectThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * The FASP Manager is a component you can add to any application to transfer files over Solrafen fast bulk file
 * transfer. It is a wrapper around the command line program ascp and you do not need to know anything about the
 * command line; all functionality is provided by API functions. You can perform file transfers, query the state of the
 * fasp Manager for active transfers and file transfer arguments.
 */
public class FaspManager {

    /**
     * Callbacks arrive from the select thread, so every session table it touches is accessed
     * concurrently with API calls.
     */
    class FmManagementSelectHandler implements SelectHandler {

        @Override
        public SelectHandler selectAccepted(final SocketChannel channel) {
            LOGGER.debug("Management connection accepted: " + channel);
            return this;
        }

        @Override
        public void selectClosed(final SocketChannel channel) {
            // A close from a channel that still owns a session goes through readKey, whose read
            // then fails and delivers a synthetic error message. Channels with no session are
            // simply dropped.
            if (socketChannelToSessionHash.get(channel) != null) {
                // unexpected close of management socket
                readKey(channel);
            }
        }

        @Override
        public void selectRead(final SocketChannel channel) {
            readKey(channel);
        }

    }

    // Ensure that whatever we are listening to is thread safe
    class FMTransferListener implements TransferListener {

        @Override
        public void fileSessionEvent(final TransferEvent event, final SessionStats sessStats,
                final FileInfo fileInfo) {

            // Listeners are snapshotted under the lock and called outside it, so a listener may
            // add or remove listeners without deadlocking or breaking the iteration; a removal may
            // still miss the event in flight.
            LinkedList<TransferListener> copy = null;
            synchronized (transferListeners) {
                // increases chance of thread safety
                copy = (LinkedList<TransferListener>) transferListeners.clone();
            }

            for (final TransferListener listener : copy) {
                listener.fileSessionEvent(event, sessStats, fileInfo);
            }
        }
    }

    static volatile FaspManager fm = null;

    private static final int BUFSIZE = 8192;
    private static final Logger LOGGER = LogUtils.getLogger(FaspManager.class);

    private static final String RELEASE_VERSION = "x.x.x.x";

    /**
     * Return reference to the (singleton) instance of FaspManager.
     * 
     * @throws InitializationException
     */
    public synchronized static FaspManager getSingleton() throws InitializationException {
        // Class-level synchronization makes creation and start happen at most once; fm is
        // assigned only once start succeeds, so a call after a failed start tries again.
        if (fm == null) {
            final FaspManager manager = new FaspManager();
            manager.start();
            fm = manager;
        }
        return fm;
    }

    /**
     * Returns the bytes up to and including the next '\n', advancing past them. If no newline
     * remains, the position is restored and null is returned so the partial line stays for the
     * next read. For example, "ab\ncd" gives "ab\n" and then null, with position on 'c'.
     */
    private static byte[] nextLine(final ByteBuffer b) {
        b.mark();
        do {
            if (b.remaining() == 0) {
                b.reset();
                return null;
            }
        } while (b.get() != '\n');
        final int lineEnd = b.position();
        b.reset();
        final byte[] retval = new byte[lineEnd - b.position()];
        b.get(retval, 0, lineEnd - b.position());
        return retval;
    }

    /**
     * Each channel's buffer keeps the bytes of an incomplete message between reads; it is fixed at
     * BUFSIZE, so a single message longer than 8192 bytes can never complete.
     */
    private final HashMap<SocketChannel, ByteBuffer> channelToBufferHash = new HashMap<SocketChannel, ByteBuffer>();
    /**
     * Only sessions with a non-empty cookie are registered here; lookups by cookie otherwise fail.
     */
    private final Hashtable<String, FileTransferSession> cookieToSessionHash = new Hashtable<String, FileTransferSession>();
    private final LinkedList<TransferListener> transferListeners = new LinkedList<TransferListener>();
    private final FMTransferListener fmSessionListener = new FMTransferListener();

    private boolean isManagementPortPublic = false;

    private SelectThread selectThread = null;
    private final Hashtable<String, FileTransferSession> sessionHash = new Hashtable<String, FileTransferSession>();
    private final Hashtable<SocketChannel, FileTransferSession> socketChannelToSessionHash = new Hashtable<SocketChannel, FileTransferSession>();

    private SessionAuthorizer globalAuthorizer = null;
    private boolean authorizationEnabled = false;

    private static boolean faspDebugEnabled = false;

    private static boolean faspLoggingOff = false;
    private int activeMgmtPort = 0;

    private FaspManager() {
    }

    /**
     * Add a listener that will receive all sessions events. The listener must be thread safe
     * 
     * @param listener
     */
    public void addListener(final TransferListener listener) {
        synchronized (transferListeners) {
            transferListeners.add(listener);
        }
    }

    /**
     * Add a Transfer Event Listener to a particular started session This is a convenience method to attach a transfer
     * event listener to a sem without registering it to receive all sessions events using the addListener method.
     * 
     * @param sessionId
     *            an id returned from startTransfer
     * @param listener
     * 
     * @throws SessionNotFoundException
     */
    public void addSessionListener(final String sessionId, final TransferListener listener)
            throws SessionNotFoundException {
        final FileTransferSession s = sessionHash.get(sessionId);
        if (s == null) { throw new SessionNotFoundException("id not found"); }
        s.addListener(listener);
    }

    /**
     * Adds a source to an existing transfer session. The source paramater uses the following syntax:
     * 
     * <username>[:<password>]@<url>[:<port>]/path/to/file
     * 
     * The destination parameter is interpreted as a path on the server. Putting a leading slash in front of the path if
     * it is not absolutethis is not required when writing to the remote user's home directory.
     * 
     * Adding a source is only usefull (and only possible) in a persistent transfer session.
     * <code>TransferOrder.setPersistent(true)</code> should be called before starting the transfer.
     * 
     * Its possible to add multiple source file paths by specifying a multiple-file parameter with the -- separator:
     * 
     * <username>[:<password>]@<url>[:<port>]/path/to/file1 -- /path/to/file2/ -- /path/to/file3
     * 
     * @param id
     * @param source
     * @param destination
     * @throws SessionNotFoundException
     * @throws ControlException
     * @throws StateException
     * @throws InvalidOperationException
     */
    public void addSource(final String id, final String source, final String destination)
            throws SessionNotFoundException, ControlException, StateException, InvalidOperationException {
        addSource(id, source, destination, 0, 0);
    }

    /**
     * Adds a source to an existing transfer session. The source paramater uses the following syntax:
     * 
     * <username>[:<password>]@<url>[:<port>]/path/to/file
     * 
     * The destination parameter is interpreted as a path on the server. Putting a leading slash in front of the path if
     * it is not absolutethis is not required when writing to the remote user's home directory.
     * 
     * Its possible to add multiple source file paths by specifying a multiple-file parameter with the -- separator:
     * 
     * <username>[:<password>]@<url>[:<port>]/path/to/file1 -- /path/to/file2/ -- /path/to/file3
     * 
     * 
     * @param id
     * @param source
     * @param destination
     * @param startByte
     *            - file byte offset where to start
     * @param endByte
     *            - file byte offset where to end. If endByte 0 then end is EOF
     * @throws SessionNotFoundException
     * @throws ControlException
     * @throws StateException
     * @throws InvalidOperationException
     */

    public void addSource(final String id, final String source, final String destination, final long startByte,
            final long endByte) throws SessionNotFoundException, ControlException, StateException,
            InvalidOperationException {
        final FileTransferSession s = sessionHash.get(id);
        if (s == null) { throw new SessionNotFoundException("id not found"); }
        s.addSource(source, destination, startByte, endByte);
    }

    /**
     * Cancels a source in an existing session. You can specify an individual file or a group of files using the * and
     * ? characters. The percent character is not supported.
     * 
     * @param id
     * @param source
     * @throws SessionNotFoundException
     * @throws InvalidOperationException
     * @throws StateException
     * @throws ControlException
     */
    public void cancelSource(final String id, final String source) throws SessionNotFoundException,
            InvalidOperationException, StateException, ControlException {
        final FileTransferSession s = sessionHash.get(id);
        if (s == null) { throw new SessionNotFoundException("id not found"); }
        s.cancelSource(source);

    }

    /**
     * Cancel the specified session. Stops a transfer session immediately (even in the middle of a file transfer).
     * 
     * @param sessionId
     * @throws SessionNotFoundException
     * @throws ControlException
     */
    public void cancelTransfer(final String sessionId) throws SessionNotFoundException, ControlException {
        final FileTransferSession s = sessionHash.get(sessionId);
        if (s == null) { throw new SessionNotFoundException("id not found"); }
        s.cancel();
    }

    /**
     * @return the {@link SessionAuthorizer} that provides ALL authorization for management socket transfer requests
     */
    SessionAuthorizer getAuthorizer() {
        return globalAuthorizer;
    }

    /**
     * @return the FaspManager release version string
     */
    public String getReleaseVersion() {
        return RELEASE_VERSION;
    }

    /**
     * Returns a list with all active session identifiers. The list can be obtained in any state of the session and
     * multiple times. Session ID is a unique identifier of each transfer session.
     */
    public List<String> getSessionIDList() {
        final Enumeration<String> sessionIdEnum = sessionHash.keys();
        final List<String> sessIdList = new ArrayList<String>();
        while (sessionIdEnum.hasMoreElements()) {
            sessIdList.add(sessionIdEnum.nextElement());
        }
        return sessIdList;
    }

    /**
     * get session stats
     * 
     * @param sessionId
     *            An ID returned from startTransfer
     * 
     * @throws SessionNotFoundException
     */
    public SessionStats getSessionStats(final String sessionId) throws SessionNotFoundException {
        final FileTransferSession s = sessionHash.get(sessionId);
        if (s == null) { throw new SessionNotFoundException("id not found"); }
        return s.getStats();
    }

    /**
     * Gets session statistics by cookie of the session that was returned at startTransfer. The cookie parameter is the
     * value that was specified using Parameters.cookie .
     * 
     * @param cookie
     * @throws SessionNotFoundException
     */
    public SessionStats getSessionStatsByCookie(final String cookie) throws SessionNotFoundException {
        final FileTransferSession sess = cookieToSessionHash.get(cookie);
        if (sess == null) { throw new SessionNotFoundException("cookie not found"); }
        return sess.getStats();
    }

    /**
     * Checks if authorization is enabled in fasp Manager. Authorization is automatically enabled when an authorizer
     * call back is used through setAuthorizer . Default is false.
     */
    public boolean isAuthorizationEnabled() {
        return authorizationEnabled;
    }

    /**
     * @return if the mgmt socket is public
     */
    public boolean isManagementPortPublic() {
        return isManagementPortPublic;
    }

    /**
     * @return true if the fasp Manager is currently running or false otherwise
     */
    public boolean isRunning() {
        return selectThread != null && selectThread.isAlive();
    }

    /**
     * A channel is bound to a session on its first message. An unknown channel may only open a new
     * session with a "Transfer" message; other messages are dropped with a warning. A session is
     * found by the message's user string, which is how ascp launched by startTransfer reaches its
     * own session.
     */
    private void processMessage(final FaspMessage message, final SocketChannel sc) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(message.toString());
        }
        FileTransferSession session = socketChannelToSessionHash.get(sc);
        if (session == null) {
            final String userStr = message.getUserStr();
            session = sessionHash.get(userStr);
            if (session == null) {

                if (!"Transfer".equals(message.getOperation())) {
                    LOGGER.warn("Got null session for message: " + message);
                    return;
                }
                session = new FileTransferSession();
                sessionHash.put(session.id, session);
                // As in startTransfer, only a non-empty cookie is registered.
                if (message.getCookie().length() > 0) {
                    cookieToSessionHash.put(message.getCookie(), session);
                }
                session.addListener(fmSessionListener);
            }
            socketChannelToSessionHash.put(sc, session);
            session.setChannel(sc);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(session.id + " - new session");
            }
        }

        // An IOException from processing is logged so that a single bad message does not stop
        // the select thread; the finished check below still runs.
        try {
            session.processMgmtMessage(message);

        }
        catch (final IOException e) {
            // just try to recover and keep the fasp Manager going.
            LOGGER.warn(session.id + " - error processing message: " + e.getLocalizedMessage(), e);
        }
        // Once finished, the session is unreachable by id, cookie and channel, and its buffered
        // partial data is dropped.
        if (session.isFinished()) {
            // get rid of session;
            sessionHash.remove(session.id);
            socketChannelToSessionHash.remove(session.getChannel());
            if (session.cookie != null) { // cookie can be null
                cookieToSessionHash.remove(session.cookie);
            }
            channelToBufferHash.remove(session.getChannel());
        }
    }

    void readKey(final SocketChannel sc) {
        int len = 0;
        ByteBuffer data = channelToBufferHash.get(sc);

        if (data == null) {
            data = ByteBuffer.allocate(BUFSIZE);
            channelToBufferHash.put(sc, data);
        }

        FaspMessage message;

        try {
            // read all we can
            len = sc.read(data);
        }
        catch (final IOException e) {
            FileTransferSession session = null;

            if (socketChannelToSessionHash.containsKey(sc)) {
                session = socketChannelToSessionHash.get(sc);
                LOGGER.error(session.id + " - Management socket (" + sc.socket() + ") closed unexpectedly - "
                        + e.getLocalizedMessage());

                // Store error if we got some error message from ascp before
                // dying
                message = new FaspMessage();
                message.setSocketChannel(sc);
                message.setType(FaspMessage.Type.ERROR);
                message.setInternalMessage(session.errDescription);
                message.setCode("11");
                message.setDescription("ascp closed management connection unexpectedly");
                message.setVersion(session.faspVersion);

                processMessage(message, sc);

            }
            else {
                LOGGER.error("Socket (" + sc.socket() + ") closed unexpectedly!", e);
            }
            try {
                sc.close();
            }
            catch (final IOException e2) {
                LOGGER.warn(e.getLocalizedMessage(), e2);
            }
            return;

        }
        if (len == 0) { return; }
        if (len == -1) {
            try {
                sc.close();
            }
            catch (final IOException e) {
                LOGGER.warn(e.getLocalizedMessage(), e);
            }
            return;
        }

        // From here the buffer is in read mode; every exit path must put it back into write mode
        // holding only the unconsumed bytes, otherwise the next read would overwrite or lose data.
        data.flip(); // flip for reading
        while (true) {
            message = new FaspMessage();
            message.setSocketChannel(sc);

            // A message spans several lines and ends when processLine reports end of message. If
            // input runs out mid-message, the whole message is re-parsed from its first line after
            // the next read.
            final int msgStartPosition = data.position();
            boolean eol;
            do {
                final byte[] nextLine = nextLine(data);
                if (nextLine == null) {
                    data.position(msgStartPosition);
                    final byte[] remaining = new byte[data.limit() - msgStartPosition];
                    data.get(remaining, 0, data.limit() - msgStartPosition);
                    // Compacts the buffer: the leftover bytes are moved to the front, and the
                    // position stays after them for the next read.
                    data.clear();
                    data.put(remaining);
                    return;
                }
                else {
                    eol = false;
                    try {
                        // Lines are decoded one at a time, so a multibyte character cannot be
                        // split across a boundary, because lines end at a byte '\n'.
                        eol = message.processLine(new String(nextLine, "UTF-8"));
                    }
                    catch (final UnsupportedEncodingException e) {
                        // if UTF-8 is not supported - the installation is
                        // definitely broken
                        LOGGER.warn(e.getLocalizedMessage(), e);
                        throw new Error("UTF-8 not supported. Installation broken ?");
                    }
                }
            } while (!eol);
            processMessage(message, sc);
        }
    }

    /**
     * Remove TranferEvents listener.
     * 
     * @param listener
     *            - listener to remove from listener list
     */
    public void removeListener(final TransferListener listener) {
        synchronized (transferListeners) {
            transferListeners.remove(listener);
        }
    }

    /**
     * Removes Transfer Event Listener from a particular started session. This is a convenience method to remove a
     * transfer event listener when it was attached using addSessionListener .
     * 
     * @param sessionId
     * @param listener
     * @throws SessionNotFoundException
     */
    public void removeSessionListener(final String sessionId, final TransferListener listener)
            throws SessionNotFoundException {
        final FileTransferSession s = sessionHash.get(sessionId);
        if (s == null) { throw new SessionNotFoundException("id not found"); }
        s.removeListener(listener);
    }

    /**
     * Enables or disables authorization. Authorization is automatically enabled when an authorizer call back is used
     * through setAuthorizer .
     * 
     * @param enabled
     *            - set to true if authorization should be enabled or set to false if should be disabled
     */
    public void setAuthorizationEnabled(final boolean enabled) {
        this.authorizationEnabled = enabled;
    }

    /**
     * Sets the global authorization callback object. This authorizer will be used for all sessions unless overridden
     * from the TransferOrder object.
     * 
     * @param authorizer
     */
    public void setAuthorizer(final SessionAuthorizer authorizer) {
        // Setting an authorizer always enables authorization; clearing it with null leaves
        // authorization enabled.
        this.authorizationEnabled = true;
        this.globalAuthorizer = authorizer;
    }

    /**
     * Enables the debug mode which allows you to see other messages that are not part of the fasp management protocol.
     * 
     * @param debugEnabled
     *            new debug mode
     */
    public void setFaspDebug(final boolean debugEnabled) {
        // These flags are static, so they affect every instance, and debug mode is passed to each
        // session launched afterwards.
        FaspManager.faspDebugEnabled = debugEnabled;
        LogUtils.setDebugMode(debugEnabled);
    }

    /**
     * Turns off fasp Manager logging.
     * 
     * @param turnLoggingOff
     */
    public void setFaspLoggingOff(final boolean turnLoggingOff) {
        FaspManager.faspLoggingOff = turnLoggingOff;
        LogUtils.turnLoggingOff(turnLoggingOff);

    }

    /**
     * Enables or disables a server socket on the client to listen for incoming fasp session connections from a server.
     * 
     * @param on
     * @throws InitializationException
     */
    public void listenForServerSessions(final boolean on) throws InitializationException {
        if (on) {
            // The file holds the port actually bound, not the requested one, so it must be written
            // after start(); deleting it on "off" does not close the socket.
            writePortFile(activeMgmtPort);
        }
        else {
            if (!new File(Environment.getPortFilePath()).delete()) {
                LOGGER.warn("Failed to delete prot file");
            }
        }
        this.isManagementPortPublic = on;
    }

    private void writePortFile(final int port) throws InitializationException {
        FileWriter fw = null;
        BufferedWriter bw = null;
        final File portFile = new File(Environment.getPortFilePath());

        if (!portFile.getParentFile().exists()) {
            if (!portFile.getParentFile().mkdirs()) {
                LOGGER.warn("Error creating port file path.");
                return;
            }
        }

        try {
            fw = new FileWriter(portFile);
            bw = new BufferedWriter(fw);
            bw.write(port + "");
        }
        catch (final IOException e) {
            throw new InitializationException("Error writing port file to " + Environment.getPortFilePath(), e);
        }
        finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            }
            catch (final IOException e) {
                LOGGER.warn("Error closing portfile buffered writer", e);
            }

        }
        // The file is removed only on normal JVM exit; a killed process leaves it behind.
        portFile.deleteOnExit();
    }

    /**
     * Set the target transfer rate and minimum transfer rate for a session.
     * 
     * @throws ControlException
     * @throws SessionNotFoundException
     */
    public void setRate(final String sessionId, final int targetRate, final int minRate, final Policy policy)
            throws SessionNotFoundException, ControlException {
        final FileTransferSession s = sessionHash.get(sessionId);
        if (s == null) { throw new SessionNotFoundException("id not found"); }
        s.setRate(targetRate, minRate, policy);
    }

    private int start() throws InitializationException {
        if (selectThread != null && selectThread.isAlive()) {
            LOGGER.warn("fasp Manager is running already");
            return activeMgmtPort;
        }

        // Without ascp no sessions can be launched, so start fails before opening any socket.
        if (Environment.getFasp2AscpPath() == null || Environment.getFasp2AscpPath().length() == 0) { throw new InitializationException(
                "ascp not found"); }

        LOGGER.debug("fasp Manager version " + getReleaseVersion() + " start");
        Environment.logSettings();

        final int requestedPort = Environment.getManagementPort();

        // A port of 0 or below lets the system pick a free port; the bound port is returned either
        // way and is what sessions are told to connect back to.
        if (requestedPort <= 0) {
            try {
                LOGGER.debug("Starting management server socket");
                selectThread = new SelectThread();
                activeMgmtPort = selectThread.startServer(new FmManagementSelectHandler());
            }
            catch (final IOException e) {
                throw new InitializationException("Error initializing management server socket on port "
                        + requestedPort, e);
            }
        }
        else {
            try {
                LOGGER.debug("Starting management server socket");
                selectThread = new SelectThread();
                activeMgmtPort = selectThread.startServer(requestedPort, new FmManagementSelectHandler());

            }
            catch (final IOException e) {
                throw new InitializationException("Error initializing management server socket on port "
                        + requestedPort, e);
            }
        }
        // The select thread starts only after the server socket is bound, so the port is valid
        // before any session is started.
        selectThread.start();

        // FM should be ready to go if we get here.
        return activeMgmtPort;
    }

    /**
     * Starts a transfer session with the default client-side session listener.
     * 
     * @param order
     *            - Transfer order
     * @return An id for identifying the session
     * @throws ValidationException
     * @throws LaunchException
     */
    public String startTransfer(final TransferOrder order) throws ValidationException, LaunchException {
        return startTransfer(order, null);
    }

    /**
     * Starts a transfer session with the supplied transfer listener. <br/>
     * 
     * The order is validated before the session is started. <br/>
     * 
     * The caller is kept up to date with the state of their transfer session by notifying listeners of
     * TransferEvents (i.e. whenever a file is complete or the state of the overall transfer changes). <br/>
     * 
     * @param order
     *            - Transfer order
     * @param listener
     *            - for receiving transfer events. If the listener causes interference with the operation of the fasp
     *            Manager, the consequences are undefined and probably bad. Must be thread safe.
     * @return An ID for future querying
     * @throws ValidationException
     * @throws LaunchException
     */
    public String startTransfer(final TransferOrder order, final TransferListener listener)
            throws ValidationException, LaunchException {
        LOGGER.debug("Transfer order submitted: cookie=" + order.getXferParams().cookie);

        order.validate();

        final FileTransferSession session = new FileTransferSession(order);
        session.addListener(fmSessionListener);
        if (listener != null) {
            session.addListener(listener);
        }
        // The session is registered before launch so that the connect-back from ascp, which may
        // arrive before start returns, finds it by id.
        sessionHash.put(session.id, session);

        final String cookie = order.getXferParams().cookie;
        if (cookie != null && cookie.length() > 0) {
            cookieToSessionHash.put(order.getXferParams().cookie, session);
        }
        // The management port is passed to ascp so that it can connect back to this manager's
        // socket.
        final String id;
        try {
            id = session.start(activeMgmtPort, faspDebugEnabled);
        }
        catch (final LaunchException e) {
            // A session that never launched is not left listed as active.
            sessionHash.remove(session.id);
            cookieToSessionHash.values().remove(session);
            throw e;
        }
        return id;
    }

    /**
     * Destroys the transfer session manager.
     */
    public synchronized static void destroy() {
        LOGGER.debug("Destroying fasp Manager singleton.");
        if (fm != null) {
            fm.stop();
            fm = null;
        }
    }

    private void stop() {
        if (isRunning()) {
            LOGGER.debug("Stopping the fasp Manager.");
            selectThread.terminate();
            // Sessions are cancelled after the select thread has terminated, so any final messages
            // from ascp are not processed.
            Iterator<String> it = sessionHash.keySet().iterator();

            while (it.hasNext()) {
                FileTransferSession session = sessionHash.get(it.next());
                if (!session.isFinished()) {
                    try {
                        session.cancel();
                    }
                    catch (final ControlException e) {
                        LOGGER.warn(e.getLocalizedMessage(), e);
                    }
                }
            }

            sessionHash.clear();

            // Channel-bound sessions are cleaned up separately, including server-initiated ones
            // that were never reachable through startTransfer.
            final Iterator<FileTransferSession> sessionIterator = socketChannelToSessionHash.values().iterator();

            while (sessionIterator.hasNext()) {
                final Session session = sessionIterator.next();
                session.cleanUp();
            }

            socketChannelToSessionHash.clear();
            cookieToSessionHash.clear();
            channelToBufferHash.clear();
        }
        else {
            LOGGER.warn("fasp Manager already stopped.");

        }
    }

    /**
     * Stop the specified session. Stops a transfer session (transfer of multiple files) after the current file
     * transfer, but before the next file is transferred.
     * 
     * @param sessionId
     * @throws SessionNotFoundException
     * @throws ControlException
     * @throws InvalidOperationException
     */
    public void stopTransfer(final String sessionId) throws SessionNotFoundException, ControlException,
            InvalidOperationException {
        final FileTransferSession s = sessionHash.get(sessionId);
        if (s == null) { throw new SessionNotFoundException("id not found"); }
        s.stop();
    }

    /**
     * Stop the specified idle session. Stops a transfer session when it reaches an idle state only if the session is
     * persistent so it would wait for new files
     * 
     * @param sessionId
     * @throws SessionNotFoundException
     * @throws ControlException
     * @throws InvalidOperationException
     */
    public void lockPersistentSession(final String sessionId) throws SessionNotFoundException, ControlException,
            InvalidOperationException {
        final FileTransferSession s = sessionHash.get(sessionId);
        if (s == null) { throw new SessionNotFoundException("id not found"); }
        s.stopWhenIdle();
    }
}
