/*
 * Checks the exact argument array that TransferOrder.buildCommand gives for four orders: an upload
 * with a password, a download with a key file, and a persistent HIGH-policy order. The last order
 * checks that many exclude patterns all reach the command. Each call passes management port 4000,
 * session id "ID" and the debug flag, which show up as -M4000, -uID and a leading -DD.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class JobOrderCommandTest {

	@After
	public void tearDown() {
		Environment.setFasp2ScpPath(null);
	}

	@Test
	public void buildsTheCommandForUploadDownloadAndPersistentOrders() {
		Environment.setFasp2ScpPath("/opt/ascp");
		LocalLocation local = new LocalLocation();
		local.addPath("/data/a.bin");
		RemoteLocation remote = new RemoteLocation("host", "joe", "pw");
		remote.addPath("/in");
		XferParams params = new XferParams();
		// With default parameters the options are gathered into one -o argument, the target rate
		// is -l10000 and the minimum rate is -m0. The local source comes before the user@host:path
		// destination.
		assertEquals(Arrays.asList("/opt/ascp", "-M4000", "-uID", "-q", "-oRetryTimeout=0,Overwrite=diff,PreCalculateJobSize=no",
				"-l10000", "-m0", "-T", "-Q", "-P22", "-O33001", "-k2", "/data/a.bin", "joe@host:/in"),
				Arrays.asList(new TransferOrder(local, remote, params).buildCommand(4000, "ID", false)));

		RemoteLocation keyed = new RemoteLocation("host", "joe", "/keys/id", "");
		keyed.addPath("/out/b.bin");
		XferParams down = new XferParams();
		down.policy = Policy.FIXED;
		down.createPath = true;
		down.generateManifest = Manifest.TEXT;
		down.manifestDirectory = "/m";
		// The key file is passed with -i and the download source comes first, with the local path
		// last. createPath adds -d, the manifest settings are added to the -o options, and the
		// FIXED order has no -m0 and no -Q.
		assertEquals(Arrays.asList("/opt/ascp", "-DD", "-M4000", "-uID", "-q",
				"-oRetryTimeout=0,FileManifest=text,FileManifestPath=/m,Overwrite=diff,PreCalculateJobSize=no", "-l10000", "-T",
				"-P22", "-O33001", "-d", "-k2", "-i", "/keys/id", "joe@host:/out/b.bin", "/data/a.bin"),
				Arrays.asList(new TransferOrder(keyed, local, down).buildCommand(4000, "ID", true)));

		XferParams persist = new XferParams();
		persist.persist = true;
		persist.policy = Policy.HIGH;
		// The persistent order adds Mode=send and Keepalive=yes to the options, and its command
		// holds -U1. Its destination is only user@host, with no path.
		assertEquals(Arrays.asList("/opt/ascp", "-M4000", "-uID", "-q",
				"-oRetryTimeout=0,Overwrite=diff,PreCalculateJobSize=no,Mode=send,Keepalive=yes", "-l10000", "-m0", "-T", "-Q",
				"-U1", "-P22", "-O33001", "-k2", "joe@host"),
				Arrays.asList(new TransferOrder(new LocalLocation(), new RemoteLocation("host", "joe", "pw"), persist)
						.buildCommand(4000, "ID", false)));

		XferParams excludes = new XferParams();
		excludes.excludePatterns = Collections.nCopies(60, "*.tmp");
		String[] cmd = new TransferOrder(local, remote, excludes).buildCommand(4000, "ID", false);
		// Each of the 60 patterns becomes its own -E argument, so none is merged or dropped.
		assertEquals(60, Collections.frequency(Arrays.asList(cmd), "-E*.tmp"));
	}
}
