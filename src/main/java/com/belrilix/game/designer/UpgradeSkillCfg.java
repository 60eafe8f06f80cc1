/*
 * Loads skill upgrade rows from a CSV table into a list in file order, and getCfg finds the row
 * for a skill level by linear scan. reset empties the list.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class UpgradeSkillCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/SkillUpgrade.csv";
	
	public static UpgradeSkillCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public class Row {
		public int skillLevel;
		public int petLevel;
		public int goldCost;
	}
	
	private List<Row> contents = new ArrayList<>();
	
	/**
	 * The first row with a matching skill level wins when levels repeat; an unmatched level
	 * returns null, so callers must check it.
	 */
	public Row getCfg(int curPetSkillLv) {
		for (Row c : contents) {
			if (c.skillLevel == curPetSkillLv) {
				return c;
			}
		}
		return null;
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		UpgradeSkillCfg s = UpgradeSkillCfg.getInst();
		for (Row c : s.contents) {
			System.out.println("skill level[" + c.skillLevel + "], pet level[" + c.petLevel + "], gold[" + c.goldCost + "]");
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
	protected void realDo(List<String[]> total) {
		for (String[] line : total) {
			Row row = parseLine(line);
			contents.add(row);
		}
	}
	
	private Row parseLine(String[] line) {
		Row row = new Row();
		row.skillLevel = Integer.parseInt(line[0]);
		row.petLevel = Integer.parseInt(line[1]);
		row.goldCost = Integer.parseInt(line[2]);
		return row;
	}

	/**
	 * The JVM runs this initializer once, on the first getInst, which builds the instance and
	 * loads the table before returning it.
	 */
	private static class LazyHolder {
		public static final UpgradeSkillCfg INSTANCE = new UpgradeSkillCfg();
		static {
			INSTANCE.reload();
		}
	}
}
