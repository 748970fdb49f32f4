package com.valrinex.faspmanager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Test helper: a running manager that drives stubs/ascp, and files to transfer.
 */
abstract class AscpTestSupport {

	static final String STUB = new File("stubs/ascp").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	FaspManager fm;

	@Before
	public void startManager() throws Exception {
		Environment.setFasp2ScpPath(STUB);
		fm = FaspManager.getSingleton();
	}

	@After
	public void stopManager() {
		FaspManager.destroy();
		Environment.setFasp2ScpPath(null);
	}

	File randomFile(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File f = new File(tmp.getRoot(), name);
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
