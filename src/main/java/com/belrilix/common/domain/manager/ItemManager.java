/*
 * Creates, buys and sells items for players, and keeps in-memory totals of items handed out and
 * sold per config id in a process-wide singleton. createItem builds an item with a global unique
 * id and random refined attributes, gives it to the player, persists it, registers an optional
 * rollback and posts an ItemGatherEvent. buy validates the store row, total price and balance,
 * creates the item, and only then charges and records the trade. sell removes the units, credits
 * resource 1 and records the trade.
 */
package com.belrilix.common.domain.manager;

import com.google.common.collect.Maps;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.events.ItemGatherEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.RegretMedicine;
import com.belrilix.common.util.Utils;
import com.belrilix.game.designer.ItemAttrCfg;
import com.belrilix.game.designer.ItemRefineInterval;
import com.belrilix.game.designer.ItemRefinedAttr;
import com.belrilix.game.designer.StoreCfg;
import com.belrilix.game.persist.ItemService;
import com.belrilix.game.persist.TradeService;
import com.belrilix.game.server.World;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 物品管理
 */
public class ItemManager {
	private static final Logger logger = Logger.getLogger(ItemManager.class);
	private static final ItemManager INSTANCE = new ItemManager();
	
	/**
	 * 已经分配出去的全局道具统计和销售量统计。key为cfgId
	 */
	private TIntIntMap tally = new TIntIntHashMap();
	/**
	 * Increased by num on each successful buy and never decreased in this code.
	 */
	private TIntIntMap salesVolume = new TIntIntHashMap();
	
	public static ItemManager getInst() {
		return INSTANCE;
	}
	
	private ItemManager() {
	}
	
	/**
	 * 制造道具
	 * @param player			谁的
	 * @param cfgNo				道具id
	 * @param num				数目
	 * @param medicine 			反悔药
	 * @return <道具id，数目>
	 */
	public Map.Entry<Long, Integer> createItem(PlayerInfo player, int cfgNo, int num, RegretMedicine medicine){
		assert player != null;
		assert num > 0;
		
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(cfgNo);
		if (attr == null) {
			return null;
		}
		
		assert attr.stackable || num == 1;
		
		ItemInfo item = new ItemInfo();
		final long itemId = World.getInst().getUniIdGen().getId();
		item.setId(itemId);
		item.setCfgNo(cfgNo);
		item.setStackNum(num);
		
		TIntList validAttrs = ItemRefinedAttr.getInst().getValidAttrs(attr.type);
		if (validAttrs != null && !validAttrs.isEmpty()) {
			TIntSet attrTypes = new TIntHashSet();
			attrTypes.addAll(validAttrs);
			// Utils.randomChoice draws with a count of 4 from the deduplicated attribute types
			// valid for this item type. Each drawn type is set to the one-star magnitude for the
			// item's required level.
			TIntIterator iterator = Utils.randomChoice(attrTypes, 4).iterator();
			while (iterator.hasNext()) {
				int attrType = iterator.next();
				int offer1StarMagnitude = ItemRefineInterval.getInst().offer1StarAttr(attrType, attr.requiredLevel);
				item.setAttr(attrType, offer1StarMagnitude);
			}
		}
		
		// A false return means the player could not take the item; buy reports this as a full
		// knapsack.
		if (!player.collectItem(item)) {
			return null;
		}
		// The previous count is captured so the rollback can restore the tally exactly. Trove
		// returns its no-entry value, 0 by default, for unseen ids.
		final int oldNum = tally.get(cfgNo);
		tally.adjustOrPutValue(cfgNo, num, num);			// 用于记录游戏的道具分布情况

		// A merged item has left its count in the existing stack, which is the one to save.
		ItemService.saveItem(item.getStackNum() == 0 ? player.getStackableItem(cfgNo) : item, player.getId());
		
		if (medicine != null) {
			// The Runnable is handed to medicine.eat, which controls when or whether it deletes
			// the stored item, restores the tally and removes the units from the player.
			medicine.eat(new Runnable(){
				@Override
				public void run() {
					ItemService.deleteItem(itemId);
					tally.put(cfgNo, oldNum);
					player.removeItem(itemId, cfgNo, num);
				}
			});
		}
		
		// 事件分发
		World.getInst().getEventBus().post(new ItemGatherEvent(player, itemId, cfgNo, num));
		return Maps.immutableEntry(itemId, num);
	}
	
	/**
	 * 购买道具
	 * @param info
	 * @param cfgNo
	 * @param num
	 */
	public ProtoBasis.eErrorCode buy(PlayerInfo info, int cfgNo, int num){
		assert info != null;
		assert num > 0;
		
		// Repeats the assertion as a runtime check, because assertions run only when the JVM
		// enables them.
		if (num <= 0) {
			return ProtoBasis.eErrorCode.INTERNAL_ERROR;
		}
		
		if (null == ItemAttrCfg.getInst().getAttr(cfgNo)) {
			return ProtoBasis.eErrorCode.NO_THIS_ITEM;
		}
		
		StoreCfg.Row row = StoreCfg.getInst().getCommodity(cfgNo);
		if (row == null) {
			return ProtoBasis.eErrorCode.INTERNAL_ERROR;
		}
		
		// 检查vip等级
		if (row.requiredVipLevel != 0 && info.getVipLevel() < row.requiredVipLevel) {
			return ProtoBasis.eErrorCode.NEED_HIGHER_VIP_LEVEL;
		}
		
		//计算所需货币
		long totalCoin = (long) row.price * num;
		// Computed in long so overflow is caught: price 50,000 times 50,000 units is
		// 2,500,000,000, above Integer.MAX_VALUE, and is rejected. A negative total is rejected as
		// well.
		if (totalCoin < 0 || totalCoin > Integer.MAX_VALUE) {
			return ProtoBasis.eErrorCode.INTERNAL_ERROR;
		}
		int needCoin = (int) totalCoin;
		if (row.getPayCurrency() == ProtoPlayer.ePaymentCurrency.PC_GLORY && info.getGlory() < needCoin) {
			return ProtoBasis.eErrorCode.NOT_ENOUGH_GLORY;
		}
		// Resource index 2 is checked with the diamond error and index 1 with the gold error,
		// matching the deductions below.
		if (row.getPayCurrency() == ProtoPlayer.ePaymentCurrency.PC_REAL_COIN && !info.isResEnough(2, needCoin)) {
			return ProtoBasis.eErrorCode.NOT_ENOUGH_DIAMOND;
		}
		if (row.getPayCurrency() == ProtoPlayer.ePaymentCurrency.PC_VIRTUAL_COIN && !info.isResEnough(1, needCoin)) {
			return ProtoBasis.eErrorCode.NOT_ENOUGH_GOLD;
		}
		
		// 创建道具
		if (createItem(info, cfgNo, num, null) == null) {
			return ProtoBasis.eErrorCode.KNAPSACK_IS_FULL;
		}
		
		// Payment happens only after the item exists, so a failed creation above charges nothing;
		// that is also why no medicine is passed to createItem.
		if (row.getPayCurrency() == ProtoPlayer.ePaymentCurrency.PC_GLORY) {
			info.addGlory(-needCoin);
		} else if(row.getPayCurrency() == ProtoPlayer.ePaymentCurrency.PC_REAL_COIN) {
			info.addRes(2, -needCoin);
		} else if(row.getPayCurrency() == ProtoPlayer.ePaymentCurrency.PC_VIRTUAL_COIN) {
			info.addRes(1, -needCoin);
		}
		
		TradeService.saveBuy(info.getId(), cfgNo, num, needCoin);
		salesVolume.adjustOrPutValue(cfgNo, num, num);
		return ProtoBasis.eErrorCode.OK;	
	}
	
	/**
	 * 出售道具
	 * @param info 谁
	 * @param itemId 道具id
	 * @param cfgNo	 配置id
	 * @param num	 个数
	 * @return <发生的错误，售价>
	 */
	public Map.Entry<ProtoBasis.eErrorCode, Integer> sell(PlayerInfo info, long itemId, int cfgNo, int num){
		assert info != null;
		assert num > 0;
		
		ProtoBasis.eErrorCode code = ProtoBasis.eErrorCode.OK;
		int price = 0;
		
		// 检查配置
		StoreCfg.Row row = StoreCfg.getInst().getCommodity(cfgNo);
		if (row == null) {
			code = ProtoBasis.eErrorCode.INTERNAL_ERROR;
		} else if (num <= 0) {
			code = ProtoBasis.eErrorCode.NO_THIS_ITEM;
			
		// 检查持有状态
		} else if(!info.haveItem(itemId, cfgNo, num) || info.getItem(itemId, cfgNo) == null) {
			code = ProtoBasis.eErrorCode.NO_THIS_ITEM;
		} else {
			ItemInfo item = info.getItem(itemId, cfgNo);
			assert item != null;
			info.removeItem(itemId, cfgNo, num);
			
			// A stack sells num units; any other item is removed and priced as one unit.
			price = row.sellPrice * (item.isStackable() ? num : 1);
			// Example: a sellPrice of 10 and 5 units of a stack yield 50 of resource 1, while a
			// non-stackable item yields 10.
			info.addRes(1, price);
			ItemService.saveItem(item, info.getId());
			
			TradeService.saveSell(info.getId(), itemId, cfgNo, num, price);
		}
		
		
		// On any failure price stays 0, so the caller receives the error code paired with 0.
		return Maps.immutableEntry(code, price);
	}
}
