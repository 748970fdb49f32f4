/*
 * Checks how XferCookie splits a colon-separated cookie into source, session, job and name. An scp
 * cookie reuses its session as the job id, a sync cookie skips its fourth field, another source
 * keeps only its session, and null leaves all fields empty strings rather than null.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XferCookieTest {

	private static String fields(XferCookie c) {
		return c.source + "|" + c.sessionId + "|" + c.jobId + "|" + c.name;
	}

	@Test
	public void readsScpSyncAndOtherCookies() {
		assertEquals("solrafen.scp|s1|s1|report", fields(new XferCookie("solrafen.scp:s1:report")));
		assertEquals("solrafen.sync|s2|j7|nightly", fields(new XferCookie("solrafen.sync:s2:j7:reserved:nightly")));
		assertEquals("other|s3||", fields(new XferCookie("other:s3:x")));
		assertEquals("|||", fields(new XferCookie(null)));
	}
}
