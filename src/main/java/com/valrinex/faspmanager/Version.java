package com.valrinex.faspmanager;

/**
 * The version of the FASP management protocol. Each message starts with the version's header
 * line.
 */
public enum Version {
	FASP1("FASPMGR 1"),
	FASP2("FASPMGR 2");

	/**
	 * The header line that starts a management message of this version.
	 */
	final String mgmtId;

	private Version(String mgmtId) {
		this.mgmtId = mgmtId;
	}

	/**
	 * Return the version whose header the line holds, or null if it holds none. Surrounding
	 * whitespace, such as the line's newline, is ignored.
	 */
	static Version fromString(String line) {
		for (Version version : values()) {
			// Trimming lets a line read with its newline match, so "FASPMGR 2\n" gives FASP2.
			if (version.mgmtId.equals(line.trim())) {
				return version;
			}
		}
		// null means the line does not start a message of any known version.
		return null;
	}
}
