/*
 * Loads zodiac effect levels from res/ZodiacEffect.csv, where an id is zodiacId*100 + level and
 * each zodiac has levels 1 to 6. Rows are kept in file order, and accumAttrs is a running total of
 * attrs over all earlier rows. The ladder helpers step to the next or previous id across zodiac
 * boundaries, and return 0 at the ends of the table.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class ZodiacEffect extends CsvLoader2 {
	private static final String FILE_NAME = "res/ZodiacEffect.csv";
	public static final int MAX_LEVEL_FOR_A_ZODIAC = 6;
	
	public class Row {
		public int id;
		public int goldCost;
		public TIntIntMap attrs = new TIntIntHashMap();
		/**
		 * For each attribute key, the sum of that attribute over this row and every row before it.
		 */
		public TIntIntMap accumAttrs = new TIntIntHashMap();
		public int[] piece;
	}
	
	private List<Row> contents = new ArrayList<Row>();
	
	private static class LazyHolder {
		public static final ZodiacEffect INSTANCE = new ZodiacEffect();
		static {
			INSTANCE.reload();
		}
	}
	
	public static ZodiacEffect getInst() {
		return LazyHolder.INSTANCE;
	}
	@Override
	protected String getFileName() {return FILE_NAME;}
	@Override
	protected void reset() {
		contents.clear();
	}
	@Override
	protected void realDo(List<String[]> cells) {
		for(String[] cols : cells) {
			Row row = parseLine(cols);
			contents.add(row);
			// The first row starts the running total with its own values.
			if(contents.size() == 1)
				row.accumAttrs.putAll(row.attrs);
			else {
				Row lastRow = contents.get(contents.size() - 2);
				// Adds this row's value to the previous total for each key in it. Example: attr 8
				// is 5 then 3, so the totals are 5 and 8. A key missing from earlier rows would
				// not be carried forward.
				TIntIntIterator iter = lastRow.accumAttrs.iterator();
				while(iter.hasNext()) {
					iter.advance();
					int attr = iter.key();
					row.accumAttrs.put(attr, row.attrs.get(attr) + iter.value());
				}
			}
		}
	}
	
	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.id = Integer.parseInt(cols[0]);

		// Each column is stored under a fixed attribute key, and every row gets the same seven
		// keys.
		row.attrs.put(8, Integer.parseInt(cols[2]));
		row.attrs.put(10, Integer.parseInt(cols[3]));
		row.attrs.put(9, Integer.parseInt(cols[4]));
		row.attrs.put(11, Integer.parseInt(cols[5]));
		row.attrs.put(4, Integer.parseInt(cols[6]));
		row.attrs.put(5, Integer.parseInt(cols[7]));
		row.attrs.put(6, Integer.parseInt(cols[8]));
		
		row.goldCost = Integer.parseInt(cols[9]);
		row.piece = Utils.parseIntPair(cols[10]);
		// A missing or badly formed piece pair aborts the load.
		if(row.piece == null)
			throw new RuntimeException("file[" + FILE_NAME + "] format failed.");
		
		return row;
	}
	
	/**
	 * Example: 106 gives 201, 203 gives 204, and the last row's id gives 0. This relies on the
	 * file ending with the highest id.
	 */
	public int getNextLadder(int effectId) {
		Row lastLadder = contents.get(contents.size() - 1);
		if(lastLadder.id == effectId)
			return 0;
		
		int zodiacId = effectId / 100;
		int ladder = effectId - zodiacId * 100;
		if(ladder == MAX_LEVEL_FOR_A_ZODIAC)
			return (zodiacId + 1) * 100 + 1;
		
		return effectId + 1;
	}
	
	/**
	 * Example: 201 gives 106, 104 gives 103, and the first row's id gives 0.
	 */
	public int getBeforeLadder(int effectId) {
		Row beginLadder = contents.get(0);
		if(beginLadder.id == effectId)
			return 0;
		
		int zodiacId = effectId / 100;
		int ladder = effectId - zodiacId * 100;
		if(ladder == 1)
			return (zodiacId - 1) * 100 + MAX_LEVEL_FOR_A_ZODIAC;
		
		return effectId - 1;
	}
	
	/**
	 * Level 0 means the last level of the previous zodiac: (3, 0) looks up 206, while (1, 0) has
	 * no previous zodiac and returns null.
	 */
	public Row getZodiacEffect(int zodiacId, final int level) {
		int id;
		int effectNo = level;
		if(level == 0) {
			if(zodiacId == 1)
				return null;
			
			effectNo = MAX_LEVEL_FOR_A_ZODIAC;
			--zodiacId;
		}
		
		id = zodiacId * 100 + effectNo;
		for(Row row : contents) {
			if(row.id == id)
				return row;
		}
		
		return null;
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		
		ZodiacEffect inst = ZodiacEffect.getInst();
		for(Row row : inst.contents) {
			System.out.println("ID[" + row.id + "]"
					+ ", before[" + inst.getBeforeLadder(row.id) + "]"
					+ ", next[" + inst.getNextLadder(row.id) + "]"
					+ ", attrs" + row.attrs
					+ ", accum attrs" + row.accumAttrs 
					+ ", Cost[" + row.goldCost + "]"
					+ ", Piece[" + row.piece[0] + ": " + row.piece[1] + "]"
					);
		}
	}
}
