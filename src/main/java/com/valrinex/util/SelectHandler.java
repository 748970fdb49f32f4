package com.valrinex.util;

import java.nio.channels.SocketChannel;

/**
 * Receives the events of the connections that a {@link SelectThread} serves. All methods are
 * called on the select thread.
 */
public interface SelectHandler {

    /**
     * Called once a connection has been accepted.
     * 
     * @param channel
     *            the new, non-blocking channel
     * @return the handler for the events of this channel
     */
    SelectHandler selectAccepted(SocketChannel channel);

    /**
     * Called once the channel has been closed.
     * 
     * @param channel
     *            the closed channel
     */
    void selectClosed(SocketChannel channel);

    /**
     * Called whenever the channel has data to read, or has reached end of stream.
     * 
     * @param channel
     *            the readable channel
     */
    void selectRead(SocketChannel channel);
}
