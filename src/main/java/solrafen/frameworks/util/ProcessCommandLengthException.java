package solrafen.frameworks.util;

/**
 * Exception thrown if a process command exceeds a platform specific maximum, 
 * sometimes when building a command line string from a list of arguments
 *
 */
public class ProcessCommandLengthException extends ProcessException
{
    /**
     * @param maxLength The platform specific maximum for command line text
     */
    public ProcessCommandLengthException(int maxLength)
    {
        // Uses the same text as DEFAULT_ERROR with the limit appended, e.g. "Command exceeds
        // maximum length allowed: 32767".
        super("Command exceeds maximum length allowed" + ": " + maxLength);
        this.maxLength = maxLength;
    }
    
    /**
     * @param message Context specific message
     * @param maxLength The platform specific maximum for command line text
     */
    public ProcessCommandLengthException(String message, int maxLength)
    {
        super(message);
        this.maxLength = maxLength;
    }
    
    /**
     * @param message Context specific message
     * @param cause The earlier exception that got thrown
     * @param maxLength The platform specific maximum for command line text
     */
    public ProcessCommandLengthException(String message, Throwable cause, int maxLength)
    {
        super(message, cause);
        this.maxLength = maxLength;
    }
    
    /**
     * @param cause The earlier exception that got thrown
     * @param maxLength The platform specific maximum for command line text
     */
    public ProcessCommandLengthException(Throwable cause, int maxLength)
    {
        super("Command exceeds maximum length allowed" + ": " + maxLength, cause);
        this.maxLength = maxLength;
    }
    
    /**
     * @return The platform specific maximum for command line text
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * The limit that was exceeded, kept so callers can report or retry with it.
     */
    private int maxLength;
    public static final String DEFAULT_ERROR = "Command exceeds maximum length allowed";
    private static final long serialVersionUID = 3003228045805389690L;
}
