/*
 * Tests how the FaspManager singleton starts and stops, and how Environment finds ascp. Starting
 * the singleton opens the management port, and destroy closes it again. A start that fails because
 * the port is taken leaves nothing behind, so a later call can start the manager. tearDown
 * destroys the manager and resets the port setting, so no test sees the state of another.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import solrafen.frameworks.util.MiscUtils;

public class FaspManagerStartTest {

	@After
	public void tearDown() {
		FaspManager.destroy();
		Environment.setManagementPort(0);
	}

	@Test
	public void getSingletonOpensTheManagementSocketAndDestroyClosesIt() throws Exception {
		Environment.setFasp2ScpPath(new File("stubs/ascp").getAbsolutePath());
		int port = MiscUtils.getRandomPort();
		Environment.setManagementPort(port);
		FaspManager fm = FaspManager.getSingleton();
		assertTrue(fm.isRunning());
		// A connect succeeds only while the management socket is listening. After destroy the same
		// connect must throw IOException.
		new Socket("127.0.0.1", port).close();

		FaspManager.destroy();
		assertFalse(fm.isRunning());
		try {
			new Socket("127.0.0.1", port).close();
			fail("the management socket is still open");
		}
		catch (IOException expected) {
		}
	}

	@Test
	public void getSingletonStartsAManagerOnceAFailedStartsCauseIsGone() throws Exception {
		Environment.setFasp2ScpPath(new File("stubs/ascp").getAbsolutePath());
		// Another socket holds the port, so getSingleton throws InitializationException. Once that
		// socket is closed, the next call returns a running manager.
		ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Environment.setManagementPort(taken.getLocalPort());
		try {
			FaspManager.getSingleton();
			fail("started on a port that is taken");
		}
		catch (InitializationException expected) {
		}
		taken.close();
		assertTrue(FaspManager.getSingleton().isRunning());
	}

	@Test
	public void ascpIsFoundBesideTheWorkingFolderAndNotFromTheRoot() throws Exception {
		Environment.setFasp2ScpPath(null);
		// The cached path is cleared through reflection, which makes getFasp2AscpPath search
		// again. With user.dir set to the root it finds nothing.
		Field discovered = Environment.class.getDeclaredField("fasp2AscpPathDiscovered");
		discovered.setAccessible(true);
		discovered.set(null, null);
		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", "/");
		try {
			assertNull(Environment.getFasp2AscpPath());
		}
		finally {
			// user.dir is a JVM-wide property, so it is restored in finally before the second
			// lookup, which resolves to the canonical path of stubs/ascp.
			System.setProperty("user.dir", dir);
		}
		assertEquals(new File("stubs/ascp").getCanonicalPath(), Environment.getFasp2AscpPath());
	}
}
