package solrafen.frameworks.util;

/**
 * Default values for configuration items, defined in a common, centralized location for easier maintenance.
 * 
 */
public class Defaults {
	public static final String FILE_ENCODING = "UTF-8";

	public static final long MAX_BPS = Long.MAX_VALUE;
	/**
	 * These are integer divisions of Long.MAX_VALUE, so they round down.
	 */
	public static final long MAX_KBPS = MAX_BPS/1000;
	public static final long MAX_MBPS = MAX_BPS/(1000*1000);
}
