package solrafen.frameworks.util;

/**
 * Exception thrown when running another process fails
 *
 */

public class ProcessException extends Exception
{

    /**
     * @param message Context specific message
     */
    public ProcessException(String message)
    {
        super(message);
    }

    /**
     * @param message Context specific message
     * @param cause The earlier error that occurred
     */
    public ProcessException(String message, Throwable cause)
    {
        // Keeps the earlier error so its stack trace is reported with this one.
        super(message, cause);
    }

    /**
     * Fixed serial version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;
}
