package solrafen.frameworks.util;

import java.awt.Component;
import java.awt.Graphics;
import java.text.Collator;
import java.util.Locale;

import org.slf4j.Logger;

public final class StringUtils {

    private static final Logger LOGGER = LogUtils.getLogger (StringUtils.class);

    private static Collator sCaseInsensitiveCollator = null;
    private static Collator sCaseSensitiveCollator = null;

    /**
     * return string with trailing period - nothing is done if the string
     * already has a trailing period.
     * 
     * @param s
     *            string to add a period to
     * @return the new string, ie "asdf."
     */
    public static String addPeriod( final String s ) {
        // An empty string has no last character, so "" becomes ".".
        if (s.length () > 0 && s.charAt (s.length () - 1) == '.') {
            return s;
        }
        return s + ".";
    }

    /**
     * return string surrounded by quotes - but only if the string isn't already
     * quoted
     * 
     * @param s
     *            string to add quotes to
     * @return the new string, ie "asdf"
     * @see #addQuotesIfWindows
     */
    public static String addQuotes( String s ) {

        // An empty string becomes a pair of quotes; otherwise each end gets a quote only if it
        // lacks one, so "a becomes "a".
        if (s.length () == 0) {
            return "\"\"";
        }
        if (s.charAt (0) != '"') {
            s = '\"' + s;
        }
        if (s.charAt (s.length () - 1) != '"') {
            s = s + '\"';
        }
        return s;
    }

    /**
     * add quotes only if we are running on Windows
     */
    public static String addQuotesIfWindows( final String s ) {
        if (MiscUtils.isWindows ()) {
            return addQuotes (s);
        }
        return s;
    }

    /**
     * Converts an underscore separated string to camel case.
     */
    public static String camelizeUnderscored( final String s, final boolean capitalizeFirstLetter ) {

        if (s != null && s.length () != 0) {
            // Example: "MY_FIELD_NAME" with capitalizeFirstLetter false gives "myFieldName".
            // A negative limit keeps every word, even when s holds nothing but underscores.
            final String[] words = s.split ("_", -1);
            String camelS = "";

            // capitalize the first letter, and make the rest lowercase
            // An empty word, from a leading, trailing or doubled underscore, adds nothing.
            if (capitalizeFirstLetter && words[ 0].length () > 0) {
                camelS += words[ 0].substring (0, 1).toUpperCase (Locale.US) + words[ 0].substring (1).toLowerCase (Locale.US);
            } else {
                camelS += words[ 0].toLowerCase (Locale.US);
            }

            // add all the remaining words with the first letter capitalized
            for ( int i = 1; i < words.length; ++i ) {
                if (words[ i].length () > 0) {
                    camelS += words[ i].substring (0, 1).toUpperCase (Locale.US) + words[ i].substring (1).toLowerCase (Locale.US);
                }
            }

            return camelS;
        }

        return s;
    }

    /**
     * Get underscored from camelized.
     * 
     * @param s
     * @param pToUpper
     *            Make it upper case
     */
    public static String underscoreCamelized( final String s, final boolean pToUpper ) {

        if (s != null && s.length () != 0) {

            final StringBuilder b = new StringBuilder (s.length ());
            final String lower = s.toLowerCase (Locale.US);
            boolean wasUpper = false;

            // for each run of upper-case letters, add a separator before it;
            // every letter is copied as its lower-case equivalent
            for ( int i = 0; i < s.length (); i++ ) {
                final char c = s.charAt (i);
                final boolean isUpper = Character.isUpperCase (c);
                // Only the first capital in a run starts a new word, so "XMLFile" gives "xmlfile"
                // with no separator inside the run, while "myField" gives "my_field".
                if (isUpper && !wasUpper) {
                    wasUpper = true;
                    if (i > 0) {
                        // don't put a separator in front
                        b.append ('_');
                    }
                    b.append (lower.charAt (i));
                } else {
                    if (!isUpper) {
                        wasUpper = false;
                    }
                    b.append (lower.charAt (i));
                }
            }

            // Upper-casing is applied after the separators are placed, so "myField" gives
            // "MY_FIELD".
            return pToUpper ? b.toString ().toUpperCase (Locale.US) : b.toString ();
        }

        return s;
    }

    /**
     * escapes double quotes in a command line parameter
     * 
     * @param s
     *            string to escape
     */
    public static String escapeCommandLine( final String s ) {
        final StringBuilder sb = new StringBuilder ();

        // we ignore spaces - and we only bother escaping quotes
        for ( int i = 0; i < s.length (); ++i ) {
            final char c = s.charAt (i);
            switch (c) {
                case '\"':
                    sb.append ("\\").append (c);
                    break;
                default:
                    sb.append (c);
            }
        }
        return sb.toString ();
    }

    public static synchronized Collator getCaseInsensitiveCollator() {
        // Lazy set-up is synchronized, so no thread gets the collator before its strength is set.
        if (sCaseInsensitiveCollator == null) {
            sCaseInsensitiveCollator = Collator.getInstance ();
            // SECONDARY strength ignores case but keeps accent differences.
            sCaseInsensitiveCollator.setStrength (Collator.SECONDARY);
            sCaseInsensitiveCollator.setDecomposition (Collator.CANONICAL_DECOMPOSITION);
        }

        return sCaseInsensitiveCollator;
    }

    public static synchronized Collator getCaseSensitiveCollator() {
        if (sCaseSensitiveCollator == null) {
            sCaseSensitiveCollator = Collator.getInstance ();
            sCaseSensitiveCollator.setStrength (Collator.TERTIARY); // case and accent are sensitive
            sCaseSensitiveCollator.setDecomposition (Collator.CANONICAL_DECOMPOSITION);

        }

        return sCaseSensitiveCollator;
    }

    /**
     * get the characters height using the given string and component
     * 
     * @return the height of the string in pixels
     */
    public static int height( final String s, final Component c ) {
        // The string is not used; the height depends only on the font.
        return c.getFontMetrics (c.getFont ()).getHeight ();
    }

    /**
     * get the characters height using the given string and graphics object
     * 
     * @return the height of the string in pixels
     */
    public static int height( final String s, final Graphics g ) {
        return g.getFontMetrics (g.getFont ()).getHeight ();
    }

    /**
     * returns the plural word based on the count
     * 
     * @param singular
     *            the word as singular
     * @param count
     *            the count of how many of something we have
     * @return the plural word for the count - if the string passed in is null,
     *         the string returned will be null
     */
    public static String pluralize( final String singular, final int count ) {
        if (singular == null) {
            return null;
        }
        return count == 1 ? singular : singular + "s";
    }

    /**
     * remove problematic characters from a filename so it is suitable to get
     * used on filesystems or across network, ie no backslash
     *
     * @param s
     *            filename to sanitize
     * @return filename without problematic characters
     */
    public static String sanitizeFileName( final String s ) {
        // Removes / \ ? % * : | " < > and leaves every other character as it is.
        return s.replaceAll ("[/\\\\?%*:|\"<>]", "");
    }

    /**
     * remove trailing slashes and backslashes from a path
     *
     * @param path
     * @return The path without trailing slashes
     */
    public static String stripTrailingSlashes( final String path ) {

        if (path == null) {
            return null;
        }

        int end;
        // Stops at the first character that is neither slash; an all-slash path gives "".
        for ( end = path.length () - 1; end >= 0 && (path.charAt (end) == '/' || path.charAt (end) == '\\'); end-- ) {
            // we just need to decrement end - it is done in the for() above
        }

        return path.substring (0, end + 1);
    }

    /**
     * Everything above 127 will be converted to a unicode escape sequence
     * (backslash, 'u' and the 4 hex digits of the code unit)
     * 
     * @param p_Input
     * @param upperCaseHex
     *            whether the hex digits are upper case
     */
    public static String toUnicodeEscaped( final String p_Input,
                                           final boolean upperCaseHex ) {
        if (p_Input == null) {
            return null;
        }

        final StringBuffer ret = new StringBuffer ();
        final int maxLoop = p_Input.length ();

        for ( int i = 0; i < maxLoop; i++ ) {
            final char character = p_Input.charAt (i);
            // case ASCII
            if (character <= 127) {
                ret.append (character);
            } else {
                // case not ASCII
                ret.append ("\\u");
                // Get hex and pad with zeroes
                String hexStr = null;
                if (upperCaseHex) {
                    hexStr = Integer.toHexString (character).toUpperCase (Locale.US);
                } else {
                    hexStr = Integer.toHexString (character).toLowerCase (Locale.US);
                }
                final int zeroCount = 4 - hexStr.length ();
                for ( int j = 0; j < zeroCount; j++ ) {
                    ret.append ('0');
                }
                ret.append (hexStr);

            }
        }

        return ret.toString ();
    }

    /**
     * get the characters width using the given string and component
     * 
     * @return the width of the string in pixels
     */
    public static int width( final String s, final Component c ) {
        return c.getFontMetrics (c.getFont ()).stringWidth (s);
    }

    /**
     * get the characters width using the given string and graphics object
     * 
     * @return the width of the string in pixels
     */
    public static int width( final String s, final Graphics g ) {
        return g.getFontMetrics (g.getFont ()).stringWidth (s);
    }
}
