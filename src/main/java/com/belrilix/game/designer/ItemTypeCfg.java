/*
 * Keeps the item type numbers listed in column 0 of the item type CSV so a type can be checked as
 * valid. Whether a type can be worn is answered separately from a fixed rule.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * 道具类型Cfg。
 */
public class ItemTypeCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/ItemType.csv";
	
	private TIntList types = new TIntArrayList();
	
	public static ItemTypeCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public boolean isValidType(int itemType) {
		// Linear search over the loaded list; duplicate lines in the file do not change the
		// answer.
		return types.contains(itemType);
	}
	
	//可穿戴类型：1~6 及 9
	public boolean isWearable(int itemType) {
		// This does not look at the loaded types: 9 counts as wearable even if the file does not
		// list it, while 7 and 8 never do.
		return (itemType >= 1
					&& itemType <= 6)
				|| itemType == 9;
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		ItemTypeCfg cfg = ItemTypeCfg.getInst();
		for (int cfgNo : cfg.types.toArray()) {
			System.out.println("type[" + cfgNo + "] is valid?[" + cfg.isValidType(cfgNo)
					+ "], wearable?[" + cfg.isWearable(cfgNo) + "]");
		}
		// -1 shows how a type that is not in the file is reported.
		int wrongCfgNo = -1;
		System.out.println("type[" + wrongCfgNo + "] is valid?[" + cfg.isValidType(wrongCfgNo)
				+ "], wearable?[" + cfg.isWearable(wrongCfgNo) + "]");
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		types.clear();
	}

	@Override
	protected void realDo(List<String[]> list) {
		for (String[] cols : list) {
			int itemType = Integer.parseInt(cols[0]);
			types.add(itemType);
		}
	}
	
	private static class LazyHolder {
		public static final ItemTypeCfg INSTANCE = new ItemTypeCfg();
		static {
			INSTANCE.reload();
		}
	}
	
}
