/*
 * Holds the VIP table read from res/Vip.csv, keyed by VIP level, and grants each level's rewards
 * to a player. Each row is parsed into ability and reward maps, and diamond, gold and xp entries
 * are pulled out of the item rewards into separate counters. The single instance is built and
 * loaded on the first getInst call. Reloading also swaps the VipListener registered on the World
 * event bus, so recharge events are always judged against the current table.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.World;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;

public class VipCfg extends CsvLoader2 {
	private static final String FILE_NAME = "res/Vip.csv";
	
	/**
	 * One VIP level: the recharge threshold, ability values keyed by id, item rewards, and the
	 * diamond, gold and xp amounts split off from those rewards during parsing.
	 */
	public class Row {
		public int vipLevel;
		public int totalRecharge;
		public TIntIntMap abilities = new TIntIntHashMap();
		public TIntIntMap rewards = new TIntIntHashMap();
		public int diamondRewards, goldRewards, xpRewards;
		
		public int getBuyGoldNum(){
			// Trove returns its no-entry value, 0 by default, when the row has no ability 10002.
			return abilities.get(10002);
		}
		
		public int getBuyVigorNum(){
			return abilities.get(10001);
		}
	
		/**
		 * Grants item rewards first; if that fails, only the error code is set and no diamond,
		 * gold or xp is given. Each reported amount is the balance after adding minus the balance
		 * before, so the message shows what was actually gained (100 before, +50 after gives 50).
		 */
		public void receiveRewards(PlayerInfo player, ProtoPlayer.FinishQuestAns.Builder msg) {
			List<ItemInfo> list = new ArrayList<ItemInfo>();
			if(!player.acceptRewards(rewards, list)) {
				msg.setErrCode(ProtoBasis.eErrorCode.ACCEPT_REWARDS_FAILED);
				return;
			}
			
			// resource 2 is diamond (real coin), resource 1 is gold (virtual coin)
			if(diamondRewards != 0) {
				int diamond = player.getRes(2);
				player.addRes(2, diamondRewards);
				msg.addResRewards(ProtoPlayer.ResAmount.newBuilder()
							.setEtype(ProtoPlayer.eResType.RT_REAL_COIN)
							.setAmount(player.getRes(2) - diamond));
			}
			if(goldRewards != 0) {
				int gold = player.getRes(1);
				player.addRes(1, goldRewards);
				msg.addResRewards(ProtoPlayer.ResAmount.newBuilder()
						.setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN)
						.setAmount(player.getRes(1) - gold));
			}
			if(xpRewards != 0) {
				int xp = player.getXp();
				player.addXp(xpRewards);
				msg.setXpReward(player.getXp() - xp);
			}
			
			// Items collected by acceptRewards are echoed to the client as material rewards.
			for (ItemInfo item : list) {
				msg.addMaterialRewards(item.toNet());
			}
		}
	}
	
	private Map<Integer, Row> rows = new HashMap<Integer, Row>();
	/**
	 * Static, so the registered listeners are shared across reloads and can be unregistered later.
	 */
	private static List<Object> listeners = new ArrayList<Object>();
	
	private static class LazyHolder {
		/**
		 * Creating the holder class loads the table once, on the first getInst call.
		 */
		public static final VipCfg INSTANCE = new VipCfg();
		static {
			INSTANCE.reload();
		}
	}
	
	public static VipCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	@Override
	protected String getFileName() {return FILE_NAME;}
	@Override
	protected void reset() {
		// Unregistering here keeps a reload from leaving an old VipListener subscribed next to the
		// new one.
		rows.clear();
		EventBus pub = World.getInst().getEventBus();
		for(Object listener : listeners)
			pub.unregister(listener);
		
		listeners.clear();
	}
	@Override
	protected void realDo(List<String[]> cells) {
		for(String[] cols : cells) {
			Row row = parseLine(cols);
			// A repeated level overwrites the earlier row.
			rows.put(row.vipLevel, row);
		}
		regListeners();
	}
	
	private Row parseLine(String[] cols) {
		Row row = new Row();
		row.vipLevel = Integer.parseInt(cols[0]);
		row.totalRecharge = Integer.parseInt(cols[1]);
		Utils.parseItems2(cols[2], row.abilities);
		Utils.parseItems2(cols[3], row.rewards);
		// diamond, gold and xp rewards are moved out of the item rewards
		for(TIntIntIterator iter = row.rewards.iterator(); iter.hasNext(); ) {
			iter.advance();
			// If several reward keys count as the same kind, the last one iterated sets the
			// amount.
			if(ItemAttrCfg.getInst().isDiamond(iter.key())) {
				row.diamondRewards = iter.value();
				// Removing through the iterator is what lets acceptRewards grant only real items.
				iter.remove();
			} else if(ItemAttrCfg.getInst().isGold(iter.key())) {
				row.goldRewards = iter.value();
				iter.remove();
			} else if(ItemAttrCfg.getInst().isXp(iter.key())) {
				row.xpRewards = iter.value();
				iter.remove();
			}
		}
		
		return row;
	}

	private void regListeners() {
		listeners.add(new VipListener());
		
		EventBus pub = World.getInst().getEventBus();
		for(Object listener : listeners)
			pub.register(listener);
	}
	
	public Row getVipCfg(int vip) {
		return rows.get(vip);
	}
	
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		
		// Prints every loaded row; the "diamond" label shows totalRecharge.
		for(Row row : VipCfg.getInst().rows.values()) {
			System.out.println("vip[" + row.vipLevel + "], diamond[" + row.totalRecharge + "], abilities" + row.abilities
					+ ", rewards" + row.rewards + "");
		}
	}
	
}
