package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;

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
		final CountDownLatch done = new CountDownLatch(3);
		for (final String name : new String[] { "a", "b", "c" }) {
			dispatcher.invokeLater(new Runnable() {
				public void run() {
					runs.add(name + "@" + Thread.currentThread().getName());
					done.countDown();
				}
			});
		}
		done.await(5, TimeUnit.SECONDS);
		String thread = "@" + dispatcher.getName();
		assertEquals(List.of("a" + thread, "b" + thread, "c" + thread), runs);
	}
}
