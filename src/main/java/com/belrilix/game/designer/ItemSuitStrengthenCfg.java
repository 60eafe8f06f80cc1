/*
 * Reads the suit strengthening CSV into a list of rows kept in file order, each holding a
 * strengthening level, a bonus and the attribute types the bonus applies to. The first getInst
 * call builds the single instance and loads it.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * 道具套装强化Cfg。
 */
public class ItemSuitStrengthenCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/ItemSuitStrengthen.csv";
	
	//基本单元
	public class Row{
		
		//强化等级
		public int strenLevel ;
		
		//加成
		public int bonus ;
		
		//属性类型
		public TIntList attrType ;
		
	}
	
	//数据内容
	private List<Row> contents = new ArrayList<>();
	
	public static ItemSuitStrengthenCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		ItemSuitStrengthenCfg cfg = getInst();
		List<Row> rows = cfg.getContents();
		for (Row row : rows) {
			System.out.println("lv[" + row.strenLevel + "], attr" + row.attrType + "+[" + row.bonus + "]");
		}
	}
	
	/**
	 * Columns are level, attribute type sequence and bonus. Utils.parseIntSeq turns the text in
	 * column 1 into an int list, and a non-numeric level or bonus makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.strenLevel = Integer.parseInt(cols[0]);
		row.attrType = Utils.parseIntSeq( cols[1] );
		row.bonus =  Integer.parseInt(cols[2]);
		return row;
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void realDo(List<String[]> list) {
		for (String[] cols : list) {
			Row row = parseLine(cols);
			// Rows are appended, so any rows left from an earlier load stay in the list unless
			// reset has cleared it.
			contents.add(row);
		}
	}

	@Override
	protected void reset() {
		contents.clear();
	}
	
	private static class LazyHolder {
		public static final ItemSuitStrengthenCfg INSTANCE = new ItemSuitStrengthenCfg();
		static {
			INSTANCE.reload();
		}
	}

	/**
	 * Hands out the internal list itself, so a caller that adds or removes rows changes the loaded
	 * data for everyone.
	 */
	public List<Row> getContents() {
		return contents;
	}
	
}
