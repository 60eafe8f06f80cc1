/*
 * Serializes game-DB writes onto one background thread. Callers on any thread queue DatVectors
 * with addObject. run takes them in queue order and writes each one over a pooled connection, with
 * its own commit. Vectors added before start wait in the queue until the thread runs. stop queues
 * a sentinel behind pending work and waits for the thread to finish.
 */
package com.belrilix.game.persist;

import com.belrilix.common.persist.DatVector;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.common.persist.DbHelper;

import java.sql.Connection;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * The one writer of the game DB: vectors are written in the order they are added, each in its
 * own transaction.
 */
public class GameDbThread implements Runnable {
	private static final Logger logger = Logger.getLogger(GameDbThread.class);

	/**
	 * A sentinel matched by identity, never written.
	 */
	private static final DatVector END = new DatVector();

	private final LinkedBlockingQueue<DatVector> queue = new LinkedBlockingQueue<DatVector>();

	private Thread thread;

	private static class LazyHolder {
		public static final GameDbThread INSTANCE = new GameDbThread();
	}

	public static GameDbThread getInst() {
		return LazyHolder.INSTANCE;
	}

	private GameDbThread() {
	}

	public synchronized void start() {
		// A second start while the thread is running does nothing.
		if (thread == null) {
			thread = new Thread(this, "game-db");
			thread.start();
		}
	}

	public void addObject(DatVector vector) {
		queue.add(vector);
	}

	/** Writes what is queued, then ends the thread. */
	public synchronized void stop() throws InterruptedException {
		if (thread != null) {
			queue.add(END);
			// Blocks the caller until everything queued before END has been written.
			thread.join();
			thread = null;
		}
	}

	@Override
	public void run() {
		while (true) {
			DatVector vector;
			try {
				vector = queue.take();
			} catch (InterruptedException e) {
				// An interrupt ends the thread, and vectors still queued are not written.
				return;
			}
			if (vector == END) {
				return;
			}
			write(vector);
		}
	}

	private void write(DatVector vector) {
		Connection conn = DbConnPoolManager.getInst().getGameDbConn();
		// Without a connection the vector is logged and dropped, and the loop goes on.
		if (conn == null) {
			logger.error("lost write: " + vector.getSql() + " / " + vector.getSql1());
			return;
		}
		try {
			// With autocommit off, both statements of a vector are committed together by the
			// commit below.
			conn.setAutoCommit(false);
			DbHelper.saveOrUpdate(vector.getSql(), vector.getObjects(), vector.getSql1(), vector.getListObjects(), conn);
			conn.commit();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Returns the connection to its pool whether or not the write succeeded.
			DbConnPoolManager.close(conn);
		}
	}
}
