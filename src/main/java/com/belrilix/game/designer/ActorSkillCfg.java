/*
 * Loads skill rows from res/ActorsSkill.csv into an id-keyed map inside one lazily built instance
 * returned by getInst. parseLine reads columns 0, 2 and 6 to 12 into a Row, and realDo stores each
 * Row under its id, so get is a direct map lookup rather than a scan. getBonusAttrType does not
 * use the file at all and answers from a fixed switch.
 */
package com.belrilix.game.designer;

import com.google.common.collect.Maps;
import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.List;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;

public class ActorSkillCfg extends CsvLoader2 {
	private static final String FILE_NAME = "res/ActorsSkill.csv"; 
	
	private static class LazyHolder {
		public final static ActorSkillCfg INSTANCE = new ActorSkillCfg();
		static {
			INSTANCE.reload();
		}
	}
	
	/**
	 * parseLine copies column 2 into Row.type as read, without comparing it to these codes.
	 */
	public final static int SKILL_TYPE_ACTIVE  = 1;
	public final static int SKILL_TYPE_PASSIVE = 2;
	public final static int SKILL_TYPE_INNATE  = 3;


	public static ActorSkillCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public class Row {
		 public int id;
		 public int type;
		 public float coef1; // 系数1
		 public float coef2; // 系数2
		 public int scope;	// 释放范围大小
		 public int target; // 目标选择模式
		 public int duration; // 持续时长
		 public int cooldown;	// 冷却
		 public int odds; // 发动/作用几率
	}
	
	/**
	 * Keyed by skill id; a later record with the same id replaces the earlier one.
	 */
	private TIntObjectMap<Row> contents = new TIntObjectHashMap<Row>();
	
	/**
	 * Returns null for an unknown id, which is what a Trove object map gives when no entry exists.
	 */
	public Row get(int id) {
		return contents.get(id);
	}
	
	// maps a bonus skill id to the attribute index it raises
	public Map.Entry<Boolean, Integer> getBonusAttrType(int id) {
		// The key tells whether the id is one of the four bonus skills, and only then is the value
		// an index from 0 to 3. Any other id yields FALSE with a null value, so callers must check
		// the key before unboxing the value.
		switch (id) {
		case 90001:
			return Maps.immutableEntry(Boolean.TRUE, 2);
		case 90002:
			return Maps.immutableEntry(Boolean.TRUE, 1);
		case 90003:
			return Maps.immutableEntry(Boolean.TRUE, 0);
		case 90004:
			return Maps.immutableEntry(Boolean.TRUE, 3);
		}
		return Maps.immutableEntry(Boolean.FALSE, null);
	}
	
	public static void  main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		ActorSkillCfg csvLoader = ActorSkillCfg.getInst();
		for (Row row : csvLoader.contents.valueCollection()) {
			System.out.println("id[" + row.id + "], type[" + row.type + "]"
					+ ", coef1[" + row.coef1 + "]"
					+ ", coef2[" + row.coef2 + "]"
					+ ", scope[" + row.scope + "]"
					+ ", target[" + row.target + "]"
					+ ", duration[" + row.duration + "]"
					+ ", cooldown[" + row.cooldown + "]"
					+ ", odds[" + row.odds + "]");
		}
	}
		
	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.id = Integer.parseInt(cols[0]);
		row.type = Integer.parseInt(cols[2]);
		row.coef1 = Float.parseFloat(cols[6]);
		row.coef2 = Float.parseFloat(cols[7]);
		row.scope = Integer.parseInt(cols[8]);
		row.target = Integer.parseInt(cols[9]);
		row.duration = Integer.parseInt(cols[10]);
		row.cooldown = Integer.parseInt(cols[11]);
		row.odds = Integer.parseInt(cols[12]);
		return row;
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void realDo(List<String[]> records) {
		for (String[] cols : records) {
			Row row = parseLine(cols);
			contents.put(row.id, row);
		}
	}
	
	@Override
	protected void reset() {
		contents.clear();
	}
}
