package solrafen.frameworks.util;

/**
 * This class implements the XfcCookie struct and operations. It is used to keep
 * track of the external program that generated the transfer, the session ID for
 * that program, and the job id.
 */
public class XferCookie {
    /**
     * The session id for the originator program, which has its own
     * internal session ID.
     */
    public String sessionId;
    /** The originator program, ex: solrafen.scp */
    public String source;
    /** The id for this job */
    public String jobId;
    /** The name carried by the cookie */
    public String name;

    /**
     * Constructor
     * 
     * @param cookie
     *            The cookie in the format source:sessionid:ext1:ext2...
     */
    public XferCookie(String cookie) {
        sessionId = "";
        source = "";
        jobId = "";
        name = "";

        // A null cookie leaves every field as an empty string, never null.
        if (cookie == null) return;
        // split drops trailing empty parts, and ":x" gives source "" and session "x"; a lone ":"
        // gives an empty array, so [0] throws.
        String[] cookieParts = cookie.split(":");
        if (cookieParts[0].length() > 0)
            source = cookieParts[0];
        if (cookieParts.length >= 2)
            sessionId = cookieParts[1];
        // For scp, the third part is the name and the job id reuses the session id. For sync, the
        // third part is the job id, the fourth is skipped, and the fifth is the name.
        if (source.contains("solrafen.scp")) {
            if (cookieParts.length >= 3)
                name = cookieParts[2];
            jobId = sessionId;
        } else if (source.contains("solrafen.sync")) {
            if (cookieParts.length >= 3)
                jobId = cookieParts[2];
            if (cookieParts.length >= 4)
                ;// reserved
            if (cookieParts.length >= 5)
                name = cookieParts[4];
        }
    }
}
