/*
 * Runs an item-exchange event for activity 10005 inside the window from ActTime10005, where each
 * configured content id is one exchange offer. Passing an instance refreshes every offer with a
 * condition that always holds. A claim checks the offer's exchange count against exchangeNum and
 * the required backpack items. It then grants the rewards, consumes the items and advances the
 * count. calcStatus applies the same status rule used for recharge tiers.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.events.FinishActivityEvent;
import com.belrilix.common.events.InstancePassedEvent;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.game.persist.ItemService;
import com.belrilix.game.server.World;

import gnu.trove.iterator.TIntIntIterator;

import java.util.ArrayList;
import java.util.Date;

/** 副本爆装备兑换奖励 */
class Act10005 {
	/**
	 * Outside the window nothing changes. A completion stamp from another window reopens a
	 * finished offer, an offer finished in this window stays finished, and cond decides the rest.
	 */
	public static void calcStatus(ActCont res, long now, long startTime, long endTime, boolean cond) {
		if (startTime > now || now > endTime) // 未开始或已结束
			return;
		
		Date lastDay = res.getLastTime();
		if (lastDay != null && (startTime > lastDay.getTime() || lastDay.getTime() > endTime)) {// 上次完成不在本期活动内
			res.setStatus(eQuestStatus.QS_ENABLED);
		}
		
		if (res.getStatus() == eQuestStatus.QS_FINISHED)
			return;
		
		if (cond) {
			res.setStatus(eQuestStatus.QS_ACHIEVED);
		} else {
			res.setStatus(eQuestStatus.QS_ENABLED);
		}
	}
	
	@Subscribe
	public void handleDrop(InstancePassedEvent event) {
		long[] timespan = ActTime10005.getTimeSpan();
		long now = System.currentTimeMillis();
		for (Integer id : Activity10005.getInst().getAllIds()) {
			ActCont actCont = event.player.getActCont(10005, id);
			Activity10005.getInst().getCfg(id);
			
			// The condition is always true, so inside the window every offer not finished in this
			// window becomes achieved.
			boolean canReceive = true;
			calcStatus(actCont, now, timespan[0], timespan[1], canReceive);
		}
	}
	
	@Subscribe
	public void handleGetRewards(FinishActivityEvent event) {
		if (event.ans.getErrCode() != eErrorCode.OK)
			return;

		if (event.activityId != 10005)
			return;

		if (!Activity10005.getInst().getAllIds().contains(event.contentId))
			return;
		
		long[] timespan = ActTime10005.getTimeSpan();
		long now = System.currentTimeMillis();
		
		ActCont actCont = event.player.getActCont(event.activityId, event.contentId);
		Activity10005.Row cfgRow = Activity10005.getInst().getCfg(event.contentId);
		
		boolean canReceive = true;
		calcStatus(actCont, now, timespan[0], timespan[1], canReceive);
		if (actCont.getStatus() != eQuestStatus.QS_ACHIEVED) {
			event.ans.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
			return;
		}
		
		// X on the offer's own record counts the exchanges made; once it reaches exchangeNum,
		// further exchanges are refused.
		if (actCont.getX() >= cfgRow.exchangeNum) {
			event.ans.setErrCode(eErrorCode.CANNOT_EXCHANGE_ITEMS);
			return;
		}
		
		// Every required item is checked before anything is granted or removed, so a shortage
		// leaves the player unchanged.
		TIntIntIterator it = cfgRow.requires.iterator();
		while (it.hasNext()) {
			it.advance();
			if (!event.player.haveItemInBackpack(it.key(), it.value())) {
				event.ans.setErrCode(eErrorCode.NO_THIS_ITEM);
				return;
			}
		}
		
		if (!cfgRow.rewards.isEmpty()) {
			ArrayList ret = new ArrayList<>();
			if (!event.player.acceptRewards(cfgRow.rewards, ret)) {
				event.ans.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
				return;
			}
		}
		
		if (event.ans.getErrCode() == eErrorCode.OK) {
			// Items are consumed only after the rewards were accepted, and each affected stack is
			// saved by its item id.
			TIntIntIterator it2 = cfgRow.requires.iterator();
			while (it2.hasNext()) {
				it2.advance();
				event.player.removeItem(0, it2.key(), it2.value());
				ItemService.saveItem(event.player.getStackableItem(it2.key()), event.player.getId());
			}
		} 
		
		actCont.setX(actCont.getX() + 1);
		
		// Only the last allowed exchange finishes and stamps the offer. Example: with exchangeNum
		// 3, the first two exchanges leave X at 1 and 2 with the offer still achieved; the third
		// makes X 3 and the offer finished.
		if (actCont.getX() >= cfgRow.exchangeNum) {
			actCont.setStatus(eQuestStatus.QS_FINISHED);
			actCont.setLastTime(new Date());
		}
		
		DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(), actCont.getActivity(), actCont.getContent());
		World.getInst().getSynchro().makeDirty(dirtyKey);
		World.getInst().getSynchro().syncIfNeed(dirtyKey);
	}
}
