package com.valrinex.faspmanager;

import java.io.Serializable;

/**
 * An abstract class that represents some of the parameters for a File Transfer Session passed into {@link FaspManager}.
 * It is sub-classed by {@link XferParams}.
 *
 **/
abstract class SharedXferParams implements Serializable {

	private static final long serialVersionUID = -8828542961012116354L;
	/**
	 * Boolean flag to enable automatic detection of the optimal transfer rate.
	 * When set, the target and minimum rates are also passed as percentages.
	 * Defaults to false.
	 */
	@Deprecated
	public boolean autoDetectCapacity = false;
	/**
	 * An string of authentication cookies to send on the Solrafen control connection.
	 */
	public String cookie = "";
	/**
	 * Set the maximum size of outgoing UDP data gram payloads on the network.
	 * Setting the payload size too large creates UDP stack failures and reduces throughput.
	 * Zero means the default size is used.
	 */
	public int datagramSize = 0;
	/**
	 * The type of transfer encryption used by the session.
	 */
	public Encryption encryption = Encryption.DEFAULT;
	/**
	 * The version of the FASP protocol to use; defaults to FASP 2.
	 */
	public Version faspVersion = Version.FASP2;
	/**
	 * Generate a manifest file when transfer is completed.
	 */
	public Manifest generateManifest = Manifest.DEFAULT;
	/**
	 * Override the solrafen license check with a license file.
	 */
	public String license = null;
	/**
	 * Create log files on this local directory.
	 */
	public String localLogDir = "";
	/**
	 * Location of manifest file.
	 */
	public String manifestDirectory = "";
	/**
	 * Set the minimum transfer rate in kilobits per second.
	 * This option is useful in conjunction with targetRateKbps for a transfer that starts at minimumRateKbps and
	 * increases to targetRateKbps when the network allows. Defaults to zero.
	 */
	public int minimumRateKbps = 0;
	/**
	 * Set the minimum transfer rate as a percentage of capacity.
	 * Valid range is 0-100, defaults to zero.
	 */
	public int minimumRatePercent = 0;
	/**
	 * The transfer policy to use when sharing bandwidth.
	 */
	public Policy policy = Policy.DEFAULT;
	/**
	 * A path on the remote side to write log files to.
	 */
	public String remoteLogDir = "";
	/**
	 * The interval in seconds for retrying a transfer when a network interruption occurs.
	 * Defaults to zero.
	 */
	public int retryTimeoutS = 0;
	/**
	 * Set the target transfer rate in kilobits per second. Defaults to 10M.
	 */
	public int targetRateKbps = 10000;
	/**
	 * Set the target transfer rate as a percentage of capacity.
	 * Valid range is 0-100, defaults to 100.
	 */
	public int targetRatePercent = 100;
	/**
	 * The TCP port of the remote FASP server or SSH server. Defaults to 22.
	 */
	public int tcpPort = 22;
	/**
	 * The authentication token.
	 */
	public String token = "";
	/**
	 * The UDP port of the remote FASP server. Defaults to 33001.
	 */
	public int udpPort = 33001;
	/** any fatal validation error detected */
	protected String validationError = null;

	/**
	 * Builds a command based on the parameters
	 *
	 * @param isUpload whether the transfer is an upload
	 * @return command string array without the ascp path, or a server path - just arguments
	 */
	String[] buildCommand(boolean isUpload) {
		// Fixed-size scratch array; every option is written at most once, so the count stays well
		// under 52 and only the first i slots are returned.
		String[] cmd = new String[52];

		// Options
		int i = 0;
		// The absolute target rate is always emitted; with autoDetectCapacity a second -l with a
		// percent suffix follows it.
		cmd[i++] = "-l" + this.targetRateKbps;

		// Under the FIXED policy no minimum rate is passed, so minimumRateKbps is ignored for that
		// policy.
		if (this.policy != Policy.FIXED) {
			cmd[i++] = "-m" + this.minimumRateKbps;
		}

		if (this.autoDetectCapacity) {
			// Percent form, e.g. targetRatePercent 80 gives "-l80p".
			cmd[i++] = "-l" + this.targetRatePercent + "p";

			if (this.policy != Policy.FIXED) {
				cmd[i++] = "-m" + this.minimumRatePercent + "p";
			}

			cmd[i++] = "-wf";
		}

		if (this.datagramSize != 0)
			cmd[i++] = "-Z" + this.datagramSize;

		// Only NONE adds an option; every other encryption value emits nothing.
		if (this.encryption == Encryption.NONE) {
			cmd[i++] = this.encryption.commandLineOption;
		}

		// An empty localLogDir means no -L flag; the field must not be null or length() throws.
		if (this.localLogDir.length() != 0) {
			cmd[i++] = "-L";
			cmd[i++] = this.localLogDir;
		}

		// FIXED adds no policy option, and HIGH also adds -U1 after its own option.
		if (this.policy != Policy.FIXED) {
			cmd[i++] = this.policy.commandLineOption;
		}
		if (this.policy == Policy.HIGH) {
			cmd[i++] = "-U1";
		}

		// Same as localLogDir: empty means no -R, and null is not allowed.
		if (this.remoteLogDir.length() != 0) {
			cmd[i++] = "-R";
			cmd[i++] = this.remoteLogDir;
		}

		cmd[i++] = "-P" + this.tcpPort;
		cmd[i++] = "-O" + this.udpPort;

		// Trim to the used slots so callers never see trailing nulls.
		String[] returnval = new String[i];
		System.arraycopy(cmd, 0, returnval, 0, i);

		return returnval;
	}

	/**
	 * Builds the -O option string
	 *
	 * @return the -O option string
	 */
	String buildOOptionString() {
		StringBuilder s = new StringBuilder();
		// RetryTimeout is always first, so the string never starts with a comma here.
		s.append("RetryTimeout=" + retryTimeoutS);
		if (generateManifest != Manifest.NONE)
			s.append("," + generateManifest.getCommandLineOption(manifestDirectory));
		return s.toString();
	}

	/**
	 * Gets the version information
	 */
	Version getVersion() {
		return faspVersion;
	}

	/**
	 * Validate common parameters
	 *
	 * @return true if the parameters pass validation, false otherwise
	 */
	boolean validate() {
		// Cleared first so a stale error from an earlier call does not remain.
		validationError = null;

		// Checks run in order and only the first failure is recorded; zero passes for every "must
		// be positive" check.
		if (datagramSize < 0) {
			validationError = "Invalid datagramSize value " + datagramSize + ".  datagramSize must be positive.";
		} else if (minimumRateKbps < 0) {
			validationError = "Invalid minimumRate value " + minimumRateKbps + ".  minimumRate must be positive.";
		} else if (targetRateKbps < 0) {
			validationError = "Invalid targetRate value " + targetRateKbps + ".  targetRate must be positive.";
		} else if (targetRateKbps < minimumRateKbps && policy != Policy.FIXED) {
			validationError = "minimumRate (" + minimumRateKbps + ") must be less than targetRate (" + targetRateKbps + ").";
		} else if (minimumRatePercent < 0 || minimumRatePercent > 100) {
			validationError =
					"Invalid minimumRateAsPercent value " + minimumRatePercent + ".  minimumRateAsPercent must be between 0 and 100.";
		} else if (targetRatePercent < 0 || targetRatePercent > 100) {
			validationError =
					"Invalid targetRateAsPercent value " + targetRatePercent + ".  targetRateAsPercent must be between 0 and 100.";
		} else if (targetRatePercent < minimumRatePercent && policy != Policy.FIXED) {
			validationError = "minimumRateAsPercent (" + minimumRatePercent + ") must be less than targetRateAsPercent (" + targetRatePercent + ").";
		} else if (tcpPort < 1 || tcpPort > 65535) {
			validationError = "Invalid tcpPort value " + tcpPort + ".  tcpPort must be between 1 and 65535.";
		} else if (udpPort < 1 || udpPort > 65535) {
			validationError = "Invalid udpPort value " + udpPort + ".  udpPort must be between 1 and 65535.";
		} else if (retryTimeoutS < 0) {
			validationError = "Invalid retryTimeoutS value " + retryTimeoutS + ".  retryTimeoutS must be positive.";
		}

		if (validationError != null) {
			return false;
		} else {
			return true;
		}
	}
}
