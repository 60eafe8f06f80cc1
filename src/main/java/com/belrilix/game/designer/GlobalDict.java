/*
 * Loads id, key and value string triples from a CSV file into a lazily built singleton map keyed
 * by id, and reads values back as strings or ints. The public int constants are row ids passed to
 * the getters. main prints declarations of the same form, built from each row's key, id and value.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class GlobalDict extends CsvLoader2 {
	
	public static final int PLAYER_MAX_VIGOR = 1;		//体力上限
	public static final int HOW_MANY_TOP_RANKING = 2;		//查询前多少排名
	public static final int HOW_MANY_BEFORE_COMBAT_POWER = 3;		//战力前多少名
	public static final int HOW_MANY_BEFORE_ORDER = 4;		//按战力排序前几名
	public static final int HOW_MANY_CANDIDATE_RIVALS = 5;		//竞技场候选人选拔数量
	public static final int GET_INTO_ARENA_NUM_DAILY = 6;		//每天可进入竞技场次数
	public static final int WINNER_GLORY_IN_ARENA = 7;		//竞技场胜方获得荣誉
	public static final int LOSER_GLORY_IN_ARENA = 8;		//竞技场败方获得荣誉
	public static final int KNAPSACK_ROOM_SIZE = 9;		//玩家背包初始格子数

	public class Row {
		public int id;
		public String key;
		public String val;
	}

	private TIntObjectMap<Row> contents = new TIntObjectHashMap<>();

	private static class LazyHolder {
		public static final GlobalDict INSTANCE = new GlobalDict();
		static {
			INSTANCE.reload();
		}
	}

	public static GlobalDict getInst() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Throws IllegalArgumentException, with the id as the message, when no row has that id.
	 */
	public String getVal(int key){
		if (!contents.containsKey(key)) {
			throw new IllegalArgumentException("" + key);
		}
		return contents.get(key).val;
	}

	/**
	 * Also throws NumberFormatException when the value is not an int, for example "abc".
	 */
	public int getValAsInt(int key){
		if (!contents.containsKey(key)) {
			throw new IllegalArgumentException("" + key);
		}
		return Integer.parseInt(contents.get(key).val);
	}

	/**
	 * Never throws for a missing id or a non-numeric value, since both return def: with key 99
	 * absent and def 5, the result is 5.
	 */
	public int getValAsInt(int key, int def){
		try {
			return !contents.containsKey(key) ? def : Integer.parseInt(contents.get(key).val);
		} catch (NumberFormatException e) {
			return def;
		}
	}


	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");

		GlobalDict inst = GlobalDict.getInst();
		// Looks ids up from 1 to the row count, so it expects ids numbered consecutively from 1,
		// and a gap makes get return null.
		for (int i = 1; i <= inst.contents.size(); i++) {
			Row row = inst.contents.get(i);
			System.out.println("public static final int " + row.key.toUpperCase() + " = " + row.id + "; //" + row.val);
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
	protected void realDo(List<String[]> datas) {
		for (final String[] data : datas) {
			final Row row = parseLine(data);
			// A repeated id replaces the earlier row.
			contents.put(row.id, row);
		}
	}

	private static final String FILE_NAME = "res/GlobalDict.csv";

	private Row parseLine(String[] data) {
		final Row row = new Row();

		row.id = Integer.parseInt(data[0]);
		row.key = data[1];
		row.val = data[2];

		return row;
	}
}
