/*
 * Holds one session's figures as a read-only view for callers outside the package. The fields are
 * package-private, and the only constructor is package-private too, so only code in this package
 * can create an instance or fill it in. Other callers read the values through the public getters,
 * and the class offers no method that changes them.
 */
package com.valrinex.faspmanager;

import java.util.Date;

public class SessionStats {
	int bandwidthCapKbps;
	String cookie;
	int delayMs;
	String destPath;
	String direction;
	long elapsedUSec;
	Encryption encryption;
	int errorCode;
	String errorDescription;
	long filesComplete;
	long filesFailed;
	String host;
	String id;
	String manifestFilePath;
	int measuredLinkRateKbps;
	int minRateKbps;
	/**
	 * Read through isOtherInitiated instead of a get-style accessor.
	 */
	boolean otherInitiated;

	Policy policy;
	long preCalcTotalBytes;
	int preCalcTotalFiles;
	/**
	 * Read through isRemote. No field or getter here ties it to otherInitiated.
	 */
	boolean remote;
	/**
	 * getSourcePaths hands back this array itself, so a caller who changes its elements changes
	 * what this object reports.
	 */
	String[] sourcePaths;
	Date startTime;
	SessionState state;
	int targetRateKbps;
	String token;
	long totalLostBytes;
	long totalTransferredBytes;
	long totalWrittenBytes;
	int udpPort;
	String user;

	/**
	 * Sets no field, so until package code fills them in, numeric fields read as zero, booleans as
	 * false, and the strings, arrays, dates and enums as null.
	 */
	SessionStats() {/* cannot instantiate directly, package protected */
	}

	public int getBandwidthCapKbps() {
		return bandwidthCapKbps;
	}

	public String getCookie() {
		return cookie;
	}

	public int getDelayMs() {
		return delayMs;
	}

	public String getDestPath() {
		return destPath;
	}

	public String getDirection() {
		return direction;
	}

	public long getElapsedUSec() {
		return elapsedUSec;
	}

	public Encryption getEncryption() {
		return encryption;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public long getFilesComplete() {
		return filesComplete;
	}

	public long getFilesFailed() {
		return filesFailed;
	}

	public String getHost() {
		return host;
	}

	public String getId() {
		return id;
	}

	public String getManifestFilePath() {
		return manifestFilePath;
	}

	public int getMeasuredLinkRateKbps() {
		return measuredLinkRateKbps;
	}

	public int getMinRateKbps() {
		return minRateKbps;
	}

	public Policy getPolicy() {
		return policy;
	}

	public long getPreCalcTotalBytes() {
		return preCalcTotalBytes;
	}

	public int getPreCalcTotalFiles() {
		return preCalcTotalFiles;
	}

	public String[] getSourcePaths() {
		return sourcePaths;
	}

	public Date getStartTime() {
		return startTime;
	}

	public SessionState getState() {
		return state;
	}

	public int getTargetRateKbps() {
		return targetRateKbps;
	}

	public String getToken() {
		return token;
	}

	public long getTotalLostBytes() {
		return totalLostBytes;
	}

	public long getTotalTransferredBytes() {
		return totalTransferredBytes;
	}

	public long getTotalWrittenBytes() {
		return totalWrittenBytes;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public String getUser() {
		return user;
	}

	public boolean isOtherInitiated() {
		return otherInitiated;
	}

	public boolean isRemote() {
		return remote;
	}

}
