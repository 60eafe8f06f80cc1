/*
 * Loads res/Activity_10003.csv into one lazily created instance and answers lookups by id. reset
 * empties both lists, and realDo turns each line into a Row, adding it to contents and its id to
 * allIds in file order. The holder class runs reload once, when getInst is first called.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class Activity10003 extends CsvLoader2 {
	public class Row {
		public int id;
		public TIntIntMap rewards = new TIntIntHashMap();					// 可获得物品
	}

	private static final String FILE_NAME = "res/Activity_10003.csv";

	private List<Row> contents = new ArrayList<Row>();						// 每条记录
	private List<Integer> allIds = new ArrayList<Integer>();			
	
	public static Activity10003 getInst() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Scans the rows in order and returns the first with a matching id, or null if there is none.
	 */
	public Row getCfg(int id) {
		for (Row r : contents) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}
	
	/**
	 * Returns the internal list itself, which a reload clears and refills.
	 */
	public List<Integer> getAllIds() {
		return allIds;
	}

    // 静态初始化器，由JVM来保证线程安全
    private static class LazyHolder {
    	public static final Activity10003 INSTANCE = new Activity10003();
    	static {
    		INSTANCE.reload();
    	}
    }
	
	
	/**
	 * A standalone entry point that prints each loaded row.
	 */
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		
		for (Row cfg : Activity10003.getInst().contents) {
			System.out.println("id[" + cfg.id + "], rewards" + cfg.rewards + "");
		}
	}	
	
	@Override
	protected String getFileName() {
		return FILE_NAME;
	}
	
	@Override
	protected void reset() {
		contents.clear();
		allIds.clear();
	}
	
	@Override
	protected void realDo(List<String[]> lines) {
		for (String[] ss : lines) {
			Row row = parseLine(ss);
			contents.add(row);
			allIds.add(Integer.valueOf(row.id));
		}
	}
	
	private Row parseLine(String[] ss) { // 分析每行
		Row row = new Row();
		// The columns are id and then rewards; a missing column or a non-numeric id throws.
		row.id = Integer.parseInt(ss[0]);
		Utils.parseItems2(ss[1], row.rewards);
		return row;
	}
}
