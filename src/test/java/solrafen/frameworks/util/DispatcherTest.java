/*
 * Exercises Dispatcher, which runs as its own thread, executing queued Runnables and passing
 * posted DispatchEvents to its listeners. It also covers ErrorSupport, which fires ErrorEvents to
 * registered ErrorListeners. Latches let each test wait for work done on the dispatch thread
 * before asserting, and the second test checks that stopDispatching ends the thread.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DispatcherTest {

	@Test
	public void invokeLaterRunsInOrderOnTheDispatchThread() throws Exception {
		final Dispatcher dispatcher = new Dispatcher();
		dispatcher.start();
		final List<String> runs = new ArrayList<String>();
		// Counts down once per task; the wait gives up after five seconds even if not all ran, and
		// the list comparison then reports what is missing.
		final CountDownLatch done = new CountDownLatch(3);
		for (final String name : new String[] { "a", "b", "c" }) {
			dispatcher.invokeLater(new Runnable() {
				public void run() {
					// Records the running thread's name to show each task runs on the dispatcher,
					// not on the caller.
					runs.add(name + "@" + Thread.currentThread().getName());
					done.countDown();
				}
			});
		}
		done.await(5, TimeUnit.SECONDS);
		String thread = "@" + dispatcher.getName();
		// Three tasks queued as a, b, c must run in that order, all on the dispatch thread.
		assertEquals(List.of("a" + thread, "b" + thread, "c" + thread), runs);
	}

	@Test
	public void listenersGetPostedEventsAndStopEndsTheThread() throws Exception {
		Dispatcher dispatcher = new Dispatcher();
		final List<String> types = new ArrayList<String>();
		final CountDownLatch handled = new CountDownLatch(1);
		dispatcher.addListener(new DispatchEventListener() {
			public void handleEvent(DispatchEvent e) {
				types.add(e.getType() + ":" + e.getSource());
				handled.countDown();
			}
		});
		dispatcher.start();
		dispatcher.postEvent(new DispatchEvent("saved", "doc"));
		handled.await(5, TimeUnit.SECONDS);
		// the queue is empty now, so the thread waits for the next event
		Thread.sleep(100);
		// Must wake a thread that is waiting on an empty queue; otherwise join would time out and
		// isAlive would stay true.
		dispatcher.stopDispatching();
		dispatcher.join(2000);
		assertFalse(dispatcher.isAlive());
		assertEquals(List.of("saved:doc"), types);
		// Posting after the thread has ended reaches no listener, so the list keeps its single
		// entry.
		dispatcher.postEvent(new DispatchEvent("late", "doc"));
		assertEquals(1, types.size());
	}

	@Test
	public void errorSupportFiresToItsListeners() {
		ErrorSupport support = new ErrorSupport();
		final List<ErrorEvent> seen = new ArrayList<ErrorEvent>();
		ErrorListener listener = new ErrorListener() {
			public void errorOccurred(ErrorEvent e) {
				seen.add(e);
			}
		};
		support.addErrorListener(listener);
		IllegalStateException cause = new IllegalStateException("broken");
		// Builds an ErrorEvent from source, message and cause for each registered listener; after
		// removal the second fire reaches no one.
		support.fireErrorOccurred(this, "failed", cause);
		support.removeErrorListener(listener);
		support.fireErrorOccurred(this, "unseen", null);
		assertEquals(1, seen.size());
		assertEquals("failed", seen.get(0).getMessage());
		assertEquals(cause, seen.get(0).getCause());
		assertEquals(this, seen.get(0).getSource());
		// Built with only a cause, an ErrorEvent takes the cause's message.
		assertEquals("broken", new ErrorEvent(this, cause).getMessage());
	}
}
