/*
 * Runs queued Workaholic tasks one at a time on a single background thread. add() offers tasks
 * into a queue that holds five, start() submits the worker loop that takes each task and calls
 * labor then inform, and stop() cancels that loop and shuts the executor down. Tasks added before
 * start() wait in the queue until the worker begins.
 */
package com.belrilix.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 *
 * @param <T>
 *            Workaholic
 */
public class SimpleThread<T extends Workaholic> {
	private static final Logger logger = Logger.getLogger(SimpleThread.class);

	private ExecutorService executor;

	private Future<?> future;

	private volatile AtomicBoolean willDie;

	private LinkedBlockingQueue<Workaholic> queue;

	public SimpleThread() {
		this.executor = Executors.newSingleThreadExecutor();
		this.willDie = new AtomicBoolean();
		// With a capacity of five, a sixth pending task is not queued.
		this.queue = new LinkedBlockingQueue<Workaholic>(5);
	}

	public void add(T paWorkaholic) {
		assert paWorkaholic != null;

		// offer does not block: when five tasks are already waiting, the new one is dropped and
		// only a debug line records it.
		if (!this.queue.offer(paWorkaholic)) {
			logger.debug("queue full");
		}
	}

	public void start() {
		this.future = executor.submit(new worker());
	}

	public void stop(boolean paMayInterrupt) {
		// start() must have run first, or future is null. cancel(true) interrupts the blocking
		// take() and the worker returns. cancel(false) does not interrupt, so the loop keeps
		// taking tasks. shutdown lets the executor's thread end once the worker has returned.
		this.future.cancel(paMayInterrupt);
		this.executor.shutdown();
	}

	public static void main(String[] argc) throws InterruptedException {
		PropertyConfigurator.configure("config/log4j.properties");

		final SimpleThread<Workaholic> myThread = new SimpleThread<Workaholic>();
		myThread.start();

		int i = 0;
		logger.debug("\n");
		while (true) {
			final class MsgPusher implements Workaholic {
				String msg;

				MsgPusher(String paMsg) {
					this.msg = paMsg;
				}

				@Override
				public void labor() {
					logger.debug(Thread.currentThread().getName()
							+ " issue msg: " + msg);
				}

				@Override
				public void inform() {
				}
			}

			if (i < 100) {
				// Yielding after each add gives the worker a chance to drain the queue, but any
				// add that finds the queue full is lost.
				myThread.add(new MsgPusher("[" + i + "]" + Utils.genRandStr(5, 8)));
				Thread.yield();
				++i;
			} else {
				Thread.sleep(5000);
				myThread.add(new MsgPusher("fucking beautiful"));
				break;
			}
		}
		myThread.stop(true);
	}

	class worker implements Runnable {
		@Override
		public void run() {

			while (true) {
				try {
					// take blocks until a task arrives, so an idle worker waits here until
					// stop(true) interrupts it.
					Workaholic workaholic = queue.take();
					workaholic.labor();
					workaholic.inform();
				} catch (InterruptedException e) {
					// 被 stop 中断时退出
					return;
				} catch (Exception e) {
					// Any other exception is logged and the loop moves on to the next task; if
					// labor throws, inform is skipped for that task.
					logger.error(e.getMessage(), e);
				}
			}

		}
	}
}
