/*
 * Checks assorted helpers: logger levels under the LogUtils debug and off switches, OS detection
 * and free ephemeral ports. It also covers scramble and unscramble, JRE version parsing with its
 * cached value, the class-path helper on current runtimes, and AsResult message counts. Several
 * assertions hold only on a Linux machine with a case-sensitive file system.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class MiscUtilsTest {

	@Test
	public void logLevelsFollowDebugAndOff() {
		LogUtils.getLogger(MiscUtilsTest.class);
		// The same logger is read through SLF4J and cast to the Logback type to inspect its level.
		Logger logger = (Logger) LoggerFactory.getLogger(MiscUtilsTest.class);
		try {
			assertEquals(Level.WARN, logger.getLevel());
			LogUtils.turnLoggingOff(true);
			assertEquals(Level.OFF, logger.getLevel());
			// Debug mode wins over the off switch, giving DEBUG while logging is still off.
			LogUtils.setDebugMode(true);
			assertEquals(Level.DEBUG, logger.getLevel());
		}
		finally {
			// Both switches are reset in finally, so the logger is back at WARN even when an
			// assertion failed.
			LogUtils.setDebugMode(false);
			LogUtils.turnLoggingOff(false);
		}
		assertEquals(Level.WARN, logger.getLevel());
	}

	@Test
	public void osFreePortAndScrambleRoundTrip() throws Exception {
		assertEquals(MiscUtils.Os.LINUX, MiscUtils.getOs());
		assertTrue(MiscUtils.isPosix());
		assertFalse(MiscUtils.isWindows());
		assertEquals(MiscUtils.Os.WINDOWS, MiscUtils.Os.fromString("Windows 10"));
		assertEquals(MiscUtils.Os.MAC, MiscUtils.Os.fromString("Mac OS X"));

		int port = MiscUtils.getRandomPort();
		assertTrue(port >= Constants.PORT_EPHEMERAL_MIN && port <= Constants.PORT_EPHEMERAL_MAX);
		try (ServerSocket free = new ServerSocket()) {
			free.bind(new InetSocketAddress("127.0.0.1", port));
		}

		String scrambled = MiscUtils.scramble("pässwörd", "user");
		assertNotEquals("pässwörd", scrambled);
		// Unscrambling with the same user gives back the text, non-ASCII letters included.
		assertEquals("pässwörd", MiscUtils.unscramble(scrambled, "user"));
		assertEquals("secret", MiscUtils.unscramble(MiscUtils.scramble("secret", ""), ""));
	}

	@Test
	public void jreVersionIsTheMajorVersion() throws Exception {
		assertEquals(Runtime.version().feature(), EnvUtils.jreVersion());
		assertTrue(EnvUtils.IS_CASE_SENSITIVE_FILE_SYSTEM);
		assertFalse(EnvUtils.isCaseSensitiveFileSystem(MiscUtils.Os.MAC));

		// jreVersion caches its result in a static int; writing -1 through reflection makes the
		// next call parse the property again.
		Field cached = EnvUtils.class.getDeclaredField("jreVersion");
		cached.setAccessible(true);
		String version = System.getProperty("java.runtime.version");
		try {
			System.setProperty("java.runtime.version", "1.6.0_20-b02");
			cached.setInt(null, -1);
			// An old-style version string, 1.6.0_20-b02, yields 6, the number after the leading 1.
			assertEquals(6, EnvUtils.jreVersion());
		}
		finally {
			System.setProperty("java.runtime.version", version);
			// Restores the property and clears the cache, so later calls read this runtime's
			// version again.
			cached.setInt(null, -1);
		}
	}

	@Test(expected = IllegalStateException.class)
	public void classpathHackerReportsThatThisRuntimeRefusesIt() {
		// the system class loader of Java 9 and later is no URLClassLoader
		ClasspathHacker.addFile("extra.jar");
	}

	@Test
	public void resultsCountErrorsAndWarnings() {
		AsResult result = new AsResult();
		assertEquals(0, result.size());
		result.addError("disk full");
		result.addWarning("file changed");
		// Errors and warnings share one count: one of each gives 2, and both texts appear in
		// getMessagesText.
		assertEquals(2, result.size());
		assertTrue(result.getMessagesText().contains("disk full"));
		assertTrue(result.getMessagesText().contains("file changed"));
	}
}
