/*
 * Checks that the manager's readKey parses management messages that arrive in pieces. A loopback
 * socket pair takes the place of an ascp connection: text is written on one end, and readKey is
 * called directly on the other end. A session exists only once its INIT message is complete, and a
 * SESSION message cut inside its rate value is read as the whole number. The state is CONNECTING
 * after INIT and STARTING after SESSION.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

public class ManagementBufferTest extends AscpTestSupport {

	@Test
	public void messagesSplitAcrossReadsAreParsedWhole() throws Exception {
		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		SocketChannel ascp = SocketChannel.open(server.getLocalAddress());
		SocketChannel channel = server.accept();
		server.close();
		// Non-blocking, like the channels that SelectThread accepts and hands on, so readKey
		// cannot wait for bytes that are not there.
		channel.configureBlocking(false);

		feed(ascp, channel, "FASPMGR 2\nType: INIT\nOperation: Tra");
		try {
			fm.getSessionStatsByCookie("c-1");
			fail("a session from half a message");
		}
		catch (SessionNotFoundException expected) {
		}
		// This piece completes the INIT message, whose "Remote: yes" makes isRemote true, and
		// begins a SESSION message that stops at "Rate: 5".
		feed(ascp, channel, "nsfer\nCookie: c-1\nRemote: yes\n\nFASPMGR 2\nType: SESSION\nRate: 5");
		SessionStats stats = fm.getSessionStatsByCookie("c-1");
		assertTrue(stats.isRemote());
		assertEquals(SessionState.CONNECTING, stats.getState());
		feed(ascp, channel, "00\nMinRate: 7\n\n");
		stats = fm.getSessionStatsByCookie("c-1");
		assertEquals(SessionState.STARTING, stats.getState());
		// "5" from the earlier read and "00" from this one give a target rate of 500.
		assertEquals(500, stats.getTargetRateKbps());
		assertEquals(7, stats.getMinRateKbps());
		ascp.close();
	}

	/**
	 * The 100 ms sleep lets the written bytes reach the other end before readKey is called on the
	 * test thread.
	 */
	private void feed(SocketChannel ascp, SocketChannel channel, String text) throws Exception {
		ascp.write(ByteBuffer.wrap(text.getBytes("UTF-8")));
		Thread.sleep(100);
		fm.readKey(channel);
	}
}
