/*
 * Records each call the scheduled jobs make as one argument list in a blocking queue, so tests can
 * poll for each call with a timeout. slow also tracks how many calls run at once and waits up to
 * 300 ms unless interrupt releases it.
 */
package gov.va.med.fw.scheduling;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Service bean called by the scheduled jobs of the tests; records its calls. */
public class RecordingService {
	final BlockingQueue<List> calls = new LinkedBlockingQueue<List>();
	final CountDownLatch interrupted = new CountDownLatch(1);
	/**
	 * maxRunning keeps the highest number of concurrent slow calls seen; the stateful job test
	 * expects 1.
	 */
	final AtomicInteger running = new AtomicInteger(), maxRunning = new AtomicInteger();

	public void run() { calls.add(Arrays.asList()); }
	public void run(Object a) { calls.add(Arrays.asList(a)); }
	public void run(Object a, Object b) { calls.add(Arrays.asList(a, b)); }

	/** Runs 300 ms unless interrupted. */
	public void slow() throws InterruptedException {
		maxRunning.set(Math.max(maxRunning.get(), running.incrementAndGet()));
		calls.add(Arrays.asList("slow"));
		// The latch has count one, so once interrupt is called every later slow call returns at
		// once.
		interrupted.await(300, TimeUnit.MILLISECONDS);
		running.decrementAndGet();
	}

	public void interrupt() { interrupted.countDown(); }
}
