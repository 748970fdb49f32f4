package com.valrinex.util;

import solrafen.frameworks.util.LogUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A server on the loopback interface that accepts connections and hands their events to a
 * {@link SelectHandler}, on a thread of its own.
 */
public class SelectThread extends Thread {

    private static final Logger LOGGER = LogUtils.getLogger(SelectThread.class);

    /**
     * The handler of each accepted channel, as its accept handler returned it.
     */
    private final Map<SocketChannel, SelectHandler> channels = new HashMap<SocketChannel, SelectHandler>();
    /**
     * The accept handler; only it receives selectAccepted calls.
     */
    private SelectHandler handler;
    /**
     * Volatile, so a false value written by terminate on another thread is seen by the loop.
     */
    private volatile boolean running = true;
    private Selector selector;
    private ServerSocketChannel server;

    public SelectThread() {
        super("com.valrinex.util.SelectThread");
    }

    /**
     * Opens the server socket on a free port.
     * 
     * @return the bound port
     */
    public int startServer(final SelectHandler acceptHandler) throws IOException {
        // Port 0 lets the system pick a free port; the return value tells which one.
        return startServer(0, acceptHandler);
    }

    /**
     * Opens the server socket on the given port. The loop runs once the thread is started.
     * 
     * @return the bound port
     */
    public int startServer(final int port, final SelectHandler acceptHandler) throws IOException {
        handler = acceptHandler;
        selector = Selector.open();
        server = ServerSocketChannel.open();
        try {
            // Bound to the loopback address only, so only local processes can connect.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            server.configureBlocking(false);
            server.register(selector, SelectionKey.OP_ACCEPT);
        }
        catch (final IOException e) {
            // Closes the selector and server socket opened above, so a failed bind or register
            // leaves nothing open.
            closeAll();
            throw e;
        }
        // The actual port, which differs from the argument when that was 0.
        return server.socket().getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (running) {
                // Blocks until a key is ready or terminate calls wakeup.
                selector.select();
                final Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    final SelectionKey key = it.next();
                    // Selected keys must be removed by hand, or the same key would be handled
                    // again on the next round.
                    it.remove();
                    // A key can be cancelled by a channel closed earlier in the same round.
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isAcceptable()) {
                        accept();
                    }
                    else if (key.isReadable()) {
                        final SocketChannel channel = (SocketChannel) key.channel();
                        // accept stores the handler before registering the channel, so every
                        // readable channel has one.
                        channels.get(channel).selectRead(channel);
                    }
                }
                // Run after each round, so channels closed during selectRead are reported on the
                // select thread.
                reportClosed();
            }
        }
        catch (final IOException e) {
            LOGGER.error("Select loop failed: " + e.getLocalizedMessage(), e);
        }
        finally {
            // Runs however the loop ends, so the sockets and the selector are always closed.
            closeAll();
        }
    }

    private void accept() throws IOException {
        final SocketChannel channel = server.accept();
        // A non-blocking accept returns null when no connection is pending.
        if (channel == null) {
            return;
        }
        // A channel must be non-blocking before it is registered with a selector.
        channel.configureBlocking(false);
        // The handler is stored before the channel is registered for reads.
        channels.put(channel, handler.selectAccepted(channel));
        channel.register(selector, SelectionKey.OP_READ);
    }

    /**
     * Tells the handlers of the channels closed since the last round.
     */
    private void reportClosed() {
        // Iterates over a copy because entries are removed during the walk.
        for (final SocketChannel channel : new ArrayList<SocketChannel>(channels.keySet())) {
            if (!channel.isOpen()) {
                channels.remove(channel).selectClosed(channel);
            }
        }
    }

    private void closeAll() {
        // A failure to close one item is logged and the rest are still closed; nulls are skipped
        // for a server that was never opened.
        final ArrayList<Closeable> all = new ArrayList<Closeable>(channels.keySet());
        all.add(server);
        all.add(selector);
        for (final Closeable c : all) {
            try {
                if (c != null) {
                    c.close();
                }
            }
            catch (final IOException e) {
                LOGGER.warn(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Ends the loop and closes the server socket, the selector and the accepted channels. Called
     * from another thread, it returns once the loop has ended.
     */
    public void terminate() {
        running = false;
        // No loop runs to close anything, so it is done here.
        if (!isAlive()) {
            closeAll();
            return;
        }
        // Wakes the blocked select so the loop sees that running is false.
        selector.wakeup();
        // Joining from the select thread itself would wait forever.
        if (Thread.currentThread() != this) {
            try {
                join();
            }
            catch (final InterruptedException e) {
                // Restores the interrupt flag that join cleared.
                Thread.currentThread().interrupt();
            }
        }
    }
}
