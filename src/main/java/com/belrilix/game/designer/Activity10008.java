/*
 * Loads id-to-rewards rows from res/Activity_10008.csv into one instance created and filled on the
 * first getInst call through the holder class. parseLine reads the id from column 0 and has
 * Utils.parseItems2 fill the row's own rewards map from column 1. realDo keeps contents and allIds
 * in step and in file order, and getCfg looks rows up by a linear scan.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class Activity10008 extends CsvLoader2 {
	private static final String FILE_NAME = "res/Activity_10008.csv"; 
	
	private static class LazyHolder {
		public final static Activity10008 INSTANCE = new Activity10008();
		static {
			INSTANCE.reload();
		}
	}

	public static Activity10008 getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public class Row {
		 public int id;
		 public TIntIntMap rewards = new TIntIntHashMap();
	}
	
	private List<Row> contents = new ArrayList<Row>();
	private List<Integer> allIds = new ArrayList<Integer>();
	
	/**
	 * Returns the first row whose id matches, or null when none does; if the file repeats an id,
	 * the later rows are never returned here.
	 */
	public Row getCfg(int id) {
		for (Row row : contents) {
			if (row.id == id) 
				return row;
		}
		return null;
	}
	
	public List<Integer> getAllIds() {
		return allIds;
	}
	
	public static void  main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		Activity10008 csvLoader = Activity10008.getInst();
		for (Row row : csvLoader.contents) {
			System.out.println("id[" + row.id + "], rewards" + row.rewards + "");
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
	protected void realDo(List<String[]> records) {
		for (String[] cols : records) {
			Row row = parseLine(cols);
			contents.add(row);
			allIds.add(row.id);
		}
	}

	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.id = Integer.parseInt(cols[0]);
		Utils.parseItems2(cols[1], row.rewards);
		return row;
	}
}
