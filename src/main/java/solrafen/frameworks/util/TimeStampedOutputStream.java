package solrafen.frameworks.util;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An output stream that adds a date stamp at the begining of each line written
 * to the underlying stream. This is helpful for debugging. This can optionnaly
 * include thread info.
 */
public class TimeStampedOutputStream extends OutputStream {

    private OutputStream m_OS;

    private static String LINE_SEPARATOR;

    private boolean m_ThreadInfoEnabled;
    private boolean m_TSEnabled;

    /**
     * SimpleDateFormat is not thread-safe; getTS() is synchronized so that this one instance is
     * shared safely.
     */
    private DateFormat m_Formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
    private Date m_Date = new Date ();

    // Simple string matching state machine
    // to know when to add a timestamp
    private int m_MatchStatus = 0;
    /**
     * Starts true so that the very first byte written is preceded by a stamp.
     */
    private boolean m_StampPending = true;
    static {
        try {
            LINE_SEPARATOR = System.getProperty ("line.separator");
        } catch ( final SecurityException e ) {
            // property not readable - fall back to newline
            LINE_SEPARATOR = "\n";
        }
    }

    /**
     * Creates a new time stamper.
     * 
     * @param out
     *            The underlying output stream that will get the timestamped
     *            data
     * @param p_TimeStamp
     *            True if some time stamp should be added
     * @param p_ThreadStamp
     *            True if thread id should be displayed
     */
    public TimeStampedOutputStream( final OutputStream out,
                                    final boolean p_TimeStamp,
                                    final boolean p_ThreadStamp ) {
        m_OS = out;
        m_ThreadInfoEnabled = p_ThreadStamp;
        m_TSEnabled = p_TimeStamp;
    }

    /**
     * Creates a new time stamper. By default the timestamp and thread stamp are
     * enabled. See <code>TimeStampedOutputStream(out,boolean,boolean)</code>
     * for more details.
     * 
     * @param out
     *            The underlying output stream that will get the timestamped
     *            data
     */
    public TimeStampedOutputStream( final OutputStream out ) {
        this (out, true, true);
    }

    private synchronized String getTS() {
        String res = "";
        if (m_ThreadInfoEnabled) {
            res = "[" + Thread.currentThread ().getName () + "] ";
        }
        if (m_TSEnabled) {
            m_Date.setTime (System.currentTimeMillis ());
            return m_Formatter.format (m_Date) + " : " + res;
        }
        return res;
    }

    /**
     * Routing everything through write(int) keeps the separator matching correct across all buffer
     * boundaries.
     */
    @Override
    public synchronized void write( final byte[] b ) throws IOException {
        // Here we go through write(b[i]) to simplify logic
        write (b, 0, b.length);
    }

    @Override
    public synchronized void write( final byte[] b, final int off,
                                    final int len ) throws IOException {
        // Here we go through write(b[i]) to simplify logic
        for ( int i = 0; i < len; i++ ) {
            write (b[ off + i]);
        }
    }

    @Override
    public synchronized void write( final int b ) throws IOException {
        // Write the byte
        superWrite (b);
        // Check if we are in the middle of a line separator
        // (possibly over 2 chars with the \r\n on Windows)
        if ((byte) b == LINE_SEPARATOR.charAt (m_MatchStatus)) {
            m_MatchStatus++;
            if (m_MatchStatus == LINE_SEPARATOR.length ()) {
                // we finished matching the current line separator
                // We now requests a new time stamp for next write
                m_StampPending = true;
                m_MatchStatus = 0;
            } // Else we are still matching current line separator
        } else {
            m_MatchStatus = 0;
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        m_OS.flush ();
    }

    @Override
    public synchronized void close() throws IOException {
        m_OS.close ();
    }

    /**
     * Effectively write data to the underlying stream + stamps if needed.
     * 
     * @param b
     * @throws IOException
     */
    protected void superWrite( final int b ) throws IOException {
        // flush the timestamp if needed
        stampIfPending ();
        // Write the caller byte
        m_OS.write (b);
    }

    /**
     * Emit a timestamp if one was requested.
     * 
     * @throws IOException
     */
    protected void stampIfPending() throws IOException {
        if (m_StampPending) {
            m_StampPending = false;
            // The stamp uses the platform default charset.
            m_OS.write (getTS ().getBytes ());
        }
    }
}
