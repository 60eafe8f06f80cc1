/*
 * Loads store goods from a CSV table, keyed by id, and in the same pass puts their ids into a set
 * of goods with a VIP requirement and a set of goods priced in currency 3. allGoods is filled from
 * the map keys after the pass, so it holds each id once, in hash order. The getters return the
 * live collections that reset clears.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.protocol.ProtoPlayer;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class StoreCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/Store.csv";
	
	public static StoreCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	private TIntObjectMap<Row> contents = new TIntObjectHashMap<>();
	private TIntSet vipGoods = new TIntHashSet();
	private TIntSet gloryGoods = new TIntHashSet();
	private TIntArrayList allGoods = new TIntArrayList();
	
	public TIntSet getVipGoodsCfgNo() {
		return vipGoods;
	}
	
	public TIntSet getGloryGoodsCfgNo() {
		return gloryGoods;
	}
	
	public TIntArrayList getAllGoodsCfgNo() {
		return allGoods;
	}
	
	public class Row {
		public int id;
		public int currency;
		public int price;
		public int requiredVipLevel;
		public int sellPrice;
		
		/**
		 * Currency 2 maps to real coin and 3 to glory; every other value, including 0, falls back
		 * to virtual coin.
		 */
		public ProtoPlayer.ePaymentCurrency getPayCurrency() {
			if (currency == 2) {
				return ProtoPlayer.ePaymentCurrency.PC_REAL_COIN;
			} else if (currency == 3) {
				return ProtoPlayer.ePaymentCurrency.PC_GLORY;
			}
			return ProtoPlayer.ePaymentCurrency.PC_VIRTUAL_COIN;
		}
	}
	
	/**
	 * Returns null for an unknown id.
	 */
	public Row getCommodity(int id) {
		return contents.get(id);
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		StoreCfg s = StoreCfg.getInst();
		int[] cfgNos = s.getAllGoodsCfgNo().toArray();
		for (int num : cfgNos) {
			Row p = s.getCommodity(num);
			System.out.println("id[" + p.id + "], cur[" + p.currency + "], price[" + p.price + "], vip[" + p.requiredVipLevel + "]"
					+ ", sell price[" + p.sellPrice + "]");
		}
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}
	
	@Override
	protected void reset() {
		contents.clear();
		vipGoods.clear();
		gloryGoods.clear();
		allGoods.clear();
	}
	
	
	@Override
	protected void realDo(List<String[]> total) {
		for (String[] line : total) {
			Row row = parseLine(line);
			contents.put(row.id, row);
			// A duplicate id replaces the earlier row in contents, but the sets keep the id if
			// either row qualified.
			if (row.requiredVipLevel != 0) {
				vipGoods.add(row.id);
			}
			if (row.currency == 3) {
				gloryGoods.add(row.id);
			}
		}
		allGoods.addAll(contents.keySet());
	}
	
	/**
	 * Column 3 is not read.
	 */
	private Row parseLine(String[] line) {
		Row row = new Row();
		row.id = Integer.parseInt(line[0]);
		row.currency = Integer.parseInt(line[1]);
		row.price = Integer.parseInt(line[2]);
		row.requiredVipLevel = Integer.parseInt(line[4]);
		row.sellPrice = Integer.parseInt(line[5]);
		return row;
	}

	private static class LazyHolder {
		public static final StoreCfg INSTANCE = new StoreCfg();
		static {
			INSTANCE.reload();
		}
	}
}
