/*
 * Loads legion resource contribution rules into a list in file order, one row per resource type
 * with a unit and two conversion amounts. getCfg looks up the row for a resource type.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.protocol.ProtoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * 军团资源捐赠。
 */
public class LegionContrib extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/LegionContribution.csv";
	
	public class Row {
		public int resType;
		public int unit;
		public int toContrib;
		public int toAsset;
	}
	
	private List<Row> contents  = new ArrayList<>();
	
	public static LegionContrib getInst() {
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * Scans the rows in file order and returns the first match. When no row has that resource type
	 * it returns null, so callers must check for null.
	 */
	public Row getCfg(int resType) {
		for (Row row : contents) {
			if (row.resType == resType) return row;
		}
		return null;
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		LegionContrib c = getInst();
		for (Row row : c.contents) {
			System.out.println("res type[" + row.resType + "], unit[" + row.unit + "], to contrib[" + row.toContrib 
					+ "], to asset[" + row.toAsset + "]");
		}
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
	protected void realDo(List<String[]> list) {
		for (String[] cols : list) {
			Row row = parseLine(cols);
			contents.add(row);
		}
	}
	
	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.resType = Integer.parseInt(cols[0]);
		// These checks run only when assertions are enabled with -ea. The resource type must be a
		// known protocol enum number and the unit must not be zero; without -ea, bad values load
		// with no error.
		assert ProtoPlayer.eResType.valueOf(row.resType) != null;
		row.unit = Integer.parseInt(cols[1]);
		assert row.unit != 0;
		row.toContrib = Integer.parseInt(cols[2]);
		row.toAsset = Integer.parseInt(cols[3]);
		return row;
	}
	
	private static class LazyHolder {
		public static final LegionContrib INSTANCE = new LegionContrib();
		static {
			INSTANCE.reload();
		}
	}

}
