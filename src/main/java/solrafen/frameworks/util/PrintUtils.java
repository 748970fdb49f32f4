package solrafen.frameworks.util;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * Helper functions to make strings suitable for printing for a user.
 * Including timestamps, sizes, rates and error messages
 */

public class PrintUtils 
{
    /**
     * Local logger
     */
    private static final Logger logger = LogUtils.getLogger(PrintUtils.class);
    
    /**
     * Create a String from an array of bytes, using the string separator string as a separator
     * @param array The array to turn into a string
     * @param separator The separator
     * @return The string containing each array byte separated by separator string
     */
    public static String stringFromArray(byte[] array, String separator)
    {
        // Returns null rather than an empty string when either argument is null, so callers can
        // tell "nothing given" from an empty array.
        String s = null;
        if (array == null || separator == null) 
        {
            return s;
        }
        
        s = "";
        for (int i = 0; i < array.length; i++)
        {
            s += array[i];
            // A separator goes only between elements, never after the last; for {1,2,3} with ","
            // the result is "1,2,3".
            if (array.length - i > 1)
            {
                s += separator;
            }
        }
        
        return s;
    }
    
    /**
     * Same rule as the byte[] form: null on null input, "" for an empty array, separator only
     * between elements.
     */
    public static String stringFromArray(int[] array, String separator)
    {
        String s = null;
        if (array == null || separator == null) 
        {
            return s;
        }
        
        s = "";
        for (int i = 0; i < array.length; i++)
        {
            s += array[i];
            if (array.length - i > 1)
            {
                s += separator;
            }
        }
        
        return s;
    }
    
    /**
     * Each element is appended by string concatenation, so a null element prints as "null" instead
     * of failing.
     */
    public static String stringFromArray(Object[] array, String separator)
    {
        String s = null;
        if (array == null || separator == null) 
        {
            return s;
        }
        
        s = "";
        for (int i = 0; i < array.length; i++)
        {
            s += array[i];
            if (array.length - i > 1)
            {
                s += separator;
            }
        }
        
        return s;
    }
    
    public static String stringFromExceptionWithStack(Exception e)
    {
        // The exception line is followed by one stack frame per line, with no newline after the
        // last frame.
        String s = "Exception: " + e + "\n";
        
        StackTraceElement stack[] = e.getStackTrace();
        for (int i = 0; i < stack.length; i++)
        {
            s += stack[i].toString() + (i != stack.length-1 ? "\n" : "");
        }
        
        return s;
    }

    public static String stringFromHashMap(HashMap<?,?> hash)
    {
        return stringFromHashMap(hash, null, null);
    }

    /**
     * A null assignment defaults to "=" and a null separator defaults to ", ", so {a=1, b=2}
     * prints as "a=1, b=2" in key-set order.
     */
    public static String stringFromHashMap(HashMap<?,?> hash, String assignment, String separator)
    {
        if (assignment == null)
        {
            assignment = "=";
        }
        if (separator == null)
        {
            separator = ", ";
        }

        String s = "";
        for (Object key : hash.keySet())
        {
            s += key.toString() + assignment + hash.get(key) + separator;
        }

        // An empty map returns "" before trimming, since there is no trailing separator to cut
        // off.
        if (s.isEmpty())
        {
            return s;
        }

        // remove last separator
        return s.substring(0, s.length() - separator.length());
    }

    /**
     * Turn a rate in bps into a string 
     * @param bps
     * @return sPerSec modified with rate in kbps Mbps or Gbps
     */
    public static String stringFromRate(long bps)
    {
        // The first prefix is a space, so the unit index starts at 1 ('K'): the value is always
        // shown in thousands of the unit picked.
        final char[] prefixes= {' ', 'K', 'M', 'G', 'T', 'P', 'E', 'Z', 'Y'};
        int i = 1;
        
        // Divides while at least a million remain, keeping bps between 1000 and 999999 relative to
        // prefixes[i], and stopping at 'Z'.
        while(bps >= 1000*1000 && i < 8)
        {
            bps /= 1000;
            ++i;
        }
        
        // Shows one decimal by truncation, not rounding. Example: 1234567 bps becomes 1234 after
        // one division (i=2), printed as "1.2 Mbps"; 999 bps prints as "0.9 Kbps".
        return ""+ bps / 1000 + "." + bps % 1000 * 10 / 1000 + " " + prefixes[i] + "bps";
    }
    
    /**
     * Turn the file size bytes into a string padding it with units.
     * @param size
     * @return sSize modified with size in kB MB GB TB or PB
     */
    public static String stringFromSize(double size)
    {
        final String[] unit = {"B", "KB", "MB", "GB", "TB", "PB"};
        int i = 0;
        
        // 4*256 is 1024, so a value is scaled down only once it reaches one full unit above; units
        // stop at PB.
        while(size >= 4*256 && i < unit.length - 1)
        {
            size /= 1024;
            ++i;
        }
        
        // The formatter follows the default locale, so grouping and decimal marks vary; at most
        // one fraction digit is kept, e.g. 1536 becomes "1.5 KB".
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(1);
        
        return formatter.format(size) + " " + unit[i];
    }
    
    /**
     * Equal values are shown as a single size, e.g. "1.5 KB" rather than a fraction.
     */
    public static String stringFromSizeFraction(long numerator, long denominator)
    {
        if (numerator == denominator)
        {
            return stringFromSize(numerator);
        }

        final String[] unit = {"B", "KB", "MB", "GB", "TB", "PB"};
        int i = 0;
        
        // Both sides are scaled by the same step until the denominator has at most four digits, so
        // they share one unit; integer division truncates, e.g. 5000/20000 becomes "4 / 19 KB".
        while(denominator > 9999 && i < unit.length - 1)
        {
            numerator /= 1024;
            denominator /= 1024;
            ++i;
        }
        
        return numerator + " / " + denominator + " " + unit[i];
        
    }
    
    /**
     * If either string does not parse, the error is logged and both values keep 0 unless the first
     * already parsed, so the output becomes a zero-based fraction.
     */
    public static String stringFromSizeFraction(String numerator, String denominator)
    {
        long size1 = 0;
        long size2 = 0;
        
        try
        {
            size1 = Long.valueOf(numerator);
            size2 = Long.valueOf(denominator);
        }
        catch (Exception e)
        {
            logger.error(e.getLocalizedMessage(), e);
        }
        
        return stringFromSizeFraction(size1, size2);
    }
    
    /**
     * Represent a time period as a string in the format 1h 23m
     * @param seconds
     * @return sTime The time in [h m s] expressed in seconds
     */
    public static String timePeriodStringFromSeconds(long seconds)
    {
        long days, hours, mins;
        
        // Only the two largest units are shown: days and hours, hours and minutes, or minutes and
        // seconds.
        days = seconds / (60 * 60 * 24);
        
        if (0 < days)
        {
            // The lower unit is rounded and a full unit carried, so 1 day 23h 40m shows as "2d 0h".
            hours = Math.round( seconds % (60 * 60 * 24f) / (60 * 60f));
            return "" + (days + hours / 24) + "d " + hours % 24 + "h";
        }
        
        hours = seconds / (60 * 60);
        
        if (0 < hours) 
        {
            mins = Math.round(seconds % (60 * 60f) / 60f);
            return "" + (hours + mins / 60) + "h " + mins % 60 + "m";    
        }
        
        mins = seconds / 60;

        // Seconds are exact here, e.g. 125 gives "2m 5s"; anything under a minute prints as plain
        // seconds.
        if (0 < mins)
            return "" + mins + "m " + seconds % 60 + "s"; 
        
        return "" + seconds + "s";
    }
    
    /**
     * Represent a time as a string, showing today, tomorrow etc for recent dates
     * @param time
     * @return sStamp The time in various formats depending on whether it was for today etc.
     */
    public static String timeStringFromCalendar(Calendar time)
    {
        return timeStringFromCalendar(time, null);
    }
    
    /**
     * Represent a time as a string, showing today, tomorrow etc for recent dates
     * @param time
     * @return sStamp The time in various formats depending on whether it was for today etc.
     */
    public static String timeStringFromCalendar(Calendar time, String format)
    {
        // With no format given, the pattern is chosen relative to now: time only for today,
        // "Tomorrow"/"Yesterday", or month and day otherwise.
        if (format == null)
        {
            GregorianCalendar now = new GregorianCalendar();

            // Year, month and day of month are compared; a day across a month boundary falls to
            // the month/day form.
            if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR) && now.get(Calendar.MONTH) == time.get(Calendar.MONTH))
            {
                if (now.get(Calendar.DAY_OF_MONTH) == time.get(Calendar.DAY_OF_MONTH))
                {
                    format = "h:mm a";
                }
                else if (now.get(Calendar.DAY_OF_MONTH) + 1 == time.get(Calendar.DAY_OF_MONTH))
                {
                    format = "'Tomorrow at' h:mm a";
                }
                else if (now.get(Calendar.DAY_OF_MONTH) - 1 == time.get(Calendar.DAY_OF_MONTH))
                {
                    format = "'Yesterday at' h:mm a";
                }
                else
                {
                    // Show just month and day
                    format = "MMMM d 'at' h:mm a";
                }
            }
            else
            {
                // Show just month and day
                format = "MMMM d 'at' h:mm a";
            }
            
        }
        
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format); 
        
        return simpleDateFormat.format(time.getTime());
    }
    
    /**
     * Calculate the time in msec from epoch to a string
     * @param ms
     */
    public static String timeStringFromEpoch(long ms)
    {
        return timeStringFromEpoch(ms, null);
    }    
    
    /**
     * Calculate the time in msec from epoch to a string
     * @param ms
     * @param format The date format to use, or null for a format relative to today
     */
    public static String timeStringFromEpoch(long ms, String format)
    {
        // The calendar uses the default time zone, so the printed time is local.
        GregorianCalendar time = new GregorianCalendar();
        
        time.setTimeInMillis(ms);
        
        return timeStringFromCalendar(time, format);
    }
}
