package solrafen.frameworks.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Utility class to access default applications for different file extensions on
 * Windows.
 */
public class WindowsRegistry {

    /**
     * <code>Exception</code> to be thrown when we cannot access the windows
     * registry.
     */
    @SuppressWarnings("serial")
    public static class RegistryAccessException extends Exception {

        /**
         * Creates a new exception with a cause
         * 
         * @param p_Message
         *            message
         * @param p_Cause
         *            cause
         */
        RegistryAccessException( final String p_Message, final Throwable p_Cause ) {
            super (p_Message, p_Cause);
        }

        /**
         * Creates a new exception without a cause
         * 
         * @param p_Message
         *            message
         */
        RegistryAccessException( final String p_Message ) {
            super (p_Message, null);
        }

    }
    // type returned when querying the registry
    private static final String REGSTR_TOKEN = "REG_SZ"; //$NON-NLS-1$
    // registry path where we can find folders association
    private static final String SHELL_FOLDERS_KEY = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders"; //$NON-NLS-1$

    public static String getDesktopPath() throws ProcessException {
        return query (SHELL_FOLDERS_KEY, "Desktop"); //$NON-NLS-1$
    }

    /**
     * Returns the user <code>LocalAppData</code> folder
     * 
     * @return the user <code>LocalAppData</code> folder
     * @throws ProcessException
     */
    public static String getLocalAppDataPath() throws ProcessException {
        return query (SHELL_FOLDERS_KEY, "Local AppData");
    }

    /**
     * Return associated data for a given key
     * 
     * @param keyName
     *            registry key
     * @param valueName
     *            registry value name
     * @return associated registry data
     * @throws ProcessException
     */
    public static String query( final String keyName, final String valueName )
                                                                               throws ProcessException {
        // Index 0 of the result is read as the command's standard output, and a value that has no
        // REG_SZ token gives null.
        final String[] result = ProcessUtils.execProcessAndWait (new String[] {
                "reg",
                "query",
                StringUtils.addQuotes (keyName),
                "/v",
                StringUtils.addQuotes (valueName)}, null);

        final int pos = result[ 0].indexOf (REGSTR_TOKEN);
        if (pos == -1) {
            return null;
        }
        // Everything after REG_SZ is trimmed and returned, so spaces inside the data survive.
        return result[ 0].substring (pos + REGSTR_TOKEN.length ()).trim ();

    }

    /**
     * Parse a default <code>reg query</code> value to something usable. There
     * are 4 case, patterns we have to deal with, because space and tab
     * cannot be trusted. We just look for multiple spaces or tab:<br>
     * CASE 0 = missing values, in which case Default will be empty and value
     * NULL missing as well:<br>
     * 
     * <pre>
     * (Default)                                   REG_SZ    (value not set)
     * </pre>
     * 
     * CASE 1 no spaces:<br>
     * 
     * <pre>
     * (Default)  REG_SZ rundll32 shimgvw.dll,ImageView_Fullscreen %1
     * </pre>
     * 
     * CASE 2 one or more spaces (not tabs) as delimiter between REG_SZ and
     * data:<br>
     * 
     * <pre>
     *     (Default)    REG_SZ Url: URL:WeatherBug Protocol
     * </pre>
     * 
     * CASE 3 has more than one space (or mix of spaces and tabs)
     * between REG_SZ and the data:<br>
     * 
     * <pre>
     *     (Default)    REG_SZ   "C:\Program Files\QNXSDE\7.1.0\ide\eclipse.exe" -data "%1"
     * </pre>
     * 
     * @param p_RegOutput
     *            the reg query stdout output
     * @param p_RegPath
     *            the queried registry path
     * @return the default value for the key
     * @throws RegistryAccessException
     */
    static String parseDefaultRegValue( final String p_RegOutput,
                                        final String p_RegPath )
                                                                throws RegistryAccessException {
        // Lines are split on "\n" and each is trimmed, which also drops the "\r" from CRLF output.
        String[] output = p_RegOutput.trim ().split ("\n"); //$NON-NLS-1$

        int indexOfPath = -1;
        for ( int i = 0; i < output.length; i++ ) {
            output[ i] = output[ i].trim ();
            // The last line that equals the queried path wins; the value line is expected right
            // after it.
            if (p_RegPath.equals (output[ i])) {
                indexOfPath = i;
            }
        }

        if (indexOfPath < 0) {
            throw new RegistryAccessException ("Unexpected registry query result: " + p_RegOutput + " for: " + p_RegPath);
        }

        // If the path is on the last line, this index throws ArrayIndexOutOfBoundsException rather
        // than RegistryAccessException.
        final String value = output[ indexOfPath + 1];
        // assume Tab if exists
        output = value.split ("\t");
        // case 1 and 3
        if (output.length == 1) {
            final StringTokenizer tok = new StringTokenizer (value, " "); //$NON-NLS-1$
            final ArrayList<String> l = new ArrayList<String> ();
            while ( tok.hasMoreTokens () ) {
                l.add (tok.nextToken ().trim ());
            }
            output = l.toArray (new String[ 0]);

            // for case 3, recompile the command from eclipse.exe to the last arg
            if (output.length > 3) {
                final String[] tmp = new String[ 3];
                tmp[ 0] = output[ 0];
                tmp[ 1] = output[ 1];
                boolean quote = false;
                // we find out if any of the arguments contains a space
                // if they do, then we will have to quote them all
                // ex: if we have: eclipse.exe -data "%1" -arg1 -arg2
                // then it will become "eclipse.exe" -data "%1" -arg1 -arg2
                for ( int i = 2; i < output.length; i++ ) {
                    // Tokens come from splitting on spaces, so none can contain a space here and
                    // quote stays false.
                    if (output[ i].indexOf (' ') >= 0) {
                        quote = true;
                    }
                }
                for ( int i = 2; i < output.length; i++ ) {
                    if (output[ i].length () > 0 && output[ i].charAt (0) != '"' && quote) {
                        output[ i] = "\"" + output[ i] + "\"";
                    }
                }
                for ( int i = 3; i < output.length; i++ ) {
                    output[ 2] += " " + output[ i];
                }
                tmp[ 2] = output[ 2];
                output = tmp;
            }
        }

        // Any shape other than name, type and data is rejected, which includes the "(value not
        // set)" case.
        if (output.length != 3) {
            throw new RegistryAccessException ("Unexpected registry value: <" + value + "> for: " + p_RegPath);
        }

        for ( int i = 0; i < output.length; i++ ) {
            output[ i] = output[ i].trim ();
        }

        return output[ 2];
    }

    /**
     * Split a string separated by spaces and un-quote components. This is a bit
     * borderline. Consider: "c:UpjecProjFileName" "c:UpjecUpjDocViewer.exe"
     * "%1" VS. "c:UpjecProjFileName" "c:UpjecUpjDocViewer.exe"
     * "c:UpjecProj.upj" VS. rundll32 VS. shimgvw.dll , ... VS. "c:\Program
     * Files\Cisco Systems\Launcher\Launcher.exe" "-pipe=no" "-argument=\"%1"
     * \""
     * 
     * @param p_Value
     *            value to scan, must not be <code>null</code>
     * @return tokens of the value without the leading and trailing quotation
     *         marks
     */
    static String[] splitUnquote( final String p_Value ) {
        // If originally started with a double quote, a token ends where a quote meets a space, so a
        // quoted path may be followed by unquoted arguments
        String[] result = p_Value.charAt (0) == '"' ? p_Value.split ("\" \"|\" | \"") : p_Value.split (" ");

        for ( int i = 0; i < result.length; i++ ) {
            result[ i] = result[ i].trim ();
        }

        // Trim leading and trailing quote
        if (result[ 0].charAt (0) == '"') {
            result[ 0] = result[ 0].substring (1);
        }

        final int index = result.length - 1;
        // Only the outer quotes of the whole value are removed; the inner quotes are consumed by
        // the split.
        if (result[ index].charAt (result[ index].length () - 1) == '"') {
            result[ index] = result[ index].substring (0, result[ index].length () - 1);
        }

        return result;

    }

    /**
     * A string may contain environment variables, we do not want that. (ex.:
     * %COMSPEC%). Variables that are set are replaced by their values.
     * 
     * @param p_FilePath
     * @return the path with known environment variables substituted
     */
    static String substituteEnv( String p_FilePath ) {
        final ArrayList<int[]> vars = new ArrayList<int[]> ();
        int idx = -1;
        // The percent signs pair up in order; an unmatched trailing % is ignored and stays in the
        // text.
        for ( int i = 0; i < p_FilePath.length (); i++ ) {
            if (p_FilePath.charAt (i) == '%') {
                if (idx < 0) {
                    idx = i;
                } else {
                    vars.add (new int[] { idx, i});
                    idx = -1;
                }
            }
        }
        // Replacing from the last pair backwards keeps the earlier offsets valid while the string
        // changes length.
        for ( int i = vars.size () - 1; i >= 0; i-- ) {
            final int[] ids = vars.get (i);
            // The offsets eliminate the % signs
            final String envVar = p_FilePath.substring (ids[ 0] + 1, ids[ 1]);
            final String value = System.getenv (envVar);
            // Unknown variables are left as %NAME%.
            if (value != null) {
                p_FilePath = p_FilePath.substring (0, ids[ 0]) + value + p_FilePath.substring (ids[ 1] + 1, p_FilePath.length ());
            }
        }
        return p_FilePath;
    }

    /**
     * Get the command to be run when a file type is launched under windows
     * 
     * @param p_Extension
     *            extension for which we want to know the command
     * @return the command line
     * @throws RegistryAccessException
     */
    public static String getShellCommand( final String p_Extension )
                                                                    throws RegistryAccessException {
        if (MiscUtils.isWindows ()) {

            // Get the mapping file ext <-> Windows file
            String[] ret = null;
            String registryPath = "HKEY_CLASSES_ROOT\\" + p_Extension; //$NON-NLS-1$
            try {
                ret = ProcessUtils.execProcessAndWait (new String[] {
                        "reg",
                        "query",
                        registryPath,
                        "/ve"}, null);
            } catch ( final Exception ex ) {
                throw new RegistryAccessException ("Error while checking the registry for extension: " + p_Extension, ex);
            }
            // A non-zero exit code means no association
            if (Integer.parseInt (ret[ 2]) != 0) {
                throw new RegistryAccessException ("No file association found for extension: " + p_Extension);
            }
            // The default value of the extension key names the file type, which is looked up under
            // HKEY_CLASSES_ROOT in the next step.
            final String data = parseDefaultRegValue (ret[ 0], registryPath);

            // Now, get the command associated to the extension Windows file
            ret = null;
            registryPath = "HKEY_CLASSES_ROOT\\" + data + "\\Shell\\Open\\Command"; //$NON-NLS-1$ //$NON-NLS-2$
            try {
                ret = ProcessUtils.execProcessAndWait (new String[] {
                        "reg",
                        "query",
                        registryPath,
                        "/ve"}, null);
            } catch ( final Exception ex ) {
                throw new RegistryAccessException ("Error while retrieving shell command in the registry for extension: "
                        + p_Extension,
                        ex);
            }
            if (Integer.parseInt (ret[ 2]) != 0) {
                throw new RegistryAccessException ("No shell command found for extension: " + p_Extension);
            }
            return parseDefaultRegValue (ret[ 0], registryPath);
        } else {
            throw new IllegalStateException ("Not a Windows OS.");
        }
    }

    public static String getAssociatedApplication( final String p_Extension )
                                                                             throws RegistryAccessException {
        final String shellCommand = getShellCommand (p_Extension);
        // The first token, with its quotes removed, is taken as the executable path.
        return substituteEnv (splitUnquote (shellCommand)[ 0]);
    }

}
