/*
 * Loads the zodiac condition table from res/ZodiacCondition.csv into a list of id and condition
 * rows, in file order. The single instance loads on its first getInst call, and each load
 * registers a new ConditionListener on the World event bus. reset unregisters and forgets the
 * earlier ones, so only the newest listener stays subscribed.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.game.server.World;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class ZodiacCondition extends CsvLoader2 {
	private static final String FILE_NAME = "res/ZodiacCondition.csv";
	
	public class Row {
		public int id;
		public int cond1;
	}
	
	private List<Row> contents = new ArrayList<Row>();
	/**
	 * Per instance, unlike VipCfg's static list; the instance is a singleton, so there is one list
	 * either way.
	 */
	private List<Object> listeners = new ArrayList<Object>();
	
	private static class LazyHolder {
		public static final ZodiacCondition INSTANCE = new ZodiacCondition();
		static {
			INSTANCE.reload();
		}
	}
	
	public static ZodiacCondition getInst() {
		return LazyHolder.INSTANCE;
	}
	@Override
	protected String getFileName() {return FILE_NAME;}
	@Override
	protected void reset() {
		contents.clear();
		EventBus pub = World.getInst().getEventBus();
		for(Object listener : listeners) {
			pub.unregister(listener);
		}
		listeners.clear();
	}
	@Override
	protected void realDo(List<String[]> cells) {
		for(String[] cols : cells) {
			Row row = parseLine(cols);
			contents.add(row);
		}
		
		regListeners();
	}

	private void regListeners() {
		// After reset, this list holds only the new listener, so each is registered once.
		listeners.add(new ConditionListener());
		
		EventBus pub = World.getInst().getEventBus();
		for(Object listener : listeners) {
			pub.register(listener);
		}
	}
	
	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.id = Integer.parseInt(cols[0]);
		// Column 1 is not read; cond1 comes from column 2.
		row.cond1 = Integer.parseInt(cols[2]);
		
		return row;
	}
	
	/**
	 * Linear scan; the first row with the id wins, and null is returned if there is none.
	 */
	public Row getZodiacCondition(int id) {
		for(Row row : contents) {
			if(row.id == id)
				return row;
		}
		
		return null;
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		
		ZodiacCondition inst = ZodiacCondition.getInst();
		for(Row row : inst.contents) {
			System.out.println(row.id + "\t" + row.cond1);
		}
		
		// Throws if id 3 is absent, because the lookup then returns null.
		Row row = inst.getZodiacCondition(3);
		System.out.println(row.id + "\t" + row.cond1);
	}
}
