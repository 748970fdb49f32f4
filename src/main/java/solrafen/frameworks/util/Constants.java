/*
 * Shared limits: caps on host name and user name length, port ranges split into well-known 1–1023,
 * registered 1024–49151 and ephemeral 49152–65535, and UNLIMITED markers at the int and long
 * maxima.
 */
package solrafen.frameworks.util;

public final class Constants {
    private Constants() {}

    public static String EMPTY_STR = "";

    /**
     * Read once from the system property when the class loads.
     */
    public static String LINE_SEPARATOR =
        System.getProperty( "line.separator" );

    public static final int HOST_MAX = 256;

    public static final int PORT_EPHEMERAL_MAX = 65535;
    public static final int PORT_EPHEMERAL_MIN = 49152;
    public static final int PORT_MAX = 65535;
    public static final int PORT_MIN = 0;
    public static final int PORT_REGISTERED_MAX = 49151;
    public static final int PORT_REGISTERED_MIN = 1024;
    public static final int PORT_WELL_KNOWN_MAX = 1023;
    public static final int PORT_WELL_KNOWN_MIN = 1;

    public static final int UNLIMITED = Integer.MAX_VALUE;
    public static final long UNLIMITEDL = Long.MAX_VALUE;

    public static final int USERNAME_MAX = 256;
}
