/*
 * Runs a cumulative-recharge event for activity 10004 inside the window from ActTime10004.
 * handleRecharge adds each recharge to a running total kept on the record under the first
 * configured id, then re-evaluates every tier against that tier's configured cost.
 * handleGetRewards checks one tier against the same total and grants its rewards. calcStatus is
 * the status rule both handlers share: it moves a tier between enabled, achieved and finished.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.events.FinishActivityEvent;
import com.belrilix.common.events.PlayerRechargeEvent;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.game.server.World;

import java.util.ArrayList;
import java.util.Date;

/** 累积充值 */
class Act10004 {
	/**
	 * Outside [startTime, endTime] the status is left untouched. A completion stamp from another
	 * period first resets the tier to enabled, so a tier finished last period can be earned again.
	 * A tier finished in this period stays finished, and otherwise cond chooses achieved or
	 * enabled.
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
	public void handleRecharge(PlayerRechargeEvent event) {
		long[] timespan = ActTime10004.getTimeSpan();
		long now = System.currentTimeMillis();
		// Recharges outside the window are not counted at all.
		if (timespan[0] > now || now > timespan[1]) 
			return;
		
		int id = Activity10004.getInst().getAllIds().get(0);
		ActCont actCont = event.player.getActCont(10004, id);
		Date lastTime = actCont.getLastAchieveTime();
		// A stamp from outside this period means the stored total belongs to an older period, so
		// counting restarts at zero. Example: 500 left from last period plus a recharge of 100 now
		// gives 100, not 600.
		if (lastTime == null || timespan[0] > lastTime.getTime() || lastTime.getTime() > timespan[1]) {
			actCont.setX(0);
		}
		
		actCont.setX(actCont.getX() + event.realCoin);
		actCont.setLastAchieveTime(new Date(now));
		
		DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(), actCont.getActivity(), actCont.getContent());
		World.getInst().getSynchro().makeDirty(dirtyKey);
		World.getInst().getSynchro().syncIfNeed(dirtyKey);
		
		int x = actCont.getX();
		// 刷新对应成就列表
		for (Integer achId : Activity10004.getInst().getAllIds()) {
			ActCont actCont2 = event.player.getActCont(10004, achId);
			// Each tier compares the period total with its own cost, so a single large recharge
			// can make several tiers achievable at once.
			boolean achieved = x >= Activity10004.getInst().getCfg(achId).cost;
			calcStatus(actCont2, now, timespan[0], timespan[1], achieved);
		}
	}
	
	@Subscribe
	public void handleGetRewards(FinishActivityEvent event) {
		if (event.ans.getErrCode() != eErrorCode.OK)
			return;

		if (event.activityId != 10004)
			return;

		if (!Activity10004.getInst().getAllIds().contains(event.contentId))
			return;
		
		long[] timespan = ActTime10004.getTimeSpan();
		long now = System.currentTimeMillis();
		
		ActCont actCont = event.player.getActCont(event.activityId, event.contentId);
		Activity10004.Row cfgRow = Activity10004.getInst().getCfg(event.contentId);
		
		int id = Activity10004.getInst().getAllIds().get(0);
		ActCont sumCont = event.player.getActCont(10004, id);
		Date lastTime = sumCont.getLastAchieveTime();
		// The total counts only if it was last updated inside this period. Before the first
		// recharge of a new period, an old total can never meet a cost.
		boolean inPeriod = lastTime != null && timespan[0] <= lastTime.getTime() && lastTime.getTime() <= timespan[1];
		boolean achieved = inPeriod && sumCont.getX() >= cfgRow.cost;
		
		calcStatus(actCont, now, timespan[0], timespan[1], achieved);
		if (actCont.getStatus() != eQuestStatus.QS_ACHIEVED) {
			event.ans.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
			return;
		}
		
		if (!cfgRow.rewards.isEmpty()) {
			ArrayList ret = new ArrayList<>();
			if (!event.player.acceptRewards(cfgRow.rewards, ret)) {
				event.ans.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
				return;
			}
		}
		
		// Finished and stamped only after the rewards were accepted, so a failed grant leaves the
		// tier claimable.
		actCont.setStatus(eQuestStatus.QS_FINISHED);
		actCont.setLastTime(new Date());
		DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(), actCont.getActivity(), actCont.getContent());
		World.getInst().getSynchro().makeDirty(dirtyKey);
		World.getInst().getSynchro().syncIfNeed(dirtyKey);
	}
	
}
