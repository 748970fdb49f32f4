package solrafen.frameworks.util;

import javax.swing.event.EventListenerList;

/**
 * Use this if you are going to implement an event producer that wants to send
 * error events. Then you would have an ErrorSupport member and add methods
 * add/removeErrorListener, firing errors via it
 */
public class ErrorSupport {
    
    private EventListenerList listenerList;

    public ErrorSupport() {
        listenerList = new EventListenerList();
    }
    
    public void addErrorListener( ErrorListener l ) {
        listenerList.add( ErrorListener.class, l );
    }
    public void fireErrorOccurred( Object source, String message, Throwable cause ) {
        ErrorEvent e = new ErrorEvent( source, message, cause );
        
        Object[] listeners = listenerList.getListenerList();
        
        // Listeners are notified newest first. Only entries registered under ErrorListener.class
        // are called.
        for ( int i = listeners.length-2; i >= 0; i -= 2 ) {
            if ( listeners[i] == ErrorListener.class )
                ((ErrorListener)listeners[i+1]).errorOccurred( e );
        }
    }
    public void removeErrorListener( ErrorListener l ) {
        listenerList.remove( ErrorListener.class, l );
    }
}
