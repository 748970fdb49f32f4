package solrafen.frameworks.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for friendly and safe conversion to and from Strings
 * 
 */
public class ConversionUtils {
	private final static Logger LOGGER = LoggerFactory.getLogger( ConversionUtils.class );

	/**
	 * Convert String representation of boolean to boolean.
	 * If argument is null or is not "true" or "false", then
	 * return default value. Also catches exceptions generated
	 * during conversion.
	 * Wraps booleanFromString( s, defaultValue, true );
	 *
	 * @param s
	 * @param defaultValue
	 */
	public static boolean booleanFromString( String s, boolean defaultValue ) {
		return booleanFromString( s, defaultValue, true );
	}

	/**
	 * Convert String representation of boolean to boolean.
	 * If argument is null or is not "true" or "false", then
	 * return default value. Also catches exceptions generated
	 * during conversion.
	 *
	 * @param s
	 * @param defaultValue
	 * @param logErrors - true if errors are to be logged, false otherwise.
	 */
	public static boolean booleanFromString( String s, boolean defaultValue, boolean logErrors ) {
		if ( s == null ) return defaultValue;
		// Text other than "true" or "false", in any case, gives defaultValue; parseBoolean would
		// give false for it. So "yes" gives defaultValue.
		if ( !s.trim().equalsIgnoreCase( "true" ) && !s.trim().equalsIgnoreCase( "false" ) ) return defaultValue;
		try {
			return Boolean.parseBoolean( s.trim() );
		} catch ( Exception e ) {
			if ( logErrors ) LOGGER.warn( e.getLocalizedMessage(), e );
		}
		return defaultValue;
	}

	public static double doubleFromString( String s, double defaultValue ) {
		return doubleFromString( s, defaultValue, true );
	}

	public static double doubleFromString( String s, double defaultValue, boolean logErrors ) {
		if ( s == null ) return defaultValue;
		// Trims before parsing so that surrounding whitespace is accepted.
		s = s.trim();
		try {
			return Double.parseDouble( s );
		} catch ( NumberFormatException e ) {
			NumberFormat nf = NumberFormat.getInstance();
			if ( nf instanceof DecimalFormat ) {
				// The default may not match the representation of the value; try converting to see if this is the case
				char sep = ((DecimalFormat)nf).getDecimalFormatSymbols().getDecimalSeparator();
				s = s.replace( sep, '.' );
				try {
					// Try using '.' for the decimal separator
					return Double.parseDouble( s );
				} catch ( NumberFormatException e2 ) {
					// Never mind
				}
			}
			// Only the first exception is logged; a failed retry is silent.
			if ( logErrors ) LOGGER.warn( e.getLocalizedMessage(), e );
		}
		return defaultValue;
	}

	public static long filetimeToJavaTime( long filetime )
	{
		// Subtracts the epoch offset in 100 ns units before dividing, unlike
		// CalcUtils.javaTimeFromWindowsTime, so the two can differ in rounding for times before
		// 1970.
		return (filetime - 116444736000000000L)/10000;
	}

	public static float floatFromString( String s, float defaultValue ) {
		return floatFromString( s, defaultValue, true );
	}

	public static float floatFromString( String s, float defaultValue, boolean logErrors ) {
		if ( s == null ) return defaultValue;
		s = s.trim();
		try {
			return Float.parseFloat( s );
		} catch ( NumberFormatException e ) {
			NumberFormat nf = NumberFormat.getInstance();
			if ( nf instanceof DecimalFormat ) {
				// The default may not match the representation of the value; try converting to see if this is the case
				char sep = ((DecimalFormat)nf).getDecimalFormatSymbols().getDecimalSeparator();
				s = s.replace( sep, '.' );
				try {
					// Try using '.' for the decimal separator
					return Float.parseFloat( s );
				} catch ( NumberFormatException e2 ) {
					// Never mind
				}
			}
			if ( logErrors ) LOGGER.warn( e.getLocalizedMessage(), e );
		}
		return defaultValue;
	}

	public static int intFromString( String s, int defaultValue ) {
		return intFromString( s, defaultValue, true );
	}

	public static int intFromString( String s, int defaultValue, boolean logErrors ) {
		if ( s == null ) return defaultValue;
		try {
			// Accepts surrounding whitespace, and an out-of-range or non-numeric string gives
			// defaultValue.
			return Integer.parseInt( s.trim() );
		} catch ( Exception e ) {
			if ( logErrors ) LOGGER.warn( e.getLocalizedMessage(), e );
		}
		return defaultValue;
	}
	
	public static long longFromString( String s, long defaultValue ) {
		return longFromString( s, defaultValue, true );
	}

	public static long longFromString( String s, long defaultValue, boolean logErrors ) {
		if ( s == null ) return defaultValue;
		try {
			return Long.parseLong( s.trim() );
		} catch ( Exception e ) {
			if ( logErrors ) LOGGER.warn( e.getLocalizedMessage(), e );
		}
		return defaultValue;
	}

	/**
	 * Returns Date's time in milliseconds
	 * @param date java.util.Date
	 * @return time in milliseconds
	 */
	public static long millisFromDate(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( date );
		return calendar.getTimeInMillis();
	}

	/**
	 * Takes in an array of File objects, and returns an array of string
	 * representations of the file names.
	 *
	 * @param files
	 * @return files array of strings of length equal to files
	 */
	public static String[] nameStringsFromFiles( File[] files )
	{
		if ( files == null )
		{
			LOGGER.error( "Null argument: files" );
			return null;
		}

		String[] names = new String[files.length];
		// Each element must be non-null. The result array has the same length as files.
		for ( int i = 0; i < files.length; i++ )
			names[i] = files[i].getName();

		return names;
	}

	/**
	 * Convert an input stream into a String
	 * @param in
	 * @return the string converted from the stream
	 * @throws IOException thrown by InputStream.read() method
	 */
	public static String stringFromInputStream( InputStream in ) throws IOException {
		int ptr = 0;
		Reader reader = new InputStreamReader( new BufferedInputStream( in ), "UTF-8" );
		StringBuffer buffer = new StringBuffer();
		// The bytes are decoded as UTF-8, so multibyte text comes back intact.
		while ( (ptr = reader.read()) != -1 )
			buffer.append( (char)ptr );

		return buffer.toString();
	}

	/**
	 * Convert String representation of boolean to boolean.
	 * If argument is null, then return false. Also catches exceptions
	 * generated during conversion.
	 * Wraps toBooleanLogErrors( s, false );
	 *
	 * @param s
	 */
	public static boolean toBooleanLogErrors( String s ) {
		return toBooleanLogErrors( s, false );
	}

	/**
	 * Convert String representation of boolean to boolean.
	 * If argument is null, then return defaultValue. Also catches exceptions
	 * generated during conversion.
	 *
	 * @param s
	 * @param defaultValue
	 */
	public static boolean toBooleanLogErrors( String s, boolean defaultValue ) {
		if ( s == null ) return defaultValue;
		try {
			// parseBoolean does not throw on non-null input, so the catch is only reached in
			// exceptional cases.
			return Boolean.parseBoolean( s.trim() );
		} catch ( Exception e ) {
			LOGGER.warn( e.getLocalizedMessage(), e );
			return defaultValue;
		}
	}
	
	/**
	 * does not throw exceptions, and logs errors instead
	 * @param hex
	 * @return
	 */
	public static byte[] toBytesFromHex( String hex )
	{
		// A null or odd-length input returns an empty array and nothing is logged.
		if ( (hex == null) || ( hex.length() % 2 != 0 ) )
			return new byte[0];

		byte[] bytes = new byte[hex.length()/2];
		int x, count=0;
		try
		{
			for ( int i=0; i < bytes.length; i++ )
			{
				x = Integer.parseInt( hex.substring( 2*i, 2*i+2 ), 16 );
	
				// Values above 127 are stored as -(x-127), so "ff" gives -128 and "80" gives -1.
				// toHex reverses this mapping rather than using two's complement.
				if ( x > 127 )
					x = -(x-127);
				
				bytes[i] = (byte)x;
				++count;
			}
		}
		catch ( Exception e )
		{
			LOGGER.error( e.getLocalizedMessage(), e );
		}

		return bytes;
	}
	
	/**
	 * Convert String representation of an enum to an enum type.
	 * If argument is null, or cannot match a name of the enum type,
	 * then return default value. Also catches exceptions
	 * generated during conversion.
	 *
	 * @param pType Enum type
	 * @param pName String representation
	 * @param pDefault default value
	 * @return enum value
	 */
	public static <T extends Enum<T>> T toEnum( Class<T> pType, String pName, T pDefault ) {
		// Matching uses Enum.valueOf, which is exact and case-sensitive.
		return toEnum( pType, pName, pDefault, false );
	}
	private static <T extends Enum<T>> T toEnum( Class<T> pType, String pName, T pDefault, boolean pLogErrors ) {
		if ( pName == null ) return pDefault;
		try {
			return Enum.valueOf( pType, pName );
		} catch ( IllegalArgumentException e ) {
			if ( pLogErrors) {
				LOGGER.warn( "Unrecognized value for enum " + pType.getSimpleName() + ": " + pName );
			}
			return pDefault;
		}
	}

	/**
	 * Convert String representation of an enum to an enum type.
	 * If argument is null, or cannot match a name of the enum type,
	 * then return default value.
	 * This differs from {@link #toEnum(Class,String,Enum) toEnum()}
	 * in that it will create a log entry when a non-null string
	 * that does not match an enum value is passed.
	 *
	 * @param pType Enum type
	 * @param pName String representation
	 * @param pDefault default value
	 * @return enum value
	 */
	public static <T extends Enum<T>> T toEnumL( Class<T> pType, String pName, T pDefault ) {
		return toEnum( pType, pName, pDefault, true );
	}
	
	public static String toHex( byte[] bytes )
	{
		String s = "";
		int i;

		for ( byte b : bytes ) {
			// Inverse of toBytesFromHex: -1 gives 128, which is "80". Negative values are not
			// zero-padded because they are always at least 128.
			if ( b < 0 )
				i = (-b) + 127;
			else {
				if ( b < 16 )
					s += "0";
				i = b;
			}
			s += Integer.toHexString( i );
		}

		return s;
	}

	/**
	 * Convert String representation of integer to int.
	 * If argument is null, then return 0. Also catches exceptions
	 * generated during conversion.
	 * Wraps toIntLogErrors( s, 0 );
	 * 
	 * @param s
	 */
	public static int toIntLogErrors( String s )
	{
		return toIntLogErrors( s, 0 );
	}
	
	/**
	 * Convert String representation of integer to int.
	 * If argument is null, then return defaultValue. Also catches exceptions
	 * generated during conversion.
	 * 
	 * @param s
	 * @param defaultValue
	 */
	public static int toIntLogErrors( String s, int defaultValue )
	{
		if ( s == null ) return defaultValue;
		try
		{
			return Integer.parseInt( s.trim() );
		}
		catch ( Exception e )
		{
			// Unlike intFromString, this always logs and also includes the input string.
			LOGGER.warn( "Error converting \"" + s + "\" to integer: " + e.getLocalizedMessage(), e );
			return defaultValue;
		}
	}
}
