/*
 * Counts the days a player logs in during the current range for activity 10003 and pays tiered
 * rewards from that count. The range comes from timeSpanGen. handlePlayerJoin keeps the counter on
 * the player's record under the first configured id and then refreshes the status of every tier.
 * handleGetRewards rechecks one tier against that counter and grants its rewards. Each handler
 * marks a changed record dirty before asking the synchro to flush it.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.events.FinishActivityEvent;
import com.belrilix.common.events.JoinGameEvent;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.World;

import java.util.ArrayList;
import java.util.Date;

class Act10003 {
	/**
	 * Supplies the activity range, read as index 0 = start and index 1 = end, both inclusive. It
	 * must be set before any event is posted, because both handlers call it unguarded.
	 */
	IRangeGenerator timeSpanGen;

	public void setTimeSpanGen(IRangeGenerator timeSpanGen) {
		this.timeSpanGen = timeSpanGen;
	}

	@Subscribe
	public void handleGetRewards(FinishActivityEvent event) {
		// A failure already set by an earlier handler on the same request stops this one.
		if (event.ans.getErrCode() != eErrorCode.OK)
			return;

		if (event.activityId != 10003)
			return;

		if (!Activity10003.getInst().getAllIds().contains(event.contentId))
			return;

		long[] timespan = timeSpanGen.getCurRange();
		long now = System.currentTimeMillis();
		
		ActCont act = event.player.getActCont(event.activityId, event.contentId);
		
		// 更新成就
		int id = Activity10003.getInst().getAllIds().get(0);
		ActCont actCont = event.player.getActCont(10003, id);
		// The content id doubles as the day threshold: tier 3 counts as achieved once the counter
		// under the first id reaches 3.
		boolean achieved = actCont.getX() >= event.contentId;
		Act10002.calcStatus(act, now, timespan[0], timespan[1], achieved);
		
		if (act.getStatus() != eQuestStatus.QS_ACHIEVED) {
			event.ans.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
			return;
		}
		
		Activity10003.Row cfg = Activity10003.getInst().getCfg(event.contentId);
		if (!cfg.rewards.isEmpty()) {
			ArrayList ret = new ArrayList<>();
			if (!event.player.acceptRewards(cfg.rewards, ret)) {
				event.ans.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
				return;
			}
		}
		
		// The tier is marked finished and stamped only after the rewards were accepted, so a
		// failed grant leaves it claimable.
		act.setStatus(eQuestStatus.QS_FINISHED);
		act.setLastTime(new Date());
		DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(), act.getActivity(), act.getContent());
		World.getInst().getSynchro().makeDirty(dirtyKey);
		World.getInst().getSynchro().syncIfNeed(dirtyKey);
	}
	
	@Subscribe
	public void handlePlayerJoin(JoinGameEvent event) {
		long[] timespan = timeSpanGen.getCurRange();
		Date now = new Date();
		// Joins outside the range change nothing, so the counter only grows while the activity
		// runs.
		if (timespan[0] > now.getTime() || now.getTime() > timespan[1])
			return;
		
		int id = Activity10003.getInst().getAllIds().get(0);

		ActCont actCont = event.player.getActCont(10003, id);
		Date lastTime = actCont.getLastAchieveTime();
		
		// A missing stamp, or one from another range, restarts the count at the first id. A later
		// join on the same day leaves the count alone, and a join on a new day adds 1. Example:
		// with first id 1, joins on two different days give 1 and then 2; the days need not be
		// consecutive.
		if (lastTime == null || timespan[0] > lastTime.getTime() || lastTime.getTime() > timespan[1]) {
			actCont.setLastAchieveTime(now);
			actCont.setX(id);
		} else {
			if (!Utils.isSameDay(lastTime, now)) {
				actCont.setLastAchieveTime(now);
				actCont.setX(actCont.getX() + 1);
			}
		}
		
		DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(), actCont.getActivity(), actCont.getContent());
		World.getInst().getSynchro().makeDirty(dirtyKey);
		World.getInst().getSynchro().syncIfNeed(dirtyKey);
		
		// 刷新对应成就列表
		for (Integer achId : Activity10003.getInst().getAllIds()) {
			ActCont ac = event.player.getActCont(10003, achId);
			boolean achieved = (actCont.getX()) >= achId;
			Act10002.calcStatus(ac, now.getTime(), timespan[0], timespan[1], achieved);
		}
	}
}
