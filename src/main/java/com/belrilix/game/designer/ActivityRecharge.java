/*
 * Loads recharge activity rows from res/ActivityRecharge.csv and, on each load, sets up the timing
 * of nine activities and subscribes their timing objects to the World event bus. realDo first
 * parses every record into contents, then arrangeTime pairs each Act object with its ActTime
 * counterpart, and regListeners registers the nine ActTime objects. reset unregisters them again,
 * so a reload does not leave earlier subscriptions on the bus. The Act and ActTime objects are
 * created once per instance and reused across reloads.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.game.server.World;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ActivityRecharge extends CsvLoader2 {
	static final Logger logger = Logger.getLogger(ActivityRecharge.class);
	private static final String FILE_NAME = "res/ActivityRecharge.csv"; 
	
	private static class LazyHolder {
		public final static ActivityRecharge INSTANCE = new ActivityRecharge();
		static {
			INSTANCE.reload();
		}
	}

	public static ActivityRecharge getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public class Row {
		 public int id;
		 public String duration;  // 生效时长
		 public int cost; // 充值金额
		 public int vipDemand; // vip等级限制
		 public int vigor; // 体力
		 public String fileName;
	}
	
	private List<Row> contents = new ArrayList<Row>();
	/**
	 * Holds the objects that regListeners has put on the event bus, so reset knows exactly what to
	 * unregister; it stays empty until regListeners runs.
	 */
	private List<Object> listeners = new ArrayList<Object>();
	
	private ActTime10001 t10001 = new ActTime10001();
	private ActTime10002 t10002 = new ActTime10002();
	private ActTime10003 t10003 = new ActTime10003();
	private ActTime10004 t10004 = new ActTime10004();
	private ActTime10005 t10005 = new ActTime10005();	
	private ActTime10006 t10006 = new ActTime10006();
	private ActTime10007 t10007 = new ActTime10007();
	private ActTime10008 t10008 = new ActTime10008();
	private ActTime10009 t10009 = new ActTime10009();
	
	private Act10001 a10001 = new Act10001();
	private Act10002 a10002 = new Act10002();
	private Act10003 a10003 = new Act10003();
	private Act10004 a10004 = new Act10004();
	private Act10005 a10005 = new Act10005();
	private Act10006 a10006 = new Act10006();
	private Act10007 a10007 = new Act10007();
	private Act10008 a10008 = new Act10008();
	private Act10009 a10009 = new Act10009();
	
	public Row getCfg(int id) {
		for (Row row : contents) {
			if (row.id == id) 
				return row;
		}
		return null;
	}

	public static void  main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		ActivityRecharge csvLoader = ActivityRecharge.getInst();
		for (Row row : csvLoader.contents) {
			System.out.println("" + row.id + ": duration[" + row.duration 
					+ "], diamond[" + row.cost + "], vip[" + row.vipDemand 
					+ "], vigor[" + row.vigor + "], file[" + row.fileName + "]");
		}
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		contents.clear();
		// Each listener is unregistered before the list is cleared; clearing the list alone would
		// leave the old ActTime objects subscribed and they would be registered a second time on
		// the next load.
		EventBus eventBus = World.getInst().getEventBus();
		for (Object o : listeners) {
			eventBus.unregister(o);
		}
		listeners.clear();
	}

	@Override
	protected void realDo(List<String[]> records) {
		for (String[] cols : records) {
			Row row = parseLine(cols);
			contents.add(row);
		}
		arrangeTime();
		regListeners();
	}

	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.id = Integer.parseInt(cols[0]);
		// Columns 1 to 3 are not read, and duration is kept as the raw text of column 4 rather
		// than being parsed.
		row.duration = cols[4];
		row.cost = Integer.parseInt(cols[5]);
		row.vipDemand = Integer.parseInt(cols[6]);
		row.vigor = Integer.parseInt(cols[7]);
		row.fileName = cols[8];
		
		return row;
	}

	/**
	 * For 10003 and 10006 to 10009, the Act gets its ActTime through setTimeSpanGen before that
	 * same ActTime's instance arrangeTime is called. For 10001, 10002, 10004 and 10005, a static
	 * arrangeTime on the ActTime class is used instead, so those t fields serve only as event bus
	 * listeners.
	 */
	private void arrangeTime() {
		ActTime10001.arrangeTime(a10001);
		
		ActTime10002.arrangeTime(a10002);
		
		a10003.setTimeSpanGen(t10003);
		t10003.arrangeTime(a10003);
		
		ActTime10004.arrangeTime(a10004);
				
		ActTime10005.arrangeTime(a10005);
		
		a10006.setTimeSpanGen(t10006);
		t10006.arrangeTime(a10006);
		
		a10007.setTimeSpanGen(t10007);
		t10007.arrangeTime(a10007);
		
		a10008.setTimeSpanGen(t10008);
		t10008.arrangeTime(a10008);
		
		a10009.setTimeSpanGen(t10009);
		t10009.arrangeTime(a10009);
	}
	
	private void regListeners() {
		listeners.add(t10001);
		listeners.add(t10002);
		listeners.add(t10003);
		listeners.add(t10004);
		listeners.add(t10005);
		listeners.add(t10006);
		listeners.add(t10007);
		listeners.add(t10008);
		listeners.add(t10009);
		
		EventBus eventBus = World.getInst().getEventBus();
		for (Object o : listeners) {
			eventBus.register(o);
		}
	}
}
