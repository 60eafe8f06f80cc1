/*
 * Loads gift pack definitions from a CSV file into a lazily built singleton keyed by pack id. Each
 * pack holds item choices, gold and xp ranges and a diamond amount. Loading also registers an
 * OpenGiftPackListener on the world's event bus, and reset clears the map and unregisters it, so a
 * second realDo without reset would subscribe a second listener.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class GiftPack extends CsvLoader2 {

	// 文件名
	private static final String FILE_NAME = "res/GiftPack.csv";

	// 记录
	public class Row {
		public int id;
		public List<List<int[]>> items;//物品，每一个item都又可以有很多选择，那么就变成了一个List<int[]>
		public int[] goldRange;
		public int[] xpRange;
		public int diamond;
	}

	private TIntObjectMap<Row> rows = new TIntObjectHashMap<>();

	/*
	 * 配置加载完之后主动把listener手动订阅
	 */
	private List<Object> listeners = new ArrayList<>();

	/* 单例延迟初始化 */
	private static class LazyHolder {
		public static final GiftPack INSTANCE = new GiftPack();
		static {
			INSTANCE.reload();
		}
	}

	public static GiftPack getInst() {
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * Returns null for an id with no row.
	 */
	public Row get(int id) {
		return rows.get(id);
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		rows.clear();

		EventBus eventBus = World.getInst().getEventBus();
		for (Object o : listeners) {
			eventBus.unregister(o);
		}
		listeners.clear();
	}

	@Override
	protected void realDo(List<String[]> datas) {
		for (final String[] data : datas) {
			final Row row = parseLine(data);
			// A repeated id overwrites the earlier row.
			rows.put(row.id, row);
		}

		regListeners();
	}

	private Row parseLine(String[] data) {
		final Row row = new Row();

		row.id = Integer.parseInt(data[0]);
		
		// Item columns are 2 through 6, and column 1 is not read. Blank columns add nothing, so
		// items holds between zero and five choice lists.
		row.items = new ArrayList<>();
		parseCol(data[2], row.items);
		parseCol(data[3], row.items);
		parseCol(data[4], row.items);
		parseCol(data[5], row.items);
		parseCol(data[6], row.items);
		// The gold and xp ranges use the shared Utils pair parser, not the regex helper in
		// ArenaRewards.
		row.goldRange = Utils.parseIntPair(data[7]);
		row.xpRange = Utils.parseIntPair(data[8]);
		row.diamond   = Integer.parseInt(data[9]);
		
		return row;
	}

	private void parseCol(String s, List<List<int[]>> bigItems) {
		if (s == null || s.trim().isEmpty())
			return;
		
		List<int[]> colItems = new ArrayList<>();
		Utils.parseItems3(s, colItems);
		// An item column that parses to no entries is dropped rather than added as an empty choice
		// list.
		if (!colItems.isEmpty())
			bigItems.add(colItems);
	}
	/**
	 * Called at the end of realDo, after all rows are in the map.
	 */
	private void regListeners() {
		listeners.add(new OpenGiftPackListener());

		EventBus eventBus = World.getInst().getEventBus();
		for (Object o : listeners) {
			eventBus.register(o);
		}
	}

	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");

		for (GiftPack.Row row : GiftPack.getInst().rows.valueCollection()) {
			System.out.print("id[" + row.id + "], diamond[" + row.diamond + "], ");
			if (row.goldRange != null)
				System.out.print("gold[" + row.goldRange[0] + "-" + row.goldRange[1] + "]");
			if (row.xpRange != null)
				System.out.print("xp[" + row.xpRange[0] + "-" + row.xpRange[1] + "]");
			System.out.println();

			// Each printed line lists one column's alternatives.
			for (List<int[]> colItems : row.items) {
				System.out.print("  ");
				for (int[] item : colItems) {
					System.out.print(item[0] + ":" + item[1] + ":" + item[2] + "; ");
				}
				System.out.println();
			}
		}
	}
}
