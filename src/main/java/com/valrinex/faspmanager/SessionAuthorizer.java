package com.valrinex.faspmanager;

/**
 * Decides whether a transfer session reported on the management socket may proceed. It is
 * asked when ascp sends an authorization query and authorization is enabled in
 * {@link FaspManager}.
 */
public interface SessionAuthorizer {

	/**
	 * @param stats
	 *            the statistics of the session asking for authorization
	 * @return true to deny the transfer, false to allow it
	 */
	public boolean authorizationRequest(SessionStats stats);
}
