/*
 * Holds a Guava table of closed value ranges, one for each attribute id and each of seven level
 * tiers (1, 10, 20, …, 60), loaded from res/ItemRefineInterval.csv. offerRandAttr and
 * offer1StarAttr draw values, and getStars grades a value on a 0–5 star scale. All three look up
 * the exact (attribute, level) cell, so level must be one of the seven tier keys.
 */
package com.belrilix.game.designer;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Range;
import com.google.common.collect.Table;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.PropertyConfigurator;

public class ItemRefineInterval extends CsvLoader2 {
	private static final String FILE_NAME = "res/ItemRefineInterval.csv";

	private static class LazyHolder {
		public static final ItemRefineInterval INSTANCE = new ItemRefineInterval();
		static { INSTANCE.reload(); }
	}	
	public static ItemRefineInterval getInst() {
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * Splits the range into five equal slices and rounds up. For [10, 29] the width is 20: attr 10
	 * gives 0 stars, attr 11 gives ceil(0.25) = 1, and attr 29 gives ceil(4.75) = 5.
	 */
	public int getStars(int type, int level, int attr) {
		Range<Integer> ran = intervals.get(type, level);
		int low = ran.lowerEndpoint();
		int width = ran.upperEndpoint() - low + 1;
		float stars = (attr - low) / (float)width * 5.0F;
		
		return (int)Math.ceil(stars);
	}
	public boolean isHoldAttr(int attrId) {
		return intervals.containsRow(attrId);
	}
	/**
	 * For [10, 29], max = (int)(10 + 20 / 5.0) = 14, so the draw stays within 10 to 14. getStars
	 * maps 11 to 14 to one star and 10 to zero.
	 */
	public int offer1StarAttr(int attrId, int level) {
		Range<Integer> ran = intervals.get(attrId, level);
		if (ran == null) {
			throw new RuntimeException(ProtoBasis.eErrorCode.INTERNAL_ERROR.name());
		}
		
		// lowest fifth of the interval
		int min = ran.lowerEndpoint();
		int max = (int)(min + (ran.upperEndpoint() - min + 1) / 5.0F);
		return Utils.rangedRand(min, max);
	}
	public int offerRandAttr(int attrId, int level) {
		Range<Integer> ran = intervals.get(attrId, level);
		return Utils.rangedRand(ran.lowerEndpoint(), ran.upperEndpoint());
	}
	
	public static void main(String []args) {
        PropertyConfigurator.configure("config/log4j.properties");		
		
		ItemRefineInterval inst = getInst();

		List<Integer> keys = new ArrayList<Integer>();
		// Column keys are sorted so each attribute prints its tiers in ascending order; row order
		// follows the hash table.
		keys.addAll(inst.intervals.columnKeySet());
		Collections.sort(keys);
		for (Integer attrId : inst.intervals.rowKeySet()) {
			for (Integer lvl : keys) {
				System.out.println("type[" + attrId + "], lv[" + lvl + "], attr" 
						+ inst.intervals.get(attrId, lvl) + "");
			}
		}
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		intervals.clear();
	}

	@Override
	protected void realDo(List<String[]> list) {
		for (String []items : list) {
			parseLine(items);
		}
	}

	/**
	 * Column 0 is the attribute id, and columns 1 to 7 are min/max pairs for tiers 1, 10, 20, 30,
	 * 40, 50 and 60 in that order. Range.closed throws IllegalArgumentException if a min exceeds
	 * its max.
	 */
	private void parseLine(String []items) {
		int attrId = Integer.parseInt(items[0]);
		
		int [] pair = Utils.parseIntPair(items[1]);
		intervals.put(attrId, 1, Range.closed(pair[0], pair[1]));
		
		pair = Utils.parseIntPair(items[2]);
		intervals.put(attrId, 10, Range.closed(pair[0], pair[1]));

		pair = Utils.parseIntPair(items[3]);
		intervals.put(attrId, 20, Range.closed(pair[0], pair[1]));
		
		pair = Utils.parseIntPair(items[4]);
		intervals.put(attrId, 30, Range.closed(pair[0], pair[1]));

		pair = Utils.parseIntPair(items[5]);
		intervals.put(attrId, 40, Range.closed(pair[0], pair[1]));
		
		pair = Utils.parseIntPair(items[6]);
		intervals.put(attrId, 50, Range.closed(pair[0], pair[1]));

		pair = Utils.parseIntPair(items[7]);
		intervals.put(attrId, 60, Range.closed(pair[0], pair[1]));
	}
	
	private Table<Integer, Integer, Range<Integer>> intervals = HashBasedTable.create();
}
