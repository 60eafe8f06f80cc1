/*
 * Counts each player's hunts of each npc per day, in a Guava table keyed by player and npc id, and
 * compares the count with the enterLimit from HuntKillCfg. recordHunt bumps the count, or restarts
 * it at 1 when the last hunt was not on the same day. Reads treat a record from an earlier day as
 * zero, so no reset job is needed. recordHunt does not check the limit; canHuntToday is the gate
 * for callers to consult first.
 */
package com.belrilix.common.domain.manager;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.util.Utils;
import com.belrilix.game.designer.HuntKillCfg;

import java.util.ArrayList;
import java.util.List;

/**
 * 猎杀管理
 */
public class HuntManager {
	class HuntRecord{
		int huntNum;
		long lastHuntTime;
	}
	
	private static final HuntManager INSTANCE = new HuntManager();
	
	public static HuntManager getInst() {
		return INSTANCE;
	}
	
	/**
	 * 用于记录猎杀次数
	 */
	private Table<PlayerInfo, Integer, HuntRecord> records = HashBasedTable.create();
	
	private HuntManager() {}
	
	/**
	 * 判断能否猎杀某npc
	 * @param info
	 * @param npcId
	 */
	public boolean canHuntToday(PlayerInfo info, int npcId) {
		HuntKillCfg.Row npc = HuntKillCfg.getInst().getNpc(npcId);
		// With enterLimit 3, two hunts today give 2 < 3 and allow one more; after the third hunt,
		// 3 < 3 refuses.
		return getHuntNum(info, npcId) < npc.enterLimit;
	}
	
	/**
	 * 记录猎杀次数
	 */
	public void recordHunt(PlayerInfo info, int npcId) {
		HuntRecord record = records.get(info, npcId);
		if (record == null) {
			record = new HuntRecord();
			records.put(info, npcId, record);
		}

		if (!Utils.isSameDay(record.lastHuntTime, System.currentTimeMillis())) {
			record.huntNum = 1;
		} else {
			record.huntNum ++;
		}

		record.lastHuntTime = System.currentTimeMillis();
	}
	
	/**
	 * 获取玩家今天对某npc的猎杀次数
	 * @param info
	 * @param npcId
	 */
	private int getHuntNum(PlayerInfo info, int npcId) {
		HuntRecord record = records.get(info, npcId);
		if (record == null) {
			return 0;
		}
		
		if (!Utils.isSameDay(record.lastHuntTime, System.currentTimeMillis())) {
			return 0;
		}
		
		return record.huntNum;
	}
	
	/**
	 * 获取猎杀信息：<npc id，剩余次数>
	 * @param info
	 */
	public List<ProtoBasis.NumPair.Builder> getHuntInfo(PlayerInfo info) {
		ArrayList<ProtoBasis.NumPair.Builder> ret = new ArrayList<>();
		for (int npcId : HuntKillCfg.getInst().getAllIds().toArray()) {
			int remainNum = HuntKillCfg.getInst().getNpc(npcId).enterLimit - getHuntNum(info, npcId);
			// Clamps at zero when today's count already exceeds the configured limit, for example
			// after the limit was lowered.
			if (remainNum < 0) {
				remainNum = 0;
			}
			ret.add(ProtoBasis.NumPair.newBuilder().setM(npcId).setN(remainNum));
		}
		
		return ret;
	}
}
