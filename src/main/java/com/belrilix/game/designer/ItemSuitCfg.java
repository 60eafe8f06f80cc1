/*
 * Loads the item suit CSV into a table sorted by suit number and then by a fixed key, where each
 * cell maps attribute types to values. The first getInst call builds the single instance and loads
 * it, and getRow then reads one suit's cells.
 */
package com.belrilix.game.designer;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.List;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;

/**
 * 道具套装Cfg。
 */
public class ItemSuitCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/ItemSuit.csv";
	
	//套装编号 -> 键 -> (属性类型 -> 数值)
	private Table<Integer, Integer, TIntIntMap> contents = TreeBasedTable.create();
	
	public static ItemSuitCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		ItemSuitCfg cfg = ItemSuitCfg.getInst();
		System.out.println(cfg.contents);
	}

	/**
	 * Returns a live view of the table row, not a copy; a suit that was never loaded gives an
	 * empty map rather than null.
	 */
	public Map<Integer, TIntIntMap> getRow(int suitCfgNo){
		return contents.row(suitCfgNo);
	}
	
	/**
	 * Column 1 is not read. A line "5,x,100,20,30" stores suit 5 as {2:{8:100}, 4:{10:20, 9:20},
	 * 6:{11:30}}, and a repeated suit number overwrites those three cells.
	 */
	private void parseLine(String[] cols) {
		int cfgNo = Integer.parseInt(cols[0]);
		int lifeParam = Integer.parseInt(cols[2]);
		contents.put(cfgNo, 2, new TIntIntHashMap(){{
			put(8, lifeParam);
		}});
		int atkParam = Integer.parseInt(cols[3]);
		contents.put(cfgNo, 4, new TIntIntHashMap(){{
			put(10, atkParam);
			put(9, atkParam);
		}});
		int defParam = Integer.parseInt(cols[4]);
		contents.put(cfgNo, 6, new TIntIntHashMap(){{
			put(11, defParam);
		}});
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void realDo(List<String[]> list) {
		for (String[] cols : list) {
			parseLine(cols);	
		}
	}

	@Override
	protected void reset() {
		contents.clear();
	}
	
	private static class LazyHolder {
		public static final ItemSuitCfg INSTANCE = new ItemSuitCfg();
		static {
			INSTANCE.reload();
		}
	}
	
}
