/*
 * Loads promotion cost tiers from res/ActorPromotion.csv into one lazily built instance returned
 * by getInst. Each tier holds a growth threshold, a gold cost and up to four item costs. getCfg
 * picks a tier by comparing a growth value against the thresholds in file order, so it gives the
 * nearest tier only when the rows are listed in ascending threshold order.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class ActorPromotion extends CsvLoader2 {
	private static final String FILE_NAME = "res/ActorPromotion.csv"; 
	
	private static class LazyHolder {
		public final static ActorPromotion INSTANCE = new ActorPromotion();
		static {
			INSTANCE.reload();
		}
	}

	public static ActorPromotion getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public class Row {
		 public int growth;
		 public int goldCost;
		 public TIntIntMap itemsCost; 
	}
	
	private List<Row> contents = new ArrayList<Row>();
	
	/**
	 * Returns the first tier whose threshold is at least growth, and otherwise the last tier. With
	 * thresholds 50 and 200, growth 49 or 50 gives the 50 tier, 51 gives the 200 tier, and 201
	 * falls through to the last row. An empty table makes contents.get(-1) throw.
	 */
	public Row getCfg(int growth) {
		for (Row row : contents) {
			if (growth <= row.growth)
				return row;
		}
		return contents.get(contents.size() - 1);
	}
	
	public static void  main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		ActorPromotion csvLoader = ActorPromotion.getInst();
		for (Row row : csvLoader.contents) {
			System.out.println("growth[" + row.growth + "], gold[" + row.goldCost + "], itmes" + row.itemsCost + "");
		}
		System.out.println(csvLoader.getCfg(1).growth);
		System.out.println(csvLoader.getCfg(49).growth);
		System.out.println(csvLoader.getCfg(50).growth);
		System.out.println(csvLoader.getCfg(51).growth);
		System.out.println(csvLoader.getCfg(199).growth);
		System.out.println(csvLoader.getCfg(200).growth);
		System.out.println(csvLoader.getCfg(201).growth);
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
		row.itemsCost = new TIntIntHashMap();
		// Column 0 is not read. Columns 2 to 5 are each an item id and amount pair, and a repeated
		// item id overwrites the earlier amount instead of adding to it.
		row.growth = Integer.parseInt(cols[1]);
		
		int[] itemIdVal = Utils.parseIntPair(cols[2]);
		row.itemsCost.put(itemIdVal[0], itemIdVal[1]);
	
		itemIdVal = Utils.parseIntPair(cols[3]);
		row.itemsCost.put(itemIdVal[0], itemIdVal[1]);
		
		itemIdVal = Utils.parseIntPair(cols[4]);
		row.itemsCost.put(itemIdVal[0], itemIdVal[1]);
		
		itemIdVal = Utils.parseIntPair(cols[5]);
		row.itemsCost.put(itemIdVal[0], itemIdVal[1]);
		
		row.goldCost = Integer.parseInt(cols[6]);
		return row;
	}

}
