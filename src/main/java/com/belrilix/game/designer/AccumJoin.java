/*
 * Loads the rows of res/AccumJoin.csv into memory and hooks a listener onto the World event bus.
 * Each row is an id with a map of up to five reward pairs. reset() drops the old rows and
 * unregisters the old listeners, and realDo() parses every line and then registers a fresh
 * listener. The singleton is built and loaded on the first getInst() call.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class AccumJoin extends CsvLoader2{
	private final static String FILE_NAME = "res/AccumJoin.csv";
	
	//////////////////////////////////////////////////
	//					存储
	//////////////////////////////////////////////////
	
	public class Row {
		public int id;
		public TIntIntMap rewards;
		
	}
	
	private List<Row> contents = new ArrayList<>();
	private List<Object> listeners = new ArrayList<>();
	
	//////////////////////////////////////////////////
	//					单体
	//////////////////////////////////////////////////
	
	private static class LazyHolder {
		public static final AccumJoin INSTANCE = new AccumJoin();
		
		/**
		 * 创建单体后，初始化加载数据
		 */
		static{
			// Loading happens in the holder's static initializer, so the first getInst() call pays
			// for reading the file and later calls get the loaded instance.
			INSTANCE.reload();
		}
	}
	
	public static AccumJoin getInst() {
		return LazyHolder.INSTANCE;
	}
	
	//////////////////////////////////////////////////
	//					查询
	//////////////////////////////////////////////////
	
	public Row getCfg(int index) {
		// This is a linear scan: with duplicate ids the first row wins, and an unknown id gives
		// null.
		for (Row row:contents) {
			if (row.id == index) {
				return row;
			}
		}
		return null;
	}
	
	//////////////////////////////////////////////////
	//			主函数（单元测试）
	//////////////////////////////////////////////////
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		
		for (Row row: AccumJoin.getInst().contents) {
			System.out.println("day" + row.id + ": " + row.rewards + "");
		}
	}

	//////////////////////////////////////////////////
	//				重载CsvLoader
	//////////////////////////////////////////////////
	
	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		contents.clear();
		
		// Listeners have to be unregistered from the same bus they were registered on, or old ones
		// keep getting events after a reload.
		EventBus eventBus = World.getInst().getEventBus();
		for (Object listener: listeners) {
			eventBus.unregister(listener);
		}
		listeners.clear();
	}

	@Override
	protected void realDo(List<String[]> data) {
		// 数据载入
		for (String[] line: data) {
			Row row = parseLine(line);
			contents.add(row);
		}
		
		// 监听器注册
		regListeners();
	}
	
	//////////////////////////////////////////////////
	//				解析数据从而规整化存储
	//////////////////////////////////////////////////

	private Row parseLine(String[] fields) {
		Row row = new Row();
		row.rewards = new TIntIntHashMap();
		
		int col = 0;
		row.id = Integer.parseInt(fields[col++]);
		
		// Columns 1 to 5 each hold one pair, stored as key to value. If two columns share a key,
		// the later put replaces the earlier value, so the map can have fewer than five entries. A
		// line with fewer than six fields throws ArrayIndexOutOfBoundsException.
		int[] paires = Utils.parseIntPair(fields[col++]);
		row.rewards.put(paires[0], paires[1]);
		paires = Utils.parseIntPair(fields[col++]);
		row.rewards.put(paires[0], paires[1]);
		paires = Utils.parseIntPair(fields[col++]);
		row.rewards.put(paires[0], paires[1]);
		paires = Utils.parseIntPair(fields[col++]);
		row.rewards.put(paires[0], paires[1]);
		paires = Utils.parseIntPair(fields[col++]);
		row.rewards.put(paires[0], paires[1]);
		
		return row;
	}
	
	//////////////////////////////////////////////////
	//			注册事件监听器到事件总线上
	//////////////////////////////////////////////////
	
	private void regListeners() {
		// When reset() has run first the list is empty here, so the loop below registers only this
		// new listener.
		listeners.add(new Listener());
		
		EventBus eventBus = World.getInst().getEventBus();
		for (Object listener: listeners) {
			eventBus.register(listener);
		}
	}
}
