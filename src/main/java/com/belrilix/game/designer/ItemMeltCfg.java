/*
 * Loads the melt table from res/ItemMelt.csv into a static id map of gain/cost records. The
 * getInst singleton triggers the inherited reload once through its holder, and realDo and reset
 * fill and clear the shared map.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class ItemMeltCfg extends CsvLoader2 {
	private static final String FILE_NAME = "res/ItemMelt.csv";

	private static TIntObjectMap<ItemMeltCfg> cfgs = new TIntObjectHashMap<ItemMeltCfg>();

	private static class LazyHolder {
		public static final ItemMeltCfg INSTANCE = new ItemMeltCfg();
		static { INSTANCE.reload(); }
	}	
	public static ItemMeltCfg getInst() {
		return LazyHolder.INSTANCE;
	}

	public static void main(String []args) {
		PropertyConfigurator.configure("config/log4j.properties");		
		
		ItemMeltCfg mlt = getInst();
		
		int []ids = mlt.getAllIds().toArray();
		for (int id : ids) {
			ItemMeltCfg cfg = mlt.getCfg(id);
			System.out.println("id[" + id + "]: " + "gain[" + cfg.getGain() + "], cost["+ cfg.getCost() +"]");
		}
	}
	
	public ItemMeltCfg getCfg(int id) {
		return cfgs.get(id);
	}
	
	private TIntSet getAllIds() {
		return cfgs.keySet();
	}

	
	/**
	 * The key comes from column 1 and column 0 is ignored. Column 2 is the gain and column 3 is
	 * the cost.
	 */
	private ItemMeltCfg parseLine(String []items) {
		ItemMeltCfg cfg = new ItemMeltCfg();
		
		cfg.id = Integer.parseInt(items[1]);
		cfg.gain = Integer.parseInt(items[2]);
		cfg.cost = Integer.parseInt(items[3]);
		return cfg;
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void realDo(List<String[]> lines) {
		for (String []items : lines) {
			ItemMeltCfg cfg = parseLine(items);
			// A repeated key keeps the last row read.
			cfgs.put(cfg.id, cfg);
		}
	}

	@Override
	protected void reset() {
		cfgs.clear();
	}

	public int getGain() {
		return gain;
	}

	public int getCost() {
		return cost;
	}
	
	private int id;

	private int gain;
	private int cost;
}
