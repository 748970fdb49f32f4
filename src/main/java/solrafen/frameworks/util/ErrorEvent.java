/*
 * Event that carries an error message and an optional cause from a source object to listeners.
 */
package solrafen.frameworks.util;

import java.util.EventObject;

public class ErrorEvent extends EventObject {

    private static final long serialVersionUID = 6596688521061846487L;

    private final Throwable cause;
    private final String message;

    public ErrorEvent( Object pSource, String pMessage ) {
        // The cause is left null.
        this( pSource, pMessage, null );
    }

    public ErrorEvent( Object pSource, String pMessage, Throwable pCause ) {
        super( pSource );
        this.message = pMessage;
        this.cause = pCause;
    }

    /**
     * The message comes from the cause's localized message, so pCause must be non-null, and the
     * message itself may be null.
     */
    public ErrorEvent( Object pSource, Throwable pCause ) {
        this( pSource, pCause.getLocalizedMessage(), pCause );
    }

    public Throwable getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }
}
