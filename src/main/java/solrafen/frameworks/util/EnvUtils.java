package solrafen.frameworks.util;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;

/**
 * Methods useful for getting information about the local environment
 * 
 */
public final class EnvUtils {
	public static final boolean IS_CASE_SENSITIVE_FILE_SYSTEM;
	
	private static final int UNINITIALIZED = -1;
	
	private static int jreVersion = UNINITIALIZED;
	
	public static final Logger LOGGER = LogUtils.getLogger( EnvUtils.class );

	static {
		// Windows and Mac are treated as case-insensitive, and every other OS as case-sensitive.
		IS_CASE_SENSITIVE_FILE_SYSTEM = !( SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC );
	}

	/**
	 * Get the major version of the JRE. For Java version "1.x.y", this method returns x.
	 * Falls back to 5 if the version cannot be parsed.
	 * 
	 * @return the JRE major version
	 */
	public static int jreVersion() {
		// The value is cached without synchronization, so concurrent first calls may parse it more
		// than once, with the same result.
		if ( jreVersion == UNINITIALIZED ) {
			final String version = System.getProperty( "java.runtime.version" );
			// "1.6.0_20" gives 6, and later version strings give their first number, so
			// "17.0.21+7" gives 17. A non-number gives 5, and the property must be non-null.
			final String[] parts = version.split( "[.+_-]" );
			jreVersion = ConversionUtils.intFromString( parts[ "1".equals( parts[ 0 ] ) && parts.length > 1 ? 1 : 0 ], 5, true );
			LOGGER.debug( "Detected JRE version: " + jreVersion + " (" + version + ")" );
		}
		return jreVersion;
	}

	public static boolean isCaseSensitiveFileSystem( MiscUtils.Os pOs ) {
		return ( pOs != MiscUtils.Os.WINDOWS ) && ( pOs != MiscUtils.Os.MAC );
	}
}
