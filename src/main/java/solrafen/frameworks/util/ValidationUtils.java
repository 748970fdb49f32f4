package solrafen.frameworks.util;

/**
 * Utility methods for different types of validation.
 */
public final class ValidationUtils {

    /**
     * Checks whether a given {@code int} value is between (pLower, pUpper)
     * (open interval)
     * 
     * @param pX
     *            the {@code int} value to check
     * @param pLower
     *            the lower limit, not included
     * @param pUpper
     *            the upper limit, not included
     * @return {@code true} if {@code pLower < pX < pUpper}, {@code false}
     *         otherwise.
     */
    public static boolean isBetweenExclusive( final int pX, final int pLower,
                                              final int pUpper ) {
        // Example: isBetweenExclusive(5, 5, 10) is false and isBetweenExclusive(6, 5, 10) is true.
        return pX > pLower && pX < pUpper;
    }

    /**
     * Checks whether a given {@code int} value is between [pLower, pUpper]
     * (closed interval)
     * 
     * @param pX
     *            the {@code int} value to check
     * @param pLower
     *            the lower limit, included
     * @param pUpper
     *            the upper limit, included
     * @return {@code true} if {@code pLower <= pX <= pUpper}, {@code false}
     *         otherwise.
     */
    public static boolean isBetweenInclusive( final int pX, final int pLower,
                                              final int pUpper ) {
        // If pLower is greater than pUpper, no value passes.
        return pX >= pLower && pX <= pUpper;
    }

    /**
     * Checks whether a given {@code int} value can be used as a port number for
     * as TCP or UDP transfer
     * 
     * @param pPort
     *            the port number
     * @return {@code true} if {@code 0 <= pPort <= 65535}, {@code false}
     *         otherwise.
     */
    public static boolean isPortValid( final int pPort ) {
        // Port 0 is accepted along with 1 to 65535.
        return isBetweenInclusive (pPort, 0, 65535);
    }

}
