/*
 * Same shape as the gold table but for vigor: loads a per-purchase diamond cost and vigor gain
 * from a CSV file into a lazily built singleton and sums both over consecutive purchases.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class BuyVigorCfg extends CsvLoader2 {
	
	// 文件名
	private static final String FILE_NAME = "res/BuyVigor.csv";

	// 记录
	public class Row {
		public int nthBuy; 
		public int cost;
		public int vigor;
	}
	
	// 内容
	private List<Row> content = new ArrayList<>();

	/* 单例延迟初始化 */
	private static class LazyHolder {
		public static final BuyVigorCfg INSTANCE = new BuyVigorCfg();
		static {
			INSTANCE.reload();
		}
	}

	public static BuyVigorCfg getInst() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * 获取玩家一段购买体力需要支付的钻石和实得的体力
	 * @param nth 本次购买是第n次购买
	 * @param buyNum 本次连续购买多少次
	 */
	public int[] getPayAndRepay(int nth, int buyNum) {
		// The assertions run only with -ea. Without them, an nth at or below zero starts from the
		// first row, and a buyNum of 0 returns {0, 0}.
		assert nth > 0;
		assert buyNum > 0;
		int[] ret = new int[]{0, 0};
		int tmpBuyNum = buyNum;
		for (Row row : content) {
			if (row.nthBuy < nth)
				continue;

			if (tmpBuyNum-- == 0)
				break;

			ret[0] += row.cost;
			ret[1] += row.vigor;
		}

		// A count still above zero means the table ended before buyNum rows were summed, for
		// example when asking for purchases past the last nthBuy.
		if (tmpBuyNum > 0)
			throw new IllegalArgumentException("nthBuy[" + nth + "], buyNum[" + buyNum + "]");

		return ret;
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");

		BuyVigorCfg inst = getInst();
		for (Row row : inst.content) {
			System.out.println("nth[" + row.nthBuy + "], cost[" + row.cost + "], vigor[" + row.vigor + "]");
		}
		
		// Throws IllegalArgumentException once i passes the last nthBuy in the file.
		for (int i = 1; i < 20; i++) {
			int[] payAndRepay = inst.getPayAndRepay(i, 1);
			System.out.println("nth[" + i + "], pay[" + payAndRepay[0] + "], repay[" + payAndRepay[1] + "]");
		}
	}
	
	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		content.clear();
	}

	@Override
	protected void realDo(List<String[]> datas) {
		int nthBuy = 0;
		for (final String[] data : datas) {
			final Row row = parseLine(data);
			// Checked only with assertions enabled: nthBuy must strictly increase so that rows sit
			// in purchase order.
			assert row.nthBuy > nthBuy;
			nthBuy = row.nthBuy;
			content.add(row);
		}
	}

	private Row parseLine(String[] data) {
		final Row row = new Row();
		row.nthBuy = Integer.parseInt(data[0]);
		row.cost = Integer.parseInt(data[1]);
		row.vigor = Integer.parseInt(data[2]);
		return row;
	}
}
