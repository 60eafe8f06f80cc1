/*
 * Loads res/ItemRefinedAttr.csv into two maps keyed by item type: the list of attribute types that
 * are valid for refining, and a fixed bonus pair. The getInst singleton loads once through its
 * holder, and reset clears both maps together so they stay in step.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.list.TIntList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;

public class ItemRefinedAttr extends CsvLoader2 {
	private static final String FILE_NAME = "res/ItemRefinedAttr.csv";
	
	private static class LazyHolder {
		public static final ItemRefinedAttr INSTANCE = new ItemRefinedAttr();
		static { INSTANCE.reload(); }
	}	
	public static ItemRefinedAttr getInst() {
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * 固定属性加成
	 */
	public int []getBonusAttr(int itemType) {
		// The pair is [attribute, amount], as main prints it. Returns null for a type that no row
		// defined.
		return bonusAttr.get(itemType);
	}
	
	/**
	 * 有效属性类型
	 */
	public TIntList getValidAttrs(int itemType) {
		// Returns null for an unknown item type.
		return attrs.get(itemType);
	}
	
	public static void main(String []args) {
		PropertyConfigurator.configure("config/log4j.properties");
		
		ItemRefinedAttr ra = getInst();
		for(TIntList list : ra.attrs.values()) {
			System.out.println(list);
		}
		
		for (Map.Entry<Integer, int[]> e : ra.bonusAttr.entrySet()) {
			int []kv = e.getValue();
			System.out.println("type[" + e.getKey() + "], bonus attr[" + kv[0] + "] + " + kv[1] + "");
		}
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		attrs.clear();
		bonusAttr.clear();
	}	

	@Override
	protected void realDo(List<String[]> list) {
		for (String []items : list) {
			parseLine(items);
		}
	}
	
	/**
	 * Column 0 is the item type, column 1 is the attribute id sequence, and column 2 is the bonus
	 * pair. A repeated type replaces both entries.
	 */
	private void parseLine(String []items) {
		int type = Integer.parseInt(items[0]);
		TIntList attrList = Utils.parseIntSeq(items[1]);
		attrs.put(type, attrList);

		int []bonus = Utils.parseIntPair(items[2]);
		bonusAttr.put(type, bonus);
	}
	
	private Map<Integer, int[]> bonusAttr = new HashMap<Integer, int[]>();
	private Map<Integer, TIntList> attrs = new HashMap<Integer, TIntList>();
}
