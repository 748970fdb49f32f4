package solrafen.frameworks.util;

/**
 * Executes something invoked on a new thread.
 */
public interface ThreadInvoker {

    /**
     * Put some runnable object into an event queue to run later
     * 
     * @param pRunnable
     *            the object to run
     */
    void invokeLater( Runnable pRunnable );

}
