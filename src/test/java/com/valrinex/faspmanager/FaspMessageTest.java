/*
 * Checks that a FaspMessage written for each protocol Version reads back the same. For each
 * version it writes a RATE message with a rate and a source that contains a space over a loopback
 * socket pair. It then feeds the lines from the other end to processLine until that returns true,
 * and compares version, type, rate and source. Version.fromString is then checked on an unknown
 * header and on a header with its newline.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

public class FaspMessageTest {

	@Test
	public void versionReadsBackWhatFaspMessageWrites() throws Exception {
		for (Version version : Version.values()) {
			ServerSocketChannel server = ServerSocketChannel.open();
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			try (SocketChannel out = SocketChannel.open(server.getLocalAddress());
					Socket in = server.accept().socket()) {
				FaspMessage sent = new FaspMessage();
				sent.setType(FaspMessage.Type.RATE);
				sent.setRate(300);
				sent.setSource("/tmp/a file");
				sent.write(out, ByteBuffer.allocate(8192), version);

				BufferedReader reader = new BufferedReader(new InputStreamReader(in.getInputStream(), "UTF-8"));
				FaspMessage read = new FaspMessage();
				String line;
				do {
					// readLine strips the newline, so it is added back before the line goes to
					// processLine. The rate comes back as the string "300".
					line = reader.readLine() + "\n";
				} while (!read.processLine(line));
				assertEquals(version, read.getVersion());
				assertEquals(FaspMessage.Type.RATE, read.getType());
				assertEquals("300", read.getRate());
				assertEquals("/tmp/a file", read.getSource());
			}
			server.close();
		}
		// An unknown header gives null. Because fromString trims the line, a header followed by a
		// newline still maps to its version.
		assertNull(Version.fromString("FASPMGR 3\n"));
		assertFalse(Version.FASP1.mgmtId.equals(Version.FASP2.mgmtId));
		assertTrue(Version.fromString(Version.FASP2.mgmtId + "\n") == Version.FASP2);
	}
}
