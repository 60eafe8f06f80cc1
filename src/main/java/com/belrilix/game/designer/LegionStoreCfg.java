/*
 * Loads legion store goods, each with a price and a daily amount for legion levels 1 to 5, and
 * indexes the goods by level. Each load also registers a LegionUpgradeListener on the world event
 * bus, and reset unregisters it, so World.getInst() must be ready whenever the data is reset or
 * loaded.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * 军团商店。
 */
public class LegionStoreCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/LegionStore.csv";
	
	public class Row {
		
		//商品ID
		public int cfgNo;
		//购买价格
		public int price;
		//每日领取
		private final int[] dailyNum = new int[5];
		
		public int getBuyNum(int level) {
			// Level 3 reads dailyNum[2]; levels outside 1 to 5 give 0 instead of throwing.
			if (level < 1 || level > 5) return 0;
			return dailyNum[level-1];
		}
	}
	
	private List<Row> contents = new ArrayList<>();
	/**
	 * Holds one list for each level from 1 to 5. A good appears in a level's list only if its
	 * amount for that level is not zero.
	 */
	private TIntObjectMap<List<Row>> goodsByLevel = new TIntObjectHashMap<>();
	
	/**
	 * Records the objects registered on the event bus so that reset can unregister exactly those.
	 */
	private List<Object> listeners = new ArrayList<>();
	
	public static LegionStoreCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public Row getCfg(int cfgNo) {
		for (Row row : contents) {
			if (row.cfgNo == cfgNo) return row;
		}
		return null;
	}
	
	/**
	 * Levels outside 1 to 5, or any level before loading, return null.
	 */
	public List<Row> getGoods(int level) { return goodsByLevel.get(level); }
	public List<Row> getAllGoods() { return contents; }
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		LegionStoreCfg cfg = getInst();
		for (Row row : cfg.contents) {
			System.out.println("item[" + row.cfgNo + "], price[" + row.price 
					+ "], num1[" + row.getBuyNum(1) + "], num2[" + row.getBuyNum(2) 
					+ "], num3[" + row.getBuyNum(3) + "], num4[" + row.getBuyNum(4) 
					+ "], num5[" + row.getBuyNum(5) + "]");
		}
		for (int lv = 1; lv <= 5; ++lv) {
			List<Row> goods = cfg.getGoods(lv);
			System.out.print("lv[" + lv + "]: ");
			for (Row row : goods) {
				System.out.print(row.cfgNo);
				System.out.print(", ");
			}
			System.out.println();
		}
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		contents.clear();
		goodsByLevel.clear();
		
		EventBus eventBus = World.getInst().getEventBus();
		// This pairs with regListeners in realDo. Without it, listeners from earlier loads would
		// stay on the bus and each one would handle every upgrade again.
		for (Object listener : listeners) eventBus.unregister(listener);
		listeners.clear();
	}

	@Override
	protected void realDo(List<String[]> list) {
		// The five lists must exist before the loop adds to them. For example, a row with amounts
		// {0,2,2,0,5} is added to levels 2, 3 and 5.
		for (int i = 1; i <= 5; ++i) goodsByLevel.put(i, new ArrayList<Row>());
		
		for (String[] cols : list) {
			Row row = parseLine(cols);
			contents.add(row);
			
			for (int i = 1; i <= 5; ++i) {
				if (row.getBuyNum(i) != 0) {
					goodsByLevel.get(i).add(row);
				}
			}
		}
		
		regListeners();
	}
	
	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.cfgNo = Integer.parseInt(cols[0]);
		row.price = Integer.parseInt(cols[1]);
		row.dailyNum[0] = Integer.parseInt(cols[2]);
		row.dailyNum[1] = Integer.parseInt(cols[3]);
		row.dailyNum[2] = Integer.parseInt(cols[4]);
		row.dailyNum[3] = Integer.parseInt(cols[5]);
		row.dailyNum[4] = Integer.parseInt(cols[6]);
		return row;
	}
	
	private static class LazyHolder {
		public static final LegionStoreCfg INSTANCE = new LegionStoreCfg();
		static {
			INSTANCE.reload();
		}
	}
	
	private void regListeners() {
		listeners.add(new LegionUpgradeListener());
		
		EventBus eventBus = World.getInst().getEventBus();
		for (Object listener : listeners) eventBus.register(listener);
	}

}
