/*
 * Loads per-kind strengthening rows from res/ItemStrengthen.csv into the singleton's own id-keyed
 * map. Each Row gives the attribute types it boosts, a linear gold cost and six per-level bonus
 * steps. getInst's holder triggers the inherited reload once; realDo parses each line into a Row
 * and reset clears the map. Callers fetch a Row with get, then ask it for getBonus or getGold.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.Utils;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * 道具种类的强化配置
 */
public class ItemKindStrengthen extends CsvLoader2 {
	private static final String FILE_NAME = "res/ItemStrengthen.csv";

	private static class LazyHolder {
		public static final ItemKindStrengthen INSTANCE = new ItemKindStrengthen();
		static { INSTANCE.reload(); }
	}	
	public static ItemKindStrengthen getInst() {
		return LazyHolder.INSTANCE;
	}	
	public Row get(int id) {
		return rows.get(id);
	}

	public int size() {
		return rows.size();
	}

	private TIntObjectMap<Row> rows = new TIntObjectHashMap<Row>();
	
	/**
	 * Uses only the first row iterated to print a table of bonuses at levels 0, 4, …, 68 for every
	 * attribute type, with the first three characters of each enum name dropped. It then prints
	 * one summary line per row, with the gold cost for n = 1.
	 */
	public static void main(String [] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		ItemKindStrengthen inst = ItemKindStrengthen.getInst();
		
		boolean printOnce = false;
		for (int id : inst.rows.keys()) {
			ItemKindStrengthen.Row r = inst.get(id);
			
			if (!printOnce) {
				System.out.format("%-16s", " attr\\level");
				for (int j=0; j<70; j+=4) {
					System.out.format("%4d", j);
				}
				System.out.println();
				
				for (ProtoPlayer.eAttrType eat : ProtoPlayer.eAttrType.values()) {
					System.out.format("%-16s", eat.name().substring(3));
					for (int j=0; j<70; j+=4) {
						System.out.format("%4d", r.getBonus(eat.getNumber(), j));
					}
					System.out.println();
				}
				printOnce = true;
			}

			System.out.println("id[" + r.id + "], item" + r.itemType + ", gold[" + r.getGold(1) 
					+ "], +" + r.attrAdds +" for attr" + r.attrType + "");
		}		
	}
	
	/**
	 * Column 0 is the id and column 1 is skipped. Columns 2 and 3 are integer sequences and column
	 * 4 is the gold pair. Columns 5 to 10 are the six bonus steps, added in order so that index i
	 * covers levels 10i+1 to 10i+10.
	 */
	private Row parseLine(String [] items) {
		ItemKindStrengthen.Row row = new Row();
		
		row.id = Integer.parseInt(items[0]);
		
		row.itemType = Utils.parseIntSeq(items[2]);
		row.attrType = Utils.parseIntSeq(items[3]);
		row.gold = Utils.parseIntPair(items[4]);
		
		row.attrAdds.add(Integer.parseInt(items[5]));
		row.attrAdds.add(Integer.parseInt(items[6]));
		row.attrAdds.add(Integer.parseInt(items[7]));
		row.attrAdds.add(Integer.parseInt(items[8]));
		row.attrAdds.add(Integer.parseInt(items[9]));
		row.attrAdds.add(Integer.parseInt(items[10]));
		
		return row;
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void realDo(List<String[]> list) {
		for (String []items : list) {
			ItemKindStrengthen.Row r = parseLine(items);
			rows.put(r.id, r);
		}
	}

	@Override
	protected void reset() {
		rows.clear();
	}


	public class Row {
		/**
		 * Returns 0 unless attr is listed in attrType. Otherwise each full band of 10 levels adds
		 * ten times its step, and the partial band adds its step once per level. For level 25, rem
		 * = 2 and le = 5, so the result is attrAdds[0]*10 + attrAdds[1]*10 + attrAdds[2]*5.
		 */
		public int getBonus(int attr, int level) {
			if (!attrType.contains(attr)) {
				return 0;
			}
			int lvl = Utils.limit(level, 1, MAX_LEVEL);
			// attrAdds holds the per-level bonus for each band of 10 levels
			int rem = lvl / 10;
			int le = lvl - rem*10;
			
			int acc = 0;
			for (int i=0; i<rem; i++) {
				acc += attrAdds.get(i) * 10;
			}
			// Skipping le == 0 stops level 60 from reading attrAdds[6], which does not exist.
			// Level 60 therefore sums all six steps times ten.
			if (le != 0) {
				acc += attrAdds.get(rem) * le;
			}
			
			return acc;
		}
		
		/**
		 * Cost grows linearly in n: with gold = {5, 100}, getGold(3) = 115.
		 */
		public int getGold(int n) {
			return gold[0] * n + gold[1]; 
		}
		
		public int getMaxLevel() {
			return MAX_LEVEL;
		}
		
		
		private int id;
		private TIntList attrAdds = new TIntArrayList();
		private int[] gold;
		private TIntList itemType;
		public TIntList attrType;
		
		private static final int MAX_LEVEL = 60;
	}
}
