package solrafen.frameworks.util;

import java.util.EventListener;

/**
 * An interface for receiving dispatch events.
 * 
 */
public interface DispatchEventListener extends EventListener {

	/**
	 * Invoked when an event occurs
	 * 
	 * @param e The dispatch event
	 */
	public void handleEvent( DispatchEvent e );
}
