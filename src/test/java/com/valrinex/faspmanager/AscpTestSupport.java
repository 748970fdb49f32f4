package com.valrinex.faspmanager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Test helper: a running manager that drives stubs/ascp, and files to transfer.
 */
abstract class AscpTestSupport {

	/**
	 * Resolved against the working folder, so tests must run from the project root.
	 */
	static final String STUB = new File("stubs/ascp").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	FaspManager fm;

	@Before
	public void startManager() throws Exception {
		// Set before getSingleton, so the manager launches this program.
		Environment.setFasp2ScpPath(STUB);
		fm = FaspManager.getSingleton();
	}

	@After
	public void stopManager() {
		// Resetting the path afterwards keeps a script set by one test out of the next.
		FaspManager.destroy();
		Environment.setFasp2ScpPath(null);
	}

	/**
	 * A bash line that connects descriptor 3 to the manager's port given with -M and puts the -u
	 * value in $id, as ascp does.
	 */
	static final String CONNECT_BACK = "for a; do case $a in -M*) port=${port:-${a#-M}};; -u*) id=${a#-u};; esac; done\n"
			+ "exec 3<>/dev/tcp/127.0.0.1/$port\n";

	/** Makes the manager launch a bash script with the given body in place of ascp. */
	void useAscpScript(String body) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("#!/bin/bash\n" + body).getBytes());
		// Without the executable bit the manager cannot launch the script.
		f.setExecutable(true);
		Environment.setFasp2ScpPath(f.getPath());
	}

	interface Call {
		void run() throws Exception;
	}

	static void assertRefused(Class<? extends Exception> expected, Call... calls) throws Exception {
		for (Call call : calls) {
			try {
				call.run();
				// fail throws an AssertionError, which the Exception catch below does not swallow.
				fail("not refused with " + expected.getSimpleName());
			}
			catch (Exception e) {
				if (!expected.isInstance(e)) {
					throw e;
				}
			}
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 30 seconds, polling every 20 ms.
		long until = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			Thread.sleep(20);
		}
	}

	File randomFile(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeded with the size, so the same size always gives the same bytes.
		new Random(size).nextBytes(data);
		File f = new File(tmp.getRoot(), name);
		// Creates the folders for names such as "sub/a.bin".
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static RemoteLocation remote(String... paths) {
		RemoteLocation r = new RemoteLocation("localhost", "tester", "secret");
		for (String p : paths) {
			r.addPath(p);
		}
		return r;
	}

	static LocalLocation local(String... paths) {
		LocalLocation l = new LocalLocation();
		for (String p : paths) {
			l.addPath(p);
		}
		return l;
	}
}
