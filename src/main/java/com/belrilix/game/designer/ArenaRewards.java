/*
 * Loads rank-based arena rewards from a CSV file into a lazily built singleton and answers which
 * reward row covers a given rank. Each row maps an inclusive rank range to diamond, gold and glory
 * amounts. Loading appends the parsed rows and registers a new ArenaFightListener on the world's
 * event bus. reset clears the rows and unregisters every listener it added, so the two must pair
 * up or rows and subscribers are doubled.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.game.server.World;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.PropertyConfigurator;

public class ArenaRewards extends CsvLoader2 {

	/**
	 * Skips leading non-digits, then takes one number and an optional dash-separated second one:
	 * "12-20" yields 12 and 20, while "7" yields 7 only, which parseIntPair turns into [7, 7].
	 */
	private static final Pattern EXTRACT_INT_PAIR = Pattern.compile("\\D*(\\d+)(-(\\d+))?.*");
	private static final String FILE_NAME = "res/ArenaRewards.csv";

	public class Row{
		public int[] rankRange; // [from, to]
		public int gold;//金币
		public int diamond;//钻石
		public int glory;//荣誉值
	}

	private List<Row> contents = new ArrayList<>();
	private List<Object> listeners = new ArrayList<>();

	private static class LazyHolder {
		public static final ArenaRewards INSTANCE = new ArenaRewards();
		static {
			INSTANCE.reload();
		}
	}

	public static ArenaRewards getInst() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Linear scan in file order, so where ranges overlap the first row whose inclusive range holds
	 * rank wins, and null comes back when none does.
	 */
	public Row getCfg(int rank) {
		for (Row row: contents) {
			if (row.rankRange[0] <= rank && rank <= row.rankRange[1])
				return row;
		}

		return null;
	}

	public List<Row> getContents() {
		return contents;
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		contents.clear();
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
			contents.add(row);
		}

		regListeners();
	}

	private Row parseLine(String[] data) {
		final Row row = new Row();
		row.rankRange = parseIntPair(data[0]);
		// The column order is diamond then gold, which differs from the field order in Row.
		row.diamond   = Integer.parseInt(data[1]);
		row.gold      = Integer.parseInt(data[2]);
		row.glory     = Integer.parseInt(data[3]);
		return row;
	}

	private int[] parseIntPair(String s) {
		Matcher m = EXTRACT_INT_PAIR.matcher(s);
		if (m.find()) {
			int one = Integer.parseInt(m.group(1));
			int other = m.group(3) != null ? Integer.parseInt(m.group(3)) : one;
			return new int[]{one, other};
		}
		throw new RuntimeException("file format error");
	}

	private void regListeners() {
		listeners.add(new ArenaFightListener());

		EventBus eventBus = World.getInst().getEventBus();
		for (Object o : listeners) {
			eventBus.register(o);
		}
	}

	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");

		for (ArenaRewards.Row row : ArenaRewards.getInst().contents) {
			System.out.println("" + row.rankRange[0] + "-" + row.rankRange[1] + ": gold[" + row.gold + "], diamond[" + row.diamond + "], glory[" + row.glory + "]");
		}
	}
}
