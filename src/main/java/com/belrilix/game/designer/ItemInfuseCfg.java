/*
 * Loads the infuse table from res/ItemInfuse.csv and serves one record per id, each holding
 * min/max bounds for eight stats plus two costs. The singleton from getInst is the loader: its
 * holder's static block calls the inherited reload, and the CsvLoader2 hooks getFileName, reset
 * and realDo name the file, clear the static map and turn each row into a fresh ItemInfuseCfg
 * stored under its id. Callers look records up through getCfg on the singleton, and the row
 * objects just carry values for their getters.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class ItemInfuseCfg extends CsvLoader2 {
	private static final String FILE_NAME = "res/ItemInfuse.csv";

	/**
	 * Static, so the singleton and every row object share it; realDo fills it and reset empties
	 * it.
	 */
	private static TIntObjectMap<ItemInfuseCfg> cfgs = new TIntObjectHashMap<ItemInfuseCfg>();

	/**
	 * Holder idiom: the JVM initializes LazyHolder, and so loads the file, once, on the first
	 * getInst call.
	 */
	private static class LazyHolder {
		public static final ItemInfuseCfg INSTANCE = new ItemInfuseCfg();
		static { INSTANCE.reload(); }
	}	
	public static ItemInfuseCfg getInst() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Prints each loaded record's min/max pairs, one line per id, so the CSV can be checked by
	 * hand.
	 */
	public static void main(String []args) {
		PropertyConfigurator.configure("config/log4j.properties");		
		
		ItemInfuseCfg inst = getInst();
		
		int []ids = inst.getAllIds().toArray();
		for (int id : ids) {
			ItemInfuseCfg cfg = inst.getCfg(id);
			System.out.println("id[" + cfg.getId() + "]: " + "hp[" + cfg.getMinHp() + "/" + cfg.getMaxHp()
					+ "]: pat[" + cfg.getMinPhysicalAttack() + "/" + cfg.getMaxPhysicalAttack()
					+ "]: mat[" + cfg.getMinMagicalAttack() + "/" + cfg.getMaxMagicalAttack()
					+ "]: def[" + cfg.getMinDefense() + "/" + cfg.getMaxDefense()
					+ "]: con[" + cfg.getMinConstitution() + "/" + cfg.getMaxConstitution()
					+ "], int[" + cfg.getMinIntelligence() + "/" + cfg.getMaxIntelligence()
					+ "], str[" + cfg.getMinStrength() + "/" + cfg.getMaxStrength()
					+ "], end[" + cfg.getMinEndurence() + "/" + cfg.getMaxEndurence() + "]"				
					);
		}
	}
	
	/**
	 * Returns null for an id that no row defined, as Trove object maps do.
	 */
	public ItemInfuseCfg getCfg(int id) {
		return cfgs.get(id);
	}
	
	private TIntSet getAllIds() {
		return cfgs.keySet();
	}

	
	/**
	 * Columns are fixed by position. Column 0 is the id and column 1 is skipped. Columns 2 to 17
	 * are min/max pairs in this order: physical attack, magical attack, defense, hp, constitution,
	 * intelligence, strength, endurance. Columns 18 and 19 are the two costs. A non-numeric cell
	 * throws NumberFormatException, and a short row throws ArrayIndexOutOfBoundsException.
	 */
	private ItemInfuseCfg parseLine(String []items) {
		ItemInfuseCfg cfg = new ItemInfuseCfg();
		
		cfg.id = Integer.parseInt(items[0]);
		cfg.minPhysicalAttack = Integer.parseInt(items[2]);
		cfg.maxPhysicalAttack = Integer.parseInt(items[3]);
		cfg.minMagicalAttack = Integer.parseInt(items[4]);
		cfg.maxMagicalAttack = Integer.parseInt(items[5]);
		cfg.minDefense = Integer.parseInt(items[6]);
		cfg.maxDefense = Integer.parseInt(items[7]);
		cfg.minHp = Integer.parseInt(items[8]);
		cfg.maxHp = Integer.parseInt(items[9]);
		cfg.minConstitution = Integer.parseInt(items[10]);
		cfg.maxConstitution = Integer.parseInt(items[11]);
		cfg.minIntelligence = Integer.parseInt(items[12]);
		cfg.maxIntelligence = Integer.parseInt(items[13]);
		cfg.minStrength = Integer.parseInt(items[14]);
		cfg.maxStrength = Integer.parseInt(items[15]);
		cfg.minEndurence = Integer.parseInt(items[16]);
		cfg.maxEndurence = Integer.parseInt(items[17]);
		
		cfg.cost1 = Integer.parseInt(items[18]);
		cfg.cost2 = Integer.parseInt(items[19]);
				
		return cfg;
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void realDo(List<String[]> lines) {
		for (String []items : lines) {
			ItemInfuseCfg cfg = parseLine(items);
			// A later row with the same id replaces the earlier one.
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
	public int getMinConstitution() {
		return minConstitution;
	}
	public int getMaxConstitution() {
		return maxConstitution;
	}
	public int getMinIntelligence() {
		return minIntelligence;
	}
	public int getMaxIntelligence() {
		return maxIntelligence;
	}
	public int getMinStrength() {
		return minStrength;
	}
	public int getMaxStrength() {
		return maxStrength;
	}
	public int getMinEndurence() {
		return minEndurence;
	}
	public int getMaxEndurence() {
		return maxEndurence;
	}

	public int getCost1() {
		return cost1;
	}

	public int getCost2() {
		return cost2;
	}


	/**
	 * Per-row values. On the singleton itself they stay zero, because only the objects that
	 * parseLine creates get them set.
	 */
	private int id;
	private int minHp;
	private int minMagicalAttack;
	private int minPhysicalAttack;
	private int minDefense;
	private int maxHp;
	private int maxMagicalAttack;
	private int maxPhysicalAttack;
	private int maxDefense;
	
	private int minConstitution;
	private int minIntelligence;
	private int minStrength;
	private int minEndurence;
	private int maxConstitution;
	private int maxIntelligence;
	private int maxStrength;
	private int maxEndurence;
	
	private int cost1;
	private int cost2;

	public int getMinHp() {
		return minHp;
	}

	public int getMinMagicalAttack() {
		return minMagicalAttack;
	}

	public int getMinPhysicalAttack() {
		return minPhysicalAttack;
	}

	public int getMinDefense() {
		return minDefense;
	}

	public int getMaxHp() {
		return maxHp;
	}

	public int getMaxMagicalAttack() {
		return maxMagicalAttack;
	}

	public int getMaxPhysicalAttack() {
		return maxPhysicalAttack;
	}

	public int getMaxDefense() {
		return maxDefense;
	}
}
