/*
 * Throttles database saves per dirty key with one timestamp per key, whose sign is the dirty flag:
 * negative means dirty, positive is the last save time. makeDirty flips the sign. syncIfNeed saves
 * a dirty key only once a minute has passed and then stores the positive save time. syncAll saves
 * every dirty key regardless of interval, and dispatchUpdate routes each key to a persistence
 * service by table code.
 */
package com.belrilix.common.domain.manager;

import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.game.persist.LegionService;
import com.belrilix.game.persist.PetService;
import com.belrilix.game.persist.PlayerService;

import java.util.HashMap;
import java.util.Map;

/**
 * 存盘管理
 */
public class DbSynchro {
	private Map<DirtyKey, Long> lastSyncTimeMap = new HashMap<>();
	
	public static final int TBL_BASIC_INFO = 1;
	public static final int TBL_RES = 2;
	public static final int CHUNK_REMAIN_BUY = 3;
	public static final int TBL_ACTIVITY_CONTENT = 4;
	public static final int TBL_LEGION_RES = 5;
	public static final int TBL_PET_BASIC_INFO = 6;
	
	/**
	 * 如果一条记录满足了脏的标准，需要进一步确认时间间隔来决定是否执行存盘操作
	 * @param key
	 */
	public void syncIfNeed(DirtyKey key){
		// Requires an earlier makeDirty for this key; a missing entry unboxes null and throws
		// NullPointerException.
		long lastSyncTime = lastSyncTimeMap.get(key);
		if (lastSyncTime >= 0) {
			return;
		}
		
		lastSyncTime = -lastSyncTime;	// 获取原始时间戳
		long now = System.currentTimeMillis();
		// Example: saved at 1,000,000 ms and then dirtied, the entry becomes -1,000,000. A call at
		// 1,030,000 skips, while one at 1,070,000 saves and stores 1,070,000.
		if (now - lastSyncTime > 60 * 1000) {
			dispatchUpdate(key);
			lastSyncTimeMap.put(key, now);
		}
	}
	
	/**
	 * 所有满足更新条件的脏数据都会被执行更新
	 */
	public void syncAll(){
		for (DirtyKey key : lastSyncTimeMap.keySet()) {
			if (isDirty(key)) {
				dispatchUpdate(key);
				lastSyncTimeMap.put(key, System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * 更新与key匹配的表数据
	 * @param key
	 */
	private void dispatchUpdate(DirtyKey key){
		// Table codes with no case here, such as CHUNK_REMAIN_BUY, write nothing, while both sync
		// methods still record the key as saved.
		switch (key.getTable()) {
			case TBL_BASIC_INFO		:
				PlayerService.updatePlayerBasicInfo(PlayerManager.getInst().getPlayer(key.getPk1()));
				break;
			case TBL_RES			:
				PlayerService.updatePlayerRes(PlayerManager.getInst().getPlayer(key.getPk1()));
				break;
			case TBL_ACTIVITY_CONTENT:
				PlayerInfo player = PlayerManager.getInst().getPlayer(key.getPk1());
				PlayerService.saveActivity(player,player.getActCont(key.getPk3(), key.getPk4()));
				break;
			case TBL_LEGION_RES		:
				LegionService.updateLegion(LegionManager.getInst().getLegion(key.getPk1()));
				break;
			case TBL_PET_BASIC_INFO	:
				PetService.savePet((Pet)key.getArg());
				break;
		}
	}
	
	/**
	 * 记录的时间戳为负数说明该记录是脏的，需要存盘
	 * 
	 * @param key
	 */
	public boolean isDirty(DirtyKey key){
		return lastSyncTimeMap.containsKey(key) && lastSyncTimeMap.get(key) < 0;
	}

	/**
	 * 将一条记录标识为脏记录，时间戳以负数保存。
	 * 每次真正存盘时，就用当前的时间戳与注册的时间戳做比较，如果间隔超过了一分钟，那么才执行存盘。
	 * 如果执行了，那么注册的时间戳变为执行时刻的时间戳。
	 * 如果间隔没有超过一分钟，那么不执行存盘操作。
	 * 
	 * @param key
	 */
	public void makeDirty(DirtyKey key) {
		if (!lastSyncTimeMap.containsKey(key)) {
			long now = System.currentTimeMillis();
			lastSyncTimeMap.put(key, -now);
		} else {
			long lastSyncTime = lastSyncTimeMap.get(key);
			// An already negative entry keeps its older timestamp, so repeated makeDirty calls do
			// not postpone the one-minute wait.
			if (lastSyncTime > 0) {
				lastSyncTimeMap.put(key, -lastSyncTime);
			}
		}
	}
}
