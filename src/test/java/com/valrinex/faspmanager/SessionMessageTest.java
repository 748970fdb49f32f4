/*
 * Feeds hand-built management messages straight to one FileTransferSession, with no process
 * launched, and checks how its stats change. The receive method writes the version's mgmtId line
 * and then each field line to a FaspMessage before handing it to processMgmtMessage. The tests
 * cover byte and loss totals under Version.FASP1 and rate and policy handling under Version.FASP2.
 * They also cover the CANCELING-to-CANCELED path and loading fields from session XML.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class SessionMessageTest {

	/**
	 * JUnit makes a new test instance per method, so each test starts with a fresh session.
	 */
	private final FileTransferSession session = new FileTransferSession(
			new TransferOrder(new LocalLocation(), new RemoteLocation("h", "u", "p"), new XferParams()));

	private void receive(Version version, String... lines) throws Exception {
		FaspMessage msg = new FaspMessage();
		// Each message begins with the version's mgmtId line, followed by one field per line, each
		// ended by a newline.
		msg.processLine(version.mgmtId + "\n");
		for (String line : lines) {
			msg.processLine(line + "\n");
		}
		session.processMgmtMessage(msg);
	}

	@Test
	public void fasp1CountsArePerFileAndFileErrorCarriesThemIntoTheTotals() throws Exception {
		receive(Version.FASP1, "Type: SESSION", "Encryption: No");
		// File a started at byte 300 and has 800 written, so 500 bytes were transferred; the third
		// BlockInfo value, 10, is counted as 10 lost blocks of 1428 bytes each.
		receive(Version.FASP1, "Type: STATS", "File: a", "StartByte: 300", "Written: 800", "BlockInfo: 1/2/10");
		SessionStats stats = session.getStats();
		assertEquals(800, stats.getTotalWrittenBytes());
		assertEquals(500, stats.getTotalTransferredBytes());
		assertEquals(10 * 1428, stats.getTotalLostBytes());

		// The FILEERROR for a moves its counts into the totals, so file b's STATS adds on:
		// 800+200=1000 written, 500+200=700 transferred, 10+1=11 lost blocks.
		receive(Version.FASP1, "Type: FILEERROR", "Code: 3", "File: a", "StartByte: 300", "Written: 800", "BlockInfo: 1/2/10");
		receive(Version.FASP1, "Type: STATS", "File: b", "StartByte: 0", "Written: 200", "BlockInfo: 1/2/1");
		stats = session.getStats();
		assertEquals(1000, stats.getTotalWrittenBytes());
		assertEquals(700, stats.getTotalTransferredBytes());
		assertEquals(11 * 1428, stats.getTotalLostBytes());
		assertEquals(SessionState.TRANSFERRING, stats.getState());
		assertEquals(1, stats.getFilesFailed());
	}

	@Test
	public void fasp2IgnoresPercentRatesAndHighPriorityForcesTheHighPolicy() throws Exception {
		receive(Version.FASP2, "Type: SESSION", "Rate: 300", "MinRate: 20", "Adaptive: Trickle");
		// Rates given as percentages are ignored, so the kbps values from the SESSION message
		// stay.
		receive(Version.FASP2, "Type: NOTIFICATION", "Rate: 50%", "MinRate: 10%");
		SessionStats stats = session.getStats();
		assertEquals(300, stats.getTargetRateKbps());
		assertEquals(20, stats.getMinRateKbps());
		// Adaptive: Trickle maps to Policy.LOW.
		assertEquals(Policy.LOW, stats.getPolicy());

		// A HIGH priority overrides the Trickle mode and gives Policy.HIGH.
		receive(Version.FASP2, "Type: STATS", "Adaptive: Trickle", "Priority: " + Priority.HIGH.mgmtValue);
		assertEquals(Policy.HIGH, session.getStats().getPolicy());
		assertEquals(SessionState.TRANSFERRING, session.getStats().getState());
	}

	@Test
	public void aCanceledFasp1SessionStaysCancelingUntilItsErrorAndThenTakesNoRate() throws Exception {
		// Canceled before any message, so the SESSION message leaves the state at CANCELING and
		// only the ERROR message turns it into CANCELED.
		session.cancel();
		receive(Version.FASP1, "Type: SESSION");
		assertEquals(SessionState.CANCELING, session.getStats().getState());
		receive(Version.FASP1, "Type: ERROR", "Code: 15", "Description: cancelled");
		assertEquals(SessionState.CANCELED, session.getStats().getState());
		// A canceled session refuses a rate change, so setRate returns false.
		assertFalse(session.setRate(100, 0, Policy.FAIR));
	}

	@Test
	public void sessionXmlSetsInheritedAndNumericFields() throws Exception {
		String xml = "<FileTransferSession><cookie>c1</cookie><targetRateKbps>300</targetRateKbps>"
				+ "<completedFileCount>2</completedFileCount></FileTransferSession>";
		// SessionXMLParser is an inner class, so it is created through the session; the cookie is
		// an inherited field and the counts are parsed from element text.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()),
				session.new SessionXMLParser(session));
		SessionStats stats = session.getStats();
		assertEquals("c1", stats.getCookie());
		assertEquals(300, stats.getTargetRateKbps());
		assertEquals(2, stats.getFilesComplete());
	}
}
