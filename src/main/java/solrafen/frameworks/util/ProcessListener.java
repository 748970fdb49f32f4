package solrafen.frameworks.util;

import java.util.EventListener;

/**
 * Interface for reporting information about an external process
 * Up to the user to implement the action that the return values cause
 *
 */
public interface ProcessListener extends EventListener
{
    /**
     * API for reporting information about an external process
     * Up to the user to implement the action that the return values cause
     * 
     * @param exitCode The exitCode of the process
     * @param stdOut The standard output from the process
     * @param stdErr The standard error messages from the process
     */
    public void processFinished(int exitCode, String stdOut, String stdErr);
}
