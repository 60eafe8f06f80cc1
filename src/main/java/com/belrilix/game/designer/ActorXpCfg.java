/*
 * Loads a level-to-xp table from res/ActorXp.csv into one lazily built instance returned by
 * getInst, and tracks the highest level read as maxLevel.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class ActorXpCfg extends CsvLoader2 {
	private static final String FILE_NAME = "res/ActorXp.csv"; 
	
	private static class LazyHolder {
		public final static ActorXpCfg INSTANCE = new ActorXpCfg();
		static {
			INSTANCE.reload();
		}
	}

	public static ActorXpCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	private TIntIntMap contents = new TIntIntHashMap();
	private int maxLevel;

	public int getMaxLevel() {
		return maxLevel;
	}
	
	/**
	 * Levels outside 1 to maxLevel return 0. With levels 1, 2 and 4 loaded, maxLevel is 4 and
	 * getXp(3) also returns 0, the default no-entry value of a Trove int map.
	 */
	public int getXp(int level) {
		if (1 <= level && level <= maxLevel)
			return contents.get(level);
		return 0;
	}
	
	public static void  main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		ActorXpCfg csvLoader = ActorXpCfg.getInst();
		System.out.println("max lv[" + csvLoader.getMaxLevel() + "]");
		for (int i = 1; i <= csvLoader.maxLevel; ++i) {
			System.out.println("lv[" + i + "], xp[" + csvLoader.getXp(i) + "]");
		}
	}
	
	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		contents.clear();
		// maxLevel starts again from 0, so a reload that has fewer levels lowers it.
		maxLevel = 0;
	}

	@Override
	protected void realDo(List<String[]> records) {
		for (String[] cols : records) {
			int level = Integer.parseInt(cols[0]);
			contents.put(level, Integer.parseInt(cols[1]));
			if (level > maxLevel) {
				maxLevel = level;
			}
		}
	}
}
