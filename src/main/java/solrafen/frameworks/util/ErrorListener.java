package solrafen.frameworks.util;

import java.util.EventListener;

/**
 * A class that wishes to be notified of error events must implement this interface
 * 
 */
public interface ErrorListener extends EventListener {

    /**
     * Invoked when an error occurs
     * @param pE
     */
    public void errorOccurred( ErrorEvent pE );
}
