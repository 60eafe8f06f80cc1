/*
 * Reads res/ItemRefineWay.csv into three singleton fields: the item config number and item cost
 * for refining by item, and the diamond cost for refining by diamonds. getCost picks one of the
 * two costs, and getAttrLockCost gives a fixed cost from a hard-coded table.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class ItemRefineWay extends CsvLoader2 {
	private static final String FILE_NAME = "res/ItemRefineWay.csv";
	
	private static class LazyHolder {
		public static final ItemRefineWay INSTANCE = new ItemRefineWay();
		static { INSTANCE.reload(); }
	}	
	public static ItemRefineWay getInst() {
		return LazyHolder.INSTANCE;
	}

	public int getCost(boolean diamond) {
		return diamond ? diamondCost : itemCost;
	}	
	public int getItemCfgNo() {
		return itemCfgNo;
	}
	/**
	 * i from 0 to 3 maps to 0, 20, 40 and 80, doubling after the first step. The assert only runs
	 * with assertions enabled; otherwise any other i throws ArrayIndexOutOfBoundsException.
	 */
	public int getAttrLockCost(int i) {
		int [] costs = {0, 20, 40, 80};
		assert(0 <= i && i <= 3);
		return costs[i];
	}
	
	public static void main(String []args) {
		PropertyConfigurator.configure("config/log4j.properties");

		ItemRefineWay w = getInst();
		
		System.out.println("diamond cost[" + w.diamondCost + "]");
		System.out.println("item[" + w.itemCfgNo + "], cost[" + w.itemCost + "]");
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	/**
	 * There is no collection to clear; the fields change only when parseLine sees way 1 or 2.
	 */
	@Override
	protected void reset() {
	}

	@Override
	protected void realDo(List<String[]> lines) {
		for(String []items : lines) {
			parseLine(items);
		}
	}

	// way 1: refine with an item, way 2: refine with diamonds
	private void parseLine(String []items) {
		// Way 2 uses only the pair's second value. Other way numbers are ignored, and a repeated
		// way overwrites the earlier one.
		int way = Integer.parseInt(items[0]);
		int []pair = Utils.parseIntPair(items[1]);
		if (way == 1) {
			itemCfgNo = pair[0];
			itemCost = pair[1];
		}
		else if (way == 2) {
			diamondCost = pair[1];
		}
	}
	
	private int diamondCost;

	private int itemCfgNo;
	private int itemCost;
	
}
