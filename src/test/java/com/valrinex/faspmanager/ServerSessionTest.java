/*
 * Runs uploads through the manager with listening for server sessions turned on, and checks what
 * it reports about the session the receiving side raises. ServerRecorder keeps only events whose
 * stats say the other side started the session, while a plain Recorder follows the client. The
 * tests cover the port file written while listening and the authorizer's effect on whether the
 * file arrives. They also cover the password and authorization replies a session sends to a
 * scripted process. An @After step turns listening off again whenever the management port was left
 * public.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import solrafen.frameworks.util.MiscUtils;

public class ServerSessionTest extends AscpTestSupport {

	/** Records the events of the sessions that ascp reported as the server's. */
	static class ServerRecorder extends Recorder {
		@Override
		public synchronized void fileSessionEvent(TransferEvent event, SessionStats stats, FileInfo file) {
			// A listener added with addListener may see the client's own upload as well; only
			// sessions flagged as started by the other side are recorded.
			if (stats.isOtherInitiated()) {
				super.fileSessionEvent(event, stats, file);
			}
		}
	}

	@After
	public void stopListening() throws Exception {
		// Skipped when the port is not public, as in a test that never listened.
		if (fm.isManagementPortPublic()) {
			fm.listenForServerSessions(false);
		}
	}

	/**
	 * Destination folder of the latest upload, replaced on each call so a test can check which
	 * files reached the last one.
	 */
	private File dest;

	/**
	 * Uploads one local file into a fresh temporary folder at the given target rate, reporting to
	 * rec, and returns the new session id.
	 */
	private String upload(Recorder rec, int rateKbps, File file) throws Exception {
		XferParams params = new XferParams();
		params.targetRateKbps = rateKbps;
		dest = tmp.newFolder();
		return fm.startTransfer(new TransferOrder(local(file.getPath()), remote(dest.getPath()), params), rec);
	}

	@Test
	public void aListeningManagerSeesTheServerSession() throws Exception {
		// The random port is set only around getSingleton and reset to 0 in finally, even if
		// building fails, so only this manager is built with it.
		int port = MiscUtils.getRandomPort();
		FaspManager.destroy();
		Environment.setManagementPort(port);
		try {
			fm = FaspManager.getSingleton();
		}
		finally {
			Environment.setManagementPort(0);
		}
		fm.listenForServerSessions(true);
		File portFile = new File(Environment.getPortFilePath());
		// Listening writes the port number, as text, to a port file in the folder checked here.
		assertEquals(new File("var/run/solrafen").getCanonicalFile(), portFile.getParentFile());
		assertEquals(String.valueOf(port), Files.readString(portFile.toPath()).trim());

		ServerRecorder server = new ServerRecorder();
		fm.addListener(server);
		Recorder client = new Recorder();
		// At a 400 kbps target the 20000-byte file (160000 bits) needs at least about 0.4 s, so
		// the server session can be listed beside it.
		String id = upload(client, 400, randomFile("a.bin", 20000));
		// Waits until the manager lists two sessions: the client upload and the one the receiving
		// side reports.
		waitFor(() -> fm.getSessionIDList().size() >= 2);
		List<String> ids = fm.getSessionIDList();
		assertEquals(2, ids.size());
		// Removing the client id leaves only the server session's id; the argument is a String, so
		// remove(Object) is the overload used.
		ids.remove(id);
		SessionStats other = fm.getSessionStats(ids.get(0));
		assertTrue(other.isRemote());
		assertTrue(other.isOtherInitiated());
		assertFalse(fm.getSessionStats(id).isOtherInitiated());
		// the server session has no cookie, so it is not listed under an empty one
		assertRefused(SessionNotFoundException.class, () -> fm.getSessionStatsByCookie(""));

		SessionStats end = server.awaitEnd();
		assertEquals(SessionState.FINISHED, client.awaitEnd().getState());
		assertEquals(SessionState.FINISHED, end.getState());
		// The receiving side of an upload reports itself as a download.
		assertEquals("Download", end.getDirection());
		assertTrue(server.events.toString(), server.saw("FILE_STOP a.bin"));
		assertEquals("SESSION_STOP", server.events.get(server.events.size() - 1));

		fm.listenForServerSessions(false);
		assertFalse(portFile.exists());
	}

	@Test
	public void theAuthorizerDecidesWhetherTheTransferRuns() throws Exception {
		fm.listenForServerSessions(true);
		final List<SessionStats> asked = new ArrayList<SessionStats>();
		// The authorizer gets the stats of the session to decide on; the list records each call so
		// the test can check it was asked once, for a remote session.
		fm.setAuthorizer(stats -> {
			asked.add(stats);
			return true;
		});
		ServerRecorder server = new ServerRecorder();
		fm.addListener(server);
		Recorder client = new Recorder();
		upload(client, 10000, randomFile("a.bin", 100));
		// With the authorizer answering true, both sides end FAILED and a.bin never lands in dest.
		assertEquals(SessionState.FAILED, client.awaitEnd().getState());
		assertEquals(SessionState.FAILED, server.awaitEnd().getState());
		assertEquals(1, asked.size());
		assertTrue(asked.get(0).isRemote());
		assertFalse(new File(dest, "a.bin").exists());
		// Removed so this recorder, whose latch has already fired, collects nothing from the next
		// uploads.
		fm.removeListener(server);

		fm.setAuthorizer(stats -> false);
		client = new Recorder();
		upload(client, 10000, randomFile("b.bin", 100));
		assertEquals(SessionState.FINISHED, client.awaitEnd().getState());
		assertTrue(new File(dest, "b.bin").exists());

		fm.setAuthorizationEnabled(false);
		client = new Recorder();
		upload(client, 10000, randomFile("c.bin", 100));
		assertEquals(SessionState.FINISHED, client.awaitEnd().getState());
		assertTrue(new File(dest, "c.bin").exists());
	}

	@Test
	public void sessionAnswersThePasswordAndAuthorizationQueries() throws Exception {
		// An empty password fails authentication after CONNECTING, so the last event is
		// SESSION_ERROR.
		RemoteLocation noPassword = new RemoteLocation("localhost", "tester", "");
		noPassword.addPath(tmp.newFolder().getPath());
		Recorder rec = new Recorder();
		fm.startTransfer(new TransferOrder(local(randomFile("a.bin", 10).getPath()), noPassword, new XferParams()), rec);
		SessionStats end = rec.awaitEnd();
		assertTrue(rec.events.toString(), rec.saw("CONNECTING"));
		assertEquals("SESSION_ERROR", rec.events.get(rec.events.size() - 1));
		assertTrue(end.getErrorDescription(), end.getErrorDescription().startsWith("Authentication failed"));

		// plays ascp: asks for the password and for authorization, and keeps both answers
		File answer = new File(tmp.getRoot(), "answer");
		// The script reads each reply from descriptor 3 up to its blank line, appending it to a
		// .part file, and renames that file only after both replies, so waitFor sees the answer
		// file only once it is complete.
		useAscpScript(CONNECT_BACK + "for q in PASSWORD AUTHORIZATION; do\n"
				+ "printf 'FASPMGR 2\\nType: QUERY\\nQuery: %s\\nUserStr: %s\\n\\n' $q \"$id\" >&3\n"
				+ "while read -r line <&3 && [ -n \"$line\" ]; do echo \"$line\" >> " + answer + ".part; done; done\n"
				+ "mv " + answer + ".part " + answer + "\n");
		// Turned on so the session also answers the AUTHORIZATION query; the token set below is
		// expected in that reply.
		fm.setAuthorizationEnabled(true);
		XferParams params = new XferParams();
		params.token = "tok-1";
		// Started without a listener, since only the reply lines written by the script are
		// checked.
		fm.startTransfer(new TransferOrder(local("/x"), remote("/y"), params));
		waitFor(() -> answer.exists());
		List<String> lines = Files.readAllLines(answer.toPath());
		assertTrue(lines.toString(), lines.contains("Type: QUERYRSP"));
		assertTrue(lines.toString(), lines.contains("Password: secret"));
		assertTrue(lines.toString(), lines.contains("Token: tok-1"));
		assertTrue(lines.toString(), lines.contains("QueryResponse: Allowed"));
	}
}
