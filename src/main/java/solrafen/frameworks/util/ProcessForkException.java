package solrafen.frameworks.util;

/**
 * Exception thrown when an application could not start another process,
 * from an existing process
 * 
 *
 */

public class ProcessForkException extends ProcessException
{
    
    /**
     * No-argument and cause-only forms fall back to "Failed to start process".
     */
    public ProcessForkException()
    {
        super(DEFAULT_ERROR);
    }
    
    /**
     * @param message Context specific message
     */
    public ProcessForkException(String message)
    {
        super(message);
    }
    
    /**
     * @param message Context specific message
     * @param cause The earlier error that occurred
     */
    public ProcessForkException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    /**
     * @param cause The earlier error that occurred
     */
    public ProcessForkException(Throwable cause)
    {
        super(DEFAULT_ERROR, cause);
    }
    
    private static final long serialVersionUID = 958778612428905425L;
    private static final String DEFAULT_ERROR = "Failed to start process";
}
