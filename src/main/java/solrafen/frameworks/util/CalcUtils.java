package solrafen.frameworks.util;

/**
 * Utility methods for calculating stuff
 *
 */
public class CalcUtils
{
	public static int goldenRatioLarge( int mSmall ) {
		// The product is truncated toward zero, so 10 gives 16 (16.18).
		return (int)( mSmall * (1.618) );
	}
	
	public static int goldenRatioSmall( int mLarge ) {
		// The quotient is truncated, so 100 gives 61 (61.8...).
		return (int)( mLarge / (1.618) );
	}

    /**
     * Convert time in hours to seconds
     * @param hours
     * @return hours converted to seconds
     */
    public static long hoursToSeconds( long hours )
    {
    	// No overflow check is made; very large inputs wrap around.
    	return (hours * 3600);
    }
    /**
     * given windows filetime, in 100-nanosecond intervals since Jan 1, 1601
     * @param windowsTime
     * @return java time, or milliseconds since Jan 1, 1970
     */
    public static long javaTimeFromWindowsTime( long windowsTime )
    {
    	// Divides by 10000 first to turn 100 ns units into milliseconds, then shifts by the epoch
    	// offset in milliseconds.
    	return ( windowsTime / 10000 ) - 11644473600000L;
    }
    
    /**
     * Convert time in minutes to seconds
     * @param minutes
     * @return minutes converted to seconds
     */
    public static long minutesToSeconds( long minutes )
    {
    	return (minutes * 60);
    }
    
	/**
	 * Returns the number of hours given the seconds
	 * @param seconds
	 * @return
	 */
	public static long secondsToHours( long seconds )
    {
    	// Rounds half up to the nearest hour: 5400 s gives 2, 5399 s gives 1.
    	return (seconds/3600) + ( ( seconds % 3600 ) >= 1800 ? 1 : 0 );
    }
    
    /**
     * Returns the number of minutes given the seconds
     * @param seconds
     * @return
     */
    public static long secondsToMinutes( long seconds )
    {
    	// Rounds half up to the nearest minute: 90 s gives 2, 89 s gives 1.
    	return (seconds/60)+( (seconds % 60) >= 30 ? 1 : 0 );
    }
}
