/*
 * Loads the meliorate table from res/ItemMeliorate.csv, one record per id holding a required
 * attainment, a coordination min/max, a growth value and two costs. The getInst singleton's holder
 * calls the inherited reload once, and the CsvLoader2 hooks fill or clear a static id map with
 * fresh row objects. Callers read a record through getCfg, which returns null for an unknown id.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ItemMeliorateCfg extends CsvLoader2 {
	private static final Logger logger = Logger.getLogger(ItemMeliorateCfg.class);

	private static final String FILE_NAME = "res/ItemMeliorate.csv";

	/**
	 * Static and shared by the singleton and all row objects; it is filled by realDo and emptied
	 * by reset.
	 */
	private static TIntObjectMap<ItemMeliorateCfg> cfgs = new TIntObjectHashMap<ItemMeliorateCfg>();

	private static class LazyHolder {
		public static final ItemMeliorateCfg INSTANCE = new ItemMeliorateCfg();
		static { INSTANCE.reload(); }
	}	
	public static ItemMeliorateCfg getInst() {
		return LazyHolder.INSTANCE;
	}

	public static void main(String []args) {
		PropertyConfigurator.configure("config/log4j.properties");		
		
		ItemMeliorateCfg inst = getInst();
		
		int []ids = inst.getAllIds().toArray();
		for (int id : ids) {
			ItemMeliorateCfg cfg = inst.getCfg(id);
			System.out.println("id[" + id + "], attain[" + cfg.getRequiredAttainment() + "], min coord[" + cfg.getMinCoordination() 
					+ "], max coord[" + cfg.getMaxCoordination() + "], growth[" + cfg.getGrowth() 
					+ "], cost1[" + cfg.getCost1() + "], cost2[" + cfg.getCost2() + "]"					
					);
		}
	}
	
	public ItemMeliorateCfg getCfg(int id) {
		return cfgs.get(id);
	}
	
	private TIntSet getAllIds() {
		return cfgs.keySet();
	}

	
	/**
	 * Column 0 is the id and columns 1 and 2 are skipped. Column 3 is the attainment, 4 and 5 are
	 * coordination min and max, 6 is growth, and 7 and 8 are the costs. A malformed or short row
	 * throws.
	 */
	private ItemMeliorateCfg parseLine(String []items) {
		ItemMeliorateCfg cfg = new ItemMeliorateCfg();
		
		cfg.id = Integer.parseInt(items[0]);
		
		cfg.requiredAttainment = Integer.parseInt(items[3]);
		cfg.minCoordination = Integer.parseInt(items[4]);
		cfg.maxCoordination = Integer.parseInt(items[5]);
		cfg.growth = Integer.parseInt(items[6]);
		
		cfg.cost1 = Integer.parseInt(items[7]);
		cfg.cost2 = Integer.parseInt(items[8]);
				
		return cfg;
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void realDo(List<String[]> lines) {
		for (String []items : lines) {
			ItemMeliorateCfg cfg = parseLine(items);
			// Duplicate ids keep the last row read.
			cfgs.put(cfg.id, cfg);
		}
	}

	@Override
	protected void reset() {
		cfgs.clear();
	}
	
	public int getId() {
		return id;
	}


	public int getRequiredAttainment() {
		return requiredAttainment;
	}

	public int getMinCoordination() {
		return minCoordination;
	}

	public int getMaxCoordination() {
		return maxCoordination;
	}

	public int getGrowth() {
		return growth;
	}

	public int getCost1() {
		return cost1;
	}

	public int getCost2() {
		return cost2;
	}


	private int id;

	private int requiredAttainment;
	private int minCoordination;
	private int maxCoordination;
	private int growth;
	private int cost1;
	private int cost2;
	
}
