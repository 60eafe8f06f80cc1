/*
 * Loads quest rows from a CSV table into a map keyed by quest id, then links each quest to the
 * quests that name it as predecessor and registers its event listeners on the world event bus. One
 * instance is built and loaded on the first getInst. reset clears the rows and unregisters and
 * drops the listeners of the previous load, and realDo registers fresh ones after parsing.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.World;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class QuestsCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/Quests.csv";
	
	public static final int RESERVED_CFG_NO_FOR_ACCUMULATIVE_JOIN = 1000000;

	public static QuestsCfg getInst() {
		return  LazyHolder.INSTANCE;
	}
	
	TIntObjectMap<Row> rows = new TIntObjectHashMap<>();
	
	public Row getById(int id) {
		return rows.get(id);
	}

	/**
	 * Picks a random quest id by drawing an index below the row count and walking the map iterator
	 * to that position; with four rows and index 2 it returns the third key in hash order. The map
	 * must not be empty, since Random.nextInt(0) throws.
	 */
	public int chooseQuest() {
		int index = Utils.RAND.nextInt(rows.size());
		int count = 0;
		for (TIntObjectIterator<Row> iter = rows.iterator(); iter.hasNext(); ) {
			iter.advance();
			if (count++ == index) {
				return iter.key();
			}
		}
		return 0;
	}
	
	class Row {
		public int id;
		public int requiredItem;
		public int type;
		public int sceneId;
		public int requiredLevel;
		public int precede;
		public int xp;
		public int gold;
		public TIntIntMap rewards;
		/**
		 * Ids of the quests whose precede is this quest, filled by realDo; stays null when no
		 * quest follows this one.
		 */
		public TIntList followingQuests;
	}
	
	private static class LazyHolder {
		public static final QuestsCfg INSTANCE = new QuestsCfg();
		static {
			INSTANCE.reload();
		}
	}
	
	private List<Object> listeners = new ArrayList<>();
	
	private void regListeners() {
		listeners.add(new QuestListener());
		listeners.add(new Quest6Listener());
		EventBus eventBus = World.getInst().getEventBus();
		for (Object listener : listeners) {
			eventBus.register(listener);
		}
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		QuestsCfg cfg = QuestsCfg.getInst();
		for (int id : cfg.rows.keys()) {
			Row r = cfg.rows.get(id);
			System.out.println("id[" + id + "], required item[" + r.requiredItem + "], type[" + r.type + "], scene[" + r.sceneId + "], "
					+ "level[" + r.requiredLevel + "], precede[" + r.precede + "], xp[" + r.xp + "], gold[" + r.gold + "]"
							+ ", rewards" + r.rewards + "");
		}
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		rows.clear();
		EventBus eventBus = World.getInst().getEventBus();
		for (Object listener : listeners) {
			eventBus.unregister(listener);
		}
		listeners.clear();
	}
	
	@Override
	protected void realDo(List<String[]> total) {
		for (String[] line : total) {
			Row row = parseLine(line);
			rows.put(row.id, row);
		}
		
		// Linking runs only after every row is stored, so a predecessor may appear later in the
		// file than its follower; precede must name a loaded quest, or rows.get returns null.
		rows.forEachValue(new TObjectProcedure<QuestsCfg.Row>() {
			
			@Override
			public boolean execute(Row row) {
				if (row.precede != 0) {
					Row pr = rows.get(row.precede);
					if (pr.followingQuests == null) {
						pr.followingQuests = new TIntArrayList();
					}
					pr.followingQuests.add(row.id);
				}
				return true;
			}
		});
		regListeners();
	}

	/**
	 * Columns 3 and 5 are not read; xp and gold take the second number of their column's pair.
	 */
	private Row parseLine(String[] line) {
		Row r = new Row();
		r.id = Integer.parseInt(line[0]);
		r.requiredItem = Utils.parseInt(line[1]);
		r.type = Integer.parseInt(line[2]);
		r.sceneId = Integer.parseInt(line[4]);
		r.requiredLevel = Integer.parseInt(line[6]);
		r.precede = Integer.parseInt(line[7]);
		int[] tmp = Utils.parseIntPair(line[8]);
		r.xp = tmp[1];
		
		 tmp = Utils.parseIntPair(line[9]);
		r.gold = tmp[1];
		
		r.rewards = PlotCfg.parseRewards(line[10]);
		return r;
	}
}
