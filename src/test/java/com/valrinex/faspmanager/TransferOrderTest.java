/*
 * Checks the orders that startTransfer refuses with ValidationException before any process runs,
 * and that a failed launch leaves no session behind under its id or its cookie. It also checks
 * that a TransferOrder keeps its paths, server and cookie through Java serialization. Last,
 * clearing a remote location's paths leaves only user@host in its text form.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TransferOrderTest extends AscpTestSupport {

	@Test
	public void startTransferRefusesInvalidOrdersAndLaunchesNothing() throws Exception {
		// The script only creates this marker, so its existence afterwards would show a process
		// was started.
		File launched = new File(tmp.getRoot(), "launched");
		useAscpScript("touch " + launched + "\n");

		// The orders below pair encryption with a download and decryption with an upload, use
		// persist with a destination that lists no path, and lack a source or destination path.
		// Others set a rate below zero, a minimum above the target, or a UDP port above 65535.
		XferParams encryptDownload = new XferParams();
		encryptDownload.contentProtection = ContentProtection.ENCRYPT;
		XferParams decryptUpload = new XferParams();
		decryptUpload.contentProtection = ContentProtection.DECRYPT;
		XferParams persistent = new XferParams();
		persistent.persist = true;
		XferParams negativeRate = new XferParams();
		negativeRate.targetRateKbps = -1;
		XferParams minAboveTarget = new XferParams();
		minAboveTarget.minimumRateKbps = 20000;
		XferParams badPort = new XferParams();
		badPort.udpPort = 70000;
		List<TransferOrder> invalid = Arrays.asList(
				new TransferOrder(remote("/r"), local("/l"), encryptDownload),
				new TransferOrder(local("/l"), remote("/r"), decryptUpload),
				new TransferOrder(local("/l"), remote(), persistent),
				new TransferOrder(local(), remote("/r"), new XferParams()),
				new TransferOrder(local("/l"), remote(), new XferParams()),
				new TransferOrder(local("/l"), remote("/r"), negativeRate),
				new TransferOrder(local("/l"), remote("/r"), minAboveTarget),
				new TransferOrder(local("/l"), remote("/r"), badPort));
		List<String> reasons = new ArrayList<String>();
		for (TransferOrder order : invalid) {
			try {
				fm.startTransfer(order);
				fail("accepted " + order.getXferParams());
			}
			catch (ValidationException expected) {
				reasons.add(expected.getMessage());
			}
		}
		// The message shows the default target rate of 10000 kbps, which the 20000 minimum
		// exceeds.
		assertTrue(reasons.toString(), reasons.contains("minimumRate (20000) must be less than targetRate (10000)."));
		// Gives any process started in the background time to create the marker before checking.
		Thread.sleep(500);
		assertTrue(fm.getSessionIDList().isEmpty());
		assertFalse(launched.exists());
	}

	@Test
	public void aSessionThatFailsToLaunchIsNotKept() throws Exception {
		// Points the launcher at a file that does not exist, so starting the process fails.
		Environment.setFasp2ScpPath(new File(tmp.getRoot(), "missing-ascp").getPath());
		XferParams params = new XferParams();
		params.cookie = "launch";
		// After the launch fails the session must be gone under both its id and its cookie,
		// launch.
		assertRefused(LaunchException.class, () -> fm.startTransfer(new TransferOrder(local("/l"), remote("/r"), params)));
		assertTrue(fm.getSessionIDList().isEmpty());
		assertRefused(SessionNotFoundException.class, () -> fm.getSessionStatsByCookie("launch"));
	}

	@Test
	public void anOrderSurvivesSerialization() throws Exception {
		XferParams params = new XferParams();
		params.cookie = "c";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new TransferOrder(local("/l/a"), remote("/r"), params));
		}
		// The assertions below check the object read back from the written bytes, not the instance
		// that was written.
		TransferOrder copy = (TransferOrder) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(Arrays.asList("/l/a"), copy.getSource().getPaths());
		assertEquals(Arrays.asList("/r"), copy.getDestination().getPaths());
		// The server is the remote location, written as user@host followed by a colon and its
		// path.
		assertEquals("tester@localhost:/r", copy.getServer().toString());
		assertEquals("c", copy.getXferParams().cookie);
	}

	@Test
	public void clearPathsEmptiesGetPaths() {
		RemoteLocation r = remote("/a", "/b");
		r.clearPaths();
		assertTrue(r.getPaths().isEmpty());
		// With no paths left the text form has no colon or path part.
		assertEquals("tester@localhost", r.toString());
	}
}
