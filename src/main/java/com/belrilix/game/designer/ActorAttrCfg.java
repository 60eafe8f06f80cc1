/*
 * Loads per-actor attribute rows from res/ActorsAttr.csv into one lazily built instance returned
 * by getInst. parseLine spreads each record over plain fields and an attrs map keyed 0 to 6, and
 * Utils.parseIntSeq reads the equips sequence from column 15. getCfg scans the rows linearly and
 * returns null when no id matches.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.list.TIntList;
import gnu.trove.map.TIntFloatMap;
import gnu.trove.map.hash.TIntFloatHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class ActorAttrCfg extends CsvLoader2 {
	private static final String FILE_NAME = "res/ActorsAttr.csv"; 
	
	private static class LazyHolder {
		public final static ActorAttrCfg INSTANCE = new ActorAttrCfg();
		static {
			INSTANCE.reload();
		}
	}

	public static ActorAttrCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public class Row {
		 public int id;
		 public int combatMode;
		 public int initGrowth;
		 public int activeSkill;
		 public int passiveSkill1;
		 public int passiveSkill2;
		 public TIntList equips;
		 public TIntFloatMap attrs = new TIntFloatHashMap();
		 
		 public boolean isRangedType() {
			 // Only a combatMode of exactly 2 counts as ranged; any other value returns false.
			 return combatMode == 2;
		 }
	}
	
	private List<Row> contents = new ArrayList<Row>();
	
	public Row getCfg(int id) {
		for (Row row : contents) {
			if (row.id == id) 
				return row;
		}
		return null;
	}
	
	public static void  main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		ActorAttrCfg csvLoader = ActorAttrCfg.getInst();
		for (Row row : csvLoader.contents) {
			System.out.println("id[" + row.id 
					+ "], mode[" + row.combatMode 
					+ "], attrs" + row.attrs 
					+ ", growth[" + row.initGrowth 
					+ "], askill[" + row.activeSkill 
					+ "], pskill1[" + row.passiveSkill1 
					+ "], pskill2[" + row.passiveSkill2 
					+ "], equips" + row.equips + "");
		}
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		contents.clear();
	}

	@Override
	protected void realDo(List<String[]> records) {
		for (String[] cols : records) {
			Row row = parseLine(cols);
			contents.add(row);
		}
	}

	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.id = Integer.parseInt(cols[0]);
		row.combatMode = Integer.parseInt(cols[1]);
		// Attribute keys 0 to 3 come from the float columns 4 to 7. Column 8 is the growth value,
		// not an attribute, so keys 4 to 6 continue from columns 9 to 11. Columns 2 and 3 are not
		// read.
		row.attrs.put(0, Float.parseFloat(cols[4]));
		row.attrs.put(1, Float.parseFloat(cols[5]));
		row.attrs.put(2, Float.parseFloat(cols[6]));
		row.attrs.put(3, Float.parseFloat(cols[7]));
		row.initGrowth = Integer.parseInt(cols[8]);
		// These three columns are parsed as int and then widened to float for the map, so text
		// such as 12.5 throws NumberFormatException here, while 120 is stored as 120.0.
		row.attrs.put(4, Integer.parseInt(cols[9]));
		row.attrs.put(5, Integer.parseInt(cols[10]));
		row.attrs.put(6, Integer.parseInt(cols[11]));
		row.activeSkill = Integer.parseInt(cols[12]);
		row.passiveSkill1 = Integer.parseInt(cols[13]);
		row.passiveSkill2 = Integer.parseInt(cols[14]);
		
		row.equips = Utils.parseIntSeq(cols[15]);
		return row;
	}
}
