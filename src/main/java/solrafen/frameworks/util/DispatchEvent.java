package solrafen.frameworks.util;

import java.util.EventObject;

/**
 * An event queued on a {@link Dispatcher}. Its type is kept as the very String it was given.
 */
public class DispatchEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String type;
    /**
     * Every new event starts unhandled; only setHandled changes that.
     */
    private boolean handled = false;

    public DispatchEvent( String pType, Object pSource ) {
        super( pSource );
        this.type = pType;
    }

    public String getType() {
        return type;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled( boolean pHandled ) {
        this.handled = pHandled;
    }
}
