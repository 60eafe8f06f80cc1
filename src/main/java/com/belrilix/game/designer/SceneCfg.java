/*
 * Loads scene rows from a CSV table, keyed by id, and keeps every scene id in an ascending list
 * that defines the first and last scene. After loading it registers a Scene1Listener on the world
 * event bus; reset unregisters it and clears both collections.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.game.server.World;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class SceneCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/Scene.csv";
	
	public static SceneCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public class Row {
		public int id;
		public int premise;
		public int requiredLevel;
	}
	
	private TIntObjectMap<Row> rows = new TIntObjectHashMap<>();
	private TIntList allScene = new TIntArrayList();
	
	/**
	 * Compares with the largest loaded id, since allScene is sorted in realDo; needs at least one
	 * scene.
	 */
	public boolean isTheLastScene(int id) {
		return allScene.get(allScene.size() - 1) == id;
	}
	
	public int getFirstScene() {
		return allScene.get(0);
	}
	
	public Row getById(int id) {
		return rows.get(id);
	}
	
	/**
	 * Returns the live list, so a later reset or reload changes what callers hold.
	 */
	public TIntList getAllSceneId() {
		return allScene;
	}

	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		SceneCfg cfg = SceneCfg.getInst();
		for (Row r : cfg.rows.valueCollection()) {
			System.out.println("id[" + r.id + "], premise[" + r.premise + "], lv[" + r.requiredLevel + "]");
		}
		System.out.println(cfg.getAllSceneId());
	}
	
	/**
	 * Column 1 is not read.
	 */
	private Row parseLine(String[] line) {
		Row r = new Row();
		r.id = Integer.parseInt(line[0]);
		r.premise = Integer.parseInt(line[2]);
		r.requiredLevel = Integer.parseInt(line[3]);
		return r;
	}
	
	@Override
	protected String getFileName() {
		return FILE_NAME;
	}
	
	@Override
	protected void reset() {
		rows.clear();
		allScene.clear();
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
			allScene.add(row.id);
		}
		// Sorting after all rows are added makes index 0 the smallest id and the end the largest,
		// which getFirstScene and isTheLastScene rely on.
		allScene.sort();
		regListeners();
	}
	
	private List<Object> listeners = new ArrayList<>();
	private void regListeners() {
		listeners.add(new Scene1Listener());
		EventBus eventBus = World.getInst().getEventBus();
		for (Object listener : listeners) {
		    eventBus.register(listener);
		}
	}
	
	private static class LazyHolder {
		public static final SceneCfg INSTANCE = new SceneCfg();
		static {
			INSTANCE.reload();
		}
	}
}
