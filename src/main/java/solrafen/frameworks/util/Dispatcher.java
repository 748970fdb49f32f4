package solrafen.frameworks.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.EventListenerList;

/**
 * Provides a thread-specific event queue and callback mechanism. Events are posted on the dispatch queue, and the
 * dispatch thread then sequentially calls each registered listener with these events. Since all events run
 * sequentially on the dispatch thread, they always run sequentially w/o requiring any thread restrictions on processing
 * these events.
 * 
 */
public class Dispatcher extends Thread implements ThreadInvoker {
	private static final String RUNNABLE_EVENT = "Runnable Event";

	/**
	 * The queue is unbounded, so put only blocks if it is interrupted.
	 */
	private LinkedBlockingQueue<DispatchEvent> eventQueue;
	private AtomicBoolean isStop;
	private EventListenerList listeners;

	/**
	 * Create a Dispatcher
	 */
	public Dispatcher() {
		super( "solrafen.frameworks.util.Dispatcher" );
		this.eventQueue = new LinkedBlockingQueue<DispatchEvent>();
		this.isStop = new AtomicBoolean( false );
		this.listeners = new EventListenerList();
		
		// Set up listener to handle runnable events
		addListener( new DispatchEventListener() {
			@Override
			public void handleEvent( DispatchEvent e ) {
				// Uses identity comparison, which works because RUNNABLE_EVENT is the only string
				// passed for these events.
				if ( e.getType() == RUNNABLE_EVENT ) {
					((Runnable)e.getSource()).run();
					e.setHandled( true );
				}
			}
		});
	}

	/**
	 * Add a listener for dispatched events.
	 * 
	 * @param l EventListener
	 */
	public void addListener( DispatchEventListener l )
	{
		listeners.add( DispatchEventListener.class, l );
	}
	
	@Override
	public void invokeLater( Runnable r )
	{
		postEvent( new DispatchEvent( RUNNABLE_EVENT, r ) );
	}

	void notifyListeners( DispatchEvent e ) {
		Object[] aListeners = listeners.getListenerList();
		
	    // The EventListenerList array holds (class, listener) pairs. Walking from the end calls
	    // the newest listener first, and the walk stops once an event is marked handled.
	    for (int i = aListeners.length-2; i>=0; i-=2)
	    {
			((DispatchEventListener)aListeners[i+1]).handleEvent( e );

			if ( e.isHandled() )
				break;
		}
	}

	/**
	 * Post an event to this dispatcher. Events posted after the dispatcher is stopped are dropped.
	 * 
	 * @param e event to be posted.
	 */
	public void postEvent( DispatchEvent e ) {
		// Retries after an interrupt so the event is not lost. The stop check runs first, so
		// events posted after a stop are dropped.
		while ( true ) {
			try {
				if ( this.isStop.get() ) return;

				this.eventQueue.put( e );
				return;
			} catch ( InterruptedException ex ) {
			}
		}
	}

	/**
	 * Remove a listener from this dispatcher
	 * 
	 * @param l DispatchEventListener to be removed
	 */
	public void removeListener( DispatchEventListener l ) {
		listeners.remove( DispatchEventListener.class, l );
	}

	/**
	 * Continually loops waiting for posted events and calls listeners for them. If the dispatcher is stopped while
	 * events queued exist, they will still be processed until the queue is empty.
	 */
	@Override
	public void run() {
		// The loop keeps draining after a stop. It polls, so a stop while the queue is empty ends
		// it within a poll interval.
		while ( (this.eventQueue.size() > 0) || !this.isStop.get() ) {
			try {
				DispatchEvent e = this.eventQueue.poll( 100, TimeUnit.MILLISECONDS );
				if ( e != null )
					notifyListeners( e );
			} catch ( InterruptedException e ) {
			}
		}
	}

	/**
	 * Stop the dispatcher.
	 */
	public void stopDispatching() {
		this.isStop.set( true );
	}
}
