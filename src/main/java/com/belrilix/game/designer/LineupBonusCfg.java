/*
 * Loads lineup slot settings into a map keyed by position for direct lookup. Each row holds a slot
 * position, its opening level, two condition and bonus pairs, and two attribute numbers.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * 上阵槽位配置。
 */
public class LineupBonusCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/LineupBonus.csv";
	
	public class Row {
		public int pos; 			// 位置
		public int requiredLevel; 	// 开放等级
		public int cond1; 			// 条件1
		public int bonus1; 			// 加成1
		public int cond2; 			// 条件2
		public int bonus2; 			// 加成2
		public int attr1; 			// 属性1
		public int attr2; 			// 属性2
	}
	
	private TIntObjectMap<Row> contents = new TIntObjectHashMap<>();
	
	public static LineupBonusCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public Row get(int lineupPos) {
		// Returns null for a position that has no row.
		return contents.get(lineupPos);
	}
	
	/**
	 * Columns 2, 3 and 6 are skipped and the values come from columns 0, 1, 4, 5, 7, 8, 9 and 10,
	 * so a line with fewer than 11 columns throws ArrayIndexOutOfBoundsException.
	 */
	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.pos = Integer.parseInt(cols[0]);
		row.requiredLevel = Integer.parseInt(cols[1]);
		row.cond1 = Integer.parseInt(cols[4]);
		row.bonus1 = Integer.parseInt(cols[5]);
		row.cond2 = Integer.parseInt(cols[7]);
		row.bonus2 = Integer.parseInt(cols[8]);
		row.attr1 = Integer.parseInt(cols[9]);
		row.attr2 = Integer.parseInt(cols[10]);
		return row;
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void realDo(List<String[]> list) {
		for (String[] cols : list) {
			Row row = parseLine(cols);
			// A repeated position replaces the earlier row, so the last line for a position wins.
			contents.put(row.pos, row);
		}
	}

	@Override
	protected void reset() {
		contents.clear();
	}
	
	private static class LazyHolder {
		public static final LineupBonusCfg INSTANCE = new LineupBonusCfg();
		static {
			INSTANCE.reload();
		}
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		LineupBonusCfg cfg = LineupBonusCfg.getInst();
		// The hash map keeps no order, so positions may print in any order.
		for (Row row : cfg.contents.valueCollection()) {
			System.out.println("pos[" + row.pos + "], lv[" + row.requiredLevel 
					+ "], cond1[" + row.cond1 + "], bonus1[" + row.bonus1
					+ "], cond2[" + row.cond2 + "], bonus2[" + row.bonus2
					+ "], attr1[" + row.attr1 + "], attr2[" + row.attr2 + "]");
		}
	}
	
}
