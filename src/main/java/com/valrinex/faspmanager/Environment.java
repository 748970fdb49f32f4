package com.valrinex.faspmanager;

import solrafen.frameworks.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Global settings for fasp Manager and initialization.
 */
public final class Environment {

    /**
     * An explicit path set by the caller always wins over a discovered one, even if discovery
     * already ran.
     */
    private static String fasp2AscpPathProvided = null;
    private static String fasp2AscpPathDiscovered = null;

    private static final Logger LOGGER = LogUtils.getLogger(Environment.class);

    private static String portFilePath = "";

    private static boolean unicodeSupportOn = false;
    private static int mgmtPort = 0;

    private Environment() {
    }

    /**
     * Set the port used for the management socket. If this property is not set or set to 0, the management server
     * socket is started without a requested port.
     * 
     * @param port
     *            The TCP port to bind the Management socket to
     */
    public static void setManagementPort(final int port) {
        mgmtPort = port;
    }

    /**
     * Get the port requested for the Management socket.
     * 
     * @return the requested port, 0 if not set
     */
    public static int getManagementPort() {
        return mgmtPort;
    }

    /**
     * @return The path of ascp (fasp 2.x)
     */
    public static String getFasp2AscpPath() {
        String ascpPath = null;

        if ((fasp2AscpPathProvided != null) && (fasp2AscpPathProvided.length() > 0)) {
            ascpPath = fasp2AscpPathProvided;
        }
        else if ((fasp2AscpPathDiscovered != null) && (fasp2AscpPathDiscovered.length() > 0)) {
            ascpPath = fasp2AscpPathDiscovered;
        }
        else {
            // Discovery runs only while no non-empty path is cached, so a failed search is
            // repeated on every call, each time walking PATH and nearby directories.
            fasp2AscpPathDiscovered = findAscp();
            if ((fasp2AscpPathDiscovered != null) && (fasp2AscpPathDiscovered.length() > 0)) {
                ascpPath = fasp2AscpPathDiscovered;
            }
        }
        return ascpPath;
    }

    /**
     * Search order is the PATH entries first, then the working directory and its neighbours; an
     * empty string, not null, means not found.
     */
    private static String findAscp() {
        String ascpName = "ascp";

        if (System.getProperty("os.name") != null) {
            // Any OS name containing "win" (case-insensitive) gets the ".exe" suffix.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                ascpName += ".exe";
            }
        }

        String ascpInPath = searchSysPath(ascpName);
        if (ascpInPath != null && ascpInPath.length() > 0) {
            fasp2AscpPathDiscovered = ascpInPath;
            return ascpInPath;
        }

        String currentDir = System.getProperty("user.dir");

        String ascpAroundHere = searchAround(currentDir, ascpName);
        if (ascpAroundHere != null && ascpAroundHere.length() > 0) {
            fasp2AscpPathDiscovered = ascpAroundHere;
            return ascpAroundHere;
        }

        return "";
    }

    /**
     * Candidates are checked in order: the directory itself, its immediate subdirectories, its
     * parent, then the parent's subdirectories, so a sibling directory's ascp is found after any
     * under the working directory.
     */
    private static String searchAround(final String currentDir, final String ascpName) {
        List<String> probablePathList = new ArrayList<String>();
        probablePathList.add(currentDir);

        FileFilter dirOnlyFilter = new FileFilter() {
            @Override
            public boolean accept(final File file) {
                return file.isDirectory();
            }
        };

        File dir = new File(currentDir);
        File[] subDirList = dir.listFiles(dirOnlyFilter);
        // listFiles returns null if the directory cannot be read, and a root directory has no
        // parent; either is skipped.
        for (File f : subDirList == null ? new File[0] : subDirList) {
            probablePathList.add(f.getAbsolutePath());
        }

        File parentDir = dir.getParentFile();
        if (parentDir != null) {
            probablePathList.add(dir.getParent());
            subDirList = parentDir.listFiles(dirOnlyFilter);
            for (File f : subDirList == null ? new File[0] : subDirList) {
                probablePathList.add(f.getAbsolutePath());
            }
        }

        Iterator<String> itr = probablePathList.iterator();
        while (itr.hasNext()) {
            String ascpPath = itr.next() + File.separator + ascpName;
            File fp = new File(ascpPath);
            if (fp.exists()) {
                try {
                    // The canonical path resolves symlinks and "..", so the returned value does
                    // not depend on how it was reached.
                    return fp.getCanonicalPath();
                }
                catch (IOException e) {
                    LOGGER.info("Unable to use ascp found at: " + fp.getAbsolutePath());
                }
            }
        }
        return null;
    }

    private static String searchSysPath(final String ascpName) {
        // Throws NullPointerException if PATH is unset. Empty PATH entries produce a path relative
        // to the working directory.
        String[] pathList = System.getenv("PATH").split(File.pathSeparator);

        for (String path : pathList) {
            File f = new File(path + File.separator + ascpName);
            if (f.exists()) {
                try {
                    return f.getCanonicalPath();
                }
                catch (IOException e) {
                    LOGGER.info("Ignoring ascp found at: " + f.getPath());
                }
            }
        }
        return null;
    }

    /**
     * For internal use only. Call this to get the file path of the non-highports mgmt socket port file
     * 
     * @return the path for the port file
     */
    public static String getPortFilePath() {
        // The path is computed once and cached; a failure is not cached, so the next call tries
        // again.
        if (portFilePath.length() > 0) { return portFilePath; }

        // Look for a stack frame whose method name is main
        StackTraceElement main = null;
        final Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        for (final Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
            final StackTraceElement[] trace = entry.getValue();
            // The bottom frame of each thread is its entry point, so this picks the first thread
            // started from a main method; map iteration order decides between several.
            if (trace.length > 0 && "main".equals(trace[trace.length - 1].getMethodName())) {
                main = trace[trace.length - 1];
                break;
            }
        }
        if (main == null) {
            // Didn't find "main", so hitch a ride on an unrelated name
            final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // Falls back to the entry method of the calling thread, typically Thread.run, so its
            // class name is used instead.
            main = trace[trace.length - 1];
        }

        final String mainClass = main.getClassName();
        // The user name and millisecond timestamp keep several processes and users from sharing a
        // file, e.g. "App.alice.1700000000000.optport".
        final String portFileName = mainClass + "." + System.getProperty("user.name") + "." + new Date().getTime() + ".optport";

        final StringBuilder sb = new StringBuilder();
        // This goes two levels up from the ascp executable itself, so an ascp at X/bin/ascp gives
        // X/var/run/solrafen after canonicalisation. If ascp was not found the string starts with
        // "null".
        sb.append(getFasp2AscpPath());
        sb.append(File.separator).append("..");
        sb.append(File.separator).append("..");
        sb.append(File.separator).append("var");
        sb.append(File.separator).append("run");
        sb.append(File.separator).append("solrafen");
        sb.append(File.separator).append(portFileName);

        String tPath = sb.toString();
        try {
            tPath = new File(tPath).getCanonicalPath();
        }
        catch (final IOException e) {
            // On failure null is returned, and callers building a File from it will throw.
            return null;
        }

        portFilePath = tPath;
        return portFilePath;
    }

    /**
     * @return true if unicode support has been turned on
     */
    public static boolean isUnicodeSupportOn() {
        return unicodeSupportOn;
    }

    static void logSettings() {
        String logString = "Environment:\n";
        // This may trigger ascp discovery as a side effect, and evaluates the getter three times.
        if (getFasp2AscpPath() != null && getFasp2AscpPath().length() > 0) {
            logString += "scp path (fasp 2): " + getFasp2AscpPath() + "\n";
        }
        logString += "unicode: " + (isUnicodeSupportOn() ? "on" : "off");
        LOGGER.debug(logString);
    }

    /**
     * Set the path of the fasp 2 ascp tool provided with FaspManager. If not set, ascp is searched on the OS path and
     * around the current directory.
     * 
     * @param fasp2ScpPath
     *            the path of ascp
     */
    public static void setFasp2ScpPath(final String fasp2ScpPath) {
        fasp2AscpPathProvided = fasp2ScpPath;
    }

    /**
     * Turn on or off unicode support. By default it is off.
     * 
     * @param unicodeSupportOn
     *            <code>true</code> to turn on the unicode support, <code>false</code> to turn it off
     */
    public static void setUnicodeSupportOn(final boolean unicodeSupportOn) {
        Environment.unicodeSupportOn = unicodeSupportOn;
    }

    /**
     * Runs "ascp -A" and returns the text after "ascp version " on the first line containing it,
     * "" if no line matches, or "Unknown" if the process cannot be launched.
     */
    public static String getFaspVersion() throws InitializationException {
        final String ascpPath = getFasp2AscpPath();
        if (ascpPath == null || ascpPath.length() == 0) { throw new InitializationException("ascp.exe not found"); }

        final String[] processArgs = { ascpPath, "-A" };

        Process proc = null;
        try {
            proc = new ProcessBuilder(processArgs).start();
        }
        catch (final IOException e) {
            return "Unknown";
        }
        final InputStreamReader isr = new InputStreamReader(proc.getInputStream());
        final BufferedReader br = new BufferedReader(isr);

        String line;
        String ascpVer = "";
        final String prefix = "ascp version ";
        try {
            while ((line = br.readLine()) != null) {
                // The match is case-insensitive, and so is the search for where the version starts.
                if (line.toLowerCase().contains(prefix)) {
                    ascpVer = ascpVer + line.substring(line.toLowerCase().indexOf(prefix) + prefix.length());
                    break;
                }
            }
        }
        catch (final IOException e) {
            throw new InitializationException("Failed parsing ascp output", e);
        }
        finally {
            IOUtils.closeQuietly(br, proc.getErrorStream(), proc.getOutputStream());
            // Once the version is read the process is not needed any more.
            proc.destroy();
        }

        return ascpVer;
    }
}
