package com.belrilix.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** The rules the tables, the timers and the ids rest on. */
public class UtilsTest {

	@Test
	public void csvCellsParseAndBlankCellsGiveNothing() {
		assertArrayEquals(new int[] { 10001, 2 }, Utils.parseIntPair(" 10001:2 "));
		assertNull(Utils.parseIntPair(""));

		TIntIntMap items = new TIntIntHashMap();
		Utils.parseItems2("19001:4;19002:5;19001:1", items);
		Utils.parseItems2("  ", items);
		assertEquals(2, items.size());
		assertEquals(5, items.get(19001));

		List<int[]> triples = new ArrayList<int[]>();
		Utils.parseItems3("1:2:3;4:5:6", triples);
		Utils.parseItems3("", triples);
		assertEquals(2, triples.size());
		assertArrayEquals(new int[] { 4, 5, 6 }, triples.get(1));

		assertEquals(3, Utils.parseIntSeq("1;2;3").size());
		assertEquals(0, Utils.parseIntSeq("").size());
		assertEquals(0, Utils.parseInt("x"));
	}

	@Test
	public void randomRangesIncludeBothEndsAndMixIsReversible() {
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 2000; i++) {
			int r = Utils.rangedRand(3, 5);
			assertTrue(r >= 3 && r <= 5);
			seen.add(r);
		}
		assertEquals(3, seen.size());
		assertTrue(Utils.hitQ(100, 100));
		assertFalse(Utils.hitQ(0, 100));
		assertEquals(10, Utils.limit(12, 0, 10));

		assertArrayEquals(new int[] { 1002, 3 }, Utils.unmix(Utils.mix(1002, 3)));
	}

	@Test
	public void datesAndDelays() {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 17, 10, 0, 0); // a Thursday
		Calendar friday = Utils.getEarliestDate(c, Calendar.FRIDAY, 20, 30, 0);
		assertEquals(18, friday.get(Calendar.DAY_OF_MONTH));
		assertEquals(20, friday.get(Calendar.HOUR_OF_DAY));
		Calendar sameDay = Utils.getEarliestDate(c, Calendar.THURSDAY, 11, 0, 0);
		assertEquals(17, sameDay.get(Calendar.DAY_OF_MONTH));

		assertTrue(Utils.isSameDay(c.getTimeInMillis(), friday.getTimeInMillis() - 86400000L));
		assertFalse(Utils.isSameDay(c.getTime(), friday.getTime()));

		long delay = Utils.getDelay(4, 0, 0);
		assertTrue(delay >= 0 && delay < 86400000L);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(System.currentTimeMillis() + delay + 500);
		assertEquals(4, at.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void idsStayUniqueAcrossThreadsAndServers() throws Exception {
		final IdGen one = new IdGen(0, 1);
		final IdGen two = new IdGen(0, 2);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<List<Long>>> parts = new ArrayList<Future<List<Long>>>();
		for (final IdGen gen : new IdGen[] { one, one, two }) {
			parts.add(pool.submit(() -> {
				List<Long> ids = new ArrayList<Long>();
				for (int i = 0; i < 20000; i++) {
					ids.add(gen.getId());
				}
				return ids;
			}));
		}
		Set<Long> all = new HashSet<Long>();
		for (Future<List<Long>> part : parts) {
			for (long id : part.get()) {
				assertTrue(id > 0);
				all.add(id);
			}
		}
		pool.shutdown();
		assertEquals(60000, all.size());
	}
}
