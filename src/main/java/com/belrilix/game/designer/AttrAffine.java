/*
 * Loads one row per actor type from a CSV file into a lazily built singleton. Each row holds two
 * float maps, scale and trans, keyed 0 through 6. get scans rows in file order and throws
 * IllegalArgumentException for a type with no row, while reset clears the list that realDo fills.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntFloatMap;
import gnu.trove.map.hash.TIntFloatHashMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class AttrAffine extends CsvLoader2 {

	private static final String FILE_NAME = "res/ActorsAttr_Affine.csv";

	public class Row {
		public int type;
		public TIntFloatMap scale = new TIntFloatHashMap();
		public TIntFloatMap trans = new TIntFloatHashMap();
	}

	private List<Row> contents = new ArrayList<>();

	private static class LazyHolder {
		/**
		 * JVM class initialization creates and reloads the instance once, on the first getInst
		 * call.
		 */
		public static final AttrAffine INSTANCE = new AttrAffine();
		static {
			INSTANCE.reload();
		}
	}

	public static AttrAffine getInst() {
		return LazyHolder.INSTANCE;
	}

	public Row get(int type) {
		for (Row row : contents) {
			if (row.type == type)
				return row;
		}
		throw new IllegalArgumentException("actor type[" + type + "]");
	}


	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void realDo(List<String[]> datas) {
		for (final String[] data : datas) {
			final Row row = parseLine(data);
			contents.add(row);
		}
	}

	@Override
	protected void reset() {
		contents.clear();
	}

	private Row parseLine(String[] data) {
		final Row row = new Row();
		// A line needs at least 15 columns: type, then seven scale values, then seven trans
		// values. Shorter lines fail with ArrayIndexOutOfBoundsException and non-numeric cells
		// fail with NumberFormatException.
		row.type = Integer.parseInt(data[0]);

		row.scale.put(0, Float.parseFloat(data[1]));
		row.scale.put(1, Float.parseFloat(data[2]));
		row.scale.put(2, Float.parseFloat(data[3]));
		row.scale.put(3, Float.parseFloat(data[4]));
		row.scale.put(4, Float.parseFloat(data[5]));
		row.scale.put(5, Float.parseFloat(data[6]));
		row.scale.put(6, Float.parseFloat(data[7]));

		// Column 8 goes to trans key 0 and column 14 to key 6, mirroring the scale block seven
		// columns earlier.
		row.trans.put(0, Float.parseFloat(data[8]));
		row.trans.put(1, Float.parseFloat(data[9]));
		row.trans.put(2, Float.parseFloat(data[10]));
		row.trans.put(3, Float.parseFloat(data[11]));
		row.trans.put(4, Float.parseFloat(data[12]));
		row.trans.put(5, Float.parseFloat(data[13]));
		row.trans.put(6, Float.parseFloat(data[14]));
		return row;
	}

	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");

		for (Row row: AttrAffine.getInst().contents) {
			System.out.println("scale" + row.scale);
			System.out.println("trans" + row.trans);
			System.out.println();
		}
	}

}
