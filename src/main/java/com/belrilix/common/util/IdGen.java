package com.belrilix.common.util;

/**
 * 全局唯一id生成器（snowflake式），无需持久化状态。
 * <pre>
 * bit 63      0 (ids are positive)
 * bits 62..22 milliseconds since 2015-01-01T00:00:00Z (41 bits, lasts until 2084)
 * bits 21..17 high part of the server id (0..31)
 * bits 16..12 low part of the server id (0..31)
 * bits 11..0  sequence within the millisecond (0..4095)
 * </pre>
 * Ids from one generator strictly increase as long as the clock does not step back. Two servers
 * with different (high, low) pairs never share an id, and a restarted server does not repeat the
 * ids of its previous run as long as the clock has not been set back past them.
 * If more than 4096 ids are asked for within a millisecond, the generator waits for the next one.
 */
public class IdGen {
	private static final long EPOCH = 1420070400000L; // 2015-01-01T00:00:00Z

	private static final int SEQ_BITS = 12;
	private static final int PART_BITS = 5;
	private static final long SEQ_MASK = (1L << SEQ_BITS) - 1;

	private final long node;

	private long lastMs = -1L;
	private long seq;

	/**
	 * @param high high part of the server id, 0..31
	 * @param low low part of the server id, 0..31
	 */
	public IdGen(int high, int low) {
		this.node = ((long) high << (SEQ_BITS + PART_BITS)) | ((long) low << SEQ_BITS);
	}

	/**
	 * A new id, unique and positive. Thread-safe.
	 */
	public synchronized long getId() {
		long ms = System.currentTimeMillis() - EPOCH;
		if (ms == lastMs) {
			seq = (seq + 1) & SEQ_MASK;
			if (seq == 0) {
				while (ms == lastMs) {
					ms = System.currentTimeMillis() - EPOCH;
				}
			}
		} else {
			seq = 0;
		}
		lastMs = ms;
		return (lastMs << (SEQ_BITS + 2 * PART_BITS)) | node | seq;
	}
}
