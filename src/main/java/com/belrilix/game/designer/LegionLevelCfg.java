/*
 * Loads per-level legion limits into a list in file order: member slots for each position, total
 * members, gold amounts, diamond, required level and applicant count. getCfg finds the row for a
 * level and getMaxLevel reads the top level. Row.getPosNum maps a legion position to its slot
 * count.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.protocol.ProtoLegion;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * 军团等级。
 */
public class LegionLevelCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/LegionLevel.csv";
	
	public class Row {
		public int level;
		public int chiefNum;
		public int subchiefNum;
		public int veteranNum;
		public int ordinaryNum;
		public int totalNum;
		public int goldLimit;
		public int goldUpgrade;
		public int diamond;
		public int requiredLevel;
		public int applicantsNum;
		
		/**
		 * Only the four listed positions are handled; any other enum constant throws
		 * IllegalArgumentException, and a null position throws NullPointerException from the
		 * switch.
		 */
		public int getPosNum(ProtoLegion.eLegionPosition position) {
			switch (position) {
			case LP_CHIEFTAIN:
				return chiefNum;
			case LP_SUBCHIEF:
				return subchiefNum;
			case LP_VETERAN:
				return veteranNum;
			case LP_ORDINARY:
				return ordinaryNum;
			default:
				throw new IllegalArgumentException(position.toString());
			}
		}
		
	}
	
	private List<Row> contents = new ArrayList<>();
	
	public static LegionLevelCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * Linear search that returns the first row with that level, or null if the level is absent.
	 */
	public Row getCfg(int lv) {
		for (Row row : contents) {
			if (row.level == lv) return row;
		}
		return null;
	}
	
	/**
	 * Takes the level of the last row, which is the highest level only if the CSV lists levels in
	 * ascending order. With no rows the assert fails when assertions are on; otherwise get(-1)
	 * throws IndexOutOfBoundsException.
	 */
	public int getMaxLevel() {
		assert !contents.isEmpty();
		return contents.get(contents.size()-1).level;
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		LegionLevelCfg cfg = getInst();
		for (Row row : cfg.contents) {
			System.out.println("lv[" + row.level + "], chief[" + row.chiefNum + "], sub[" + row.subchiefNum 
					+ "], veteran[" + row.veteranNum + "], ordinary[" + row.ordinaryNum + "], total[" + row.totalNum 
					+ "], limit[" + row.goldLimit + "], upgrade[" + row.goldUpgrade + "]");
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
	protected void realDo(List<String[]> list) {
		for (String[] cols : list) {
			Row row = parseLine(cols);
			contents.add(row);
		}
	}
	
	/**
	 * Columns 0 to 10 fill the Row fields in order, so a line with fewer than 11 columns throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.level = Integer.parseInt(cols[0]);
		
		row.chiefNum = Integer.parseInt(cols[1]);
		
		row.subchiefNum = Integer.parseInt(cols[2]);
		
		row.veteranNum = Integer.parseInt(cols[3]);
		
		row.ordinaryNum = Integer.parseInt(cols[4]);
		row.totalNum = Integer.parseInt(cols[5]);
		
		row.goldLimit = Integer.parseInt(cols[6]);
		row.goldUpgrade = Integer.parseInt(cols[7]);
		row.diamond = Integer.parseInt(cols[8]);
		row.requiredLevel = Integer.parseInt(cols[9]);
		row.applicantsNum = Integer.parseInt(cols[10]);
		return row;
	}

	private static class LazyHolder {
		public static final LegionLevelCfg INSTANCE = new LegionLevelCfg();
		static {
			INSTANCE.reload();
		}
	}

}
