/*
 * Sells a one-time purchase for activity 10007 and turns it into tier rewards. handleBuy accepts
 * it only inside the range from timeSpanGen, once per range, and for a player meeting the VIP
 * demand and the cost in resource type 2. It records the purchase under the first configured id
 * and then refreshes every tier. handleGetRewards checks one tier against that record and pays its
 * reward as an amount of resource type 2. The checks run in a fixed order: range, VIP, resource,
 * then repeat purchase, and the first failure sets the answer's error code.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.events.BuyActivityItemEvent;
import com.belrilix.common.events.FinishActivityEvent;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.game.server.World;

import java.util.Date;

class Act10007 {
	private static final int THE_ACTIVITY_ID = 10007;

	/**
	 * Supplies the purchase range, read as inclusive start and end. It must be set before any
	 * event is posted.
	 */
	private IRangeGenerator timeSpanGen;

	public void setTimeSpanGen(IRangeGenerator timeSpanGen) {
		this.timeSpanGen = timeSpanGen;
	}

	@Subscribe
	public void handleBuy(BuyActivityItemEvent event) {
		// Purchases carrying another item number are ignored, and the answer is left untouched for
		// other handlers.
		if (event.itemCfgNo != THE_ACTIVITY_ID)
			return;
		
		long[] timespan = timeSpanGen.getCurRange();
		long now = System.currentTimeMillis();

		if (timespan[0] > now || now > timespan[1]) {
			event.ans.setErrCode(eErrorCode.ACTIVITY_DISABLED);
			return;
		}

		ActivityRecharge.Row rechargeItem = ActivityRecharge.getInst().getCfg(THE_ACTIVITY_ID);
		if (event.player.getVipLevel() < rechargeItem.vipDemand) {
			event.ans.setErrCode(eErrorCode.NEED_HIGHER_VIP_LEVEL);
			return;
		}

		// 2 为钻石
		if (!event.player.isResEnough(2, rechargeItem.cost)) {
			event.ans.setErrCode(eErrorCode.NOT_ENOUGH_DIAMOND);
			return;
		}

		int id = Activity10007.getInst().getAllIds().get(0);
		ActCont actCont = event.player.getActCont(THE_ACTIVITY_ID, id);
		Date lastTime = actCont.getLastAchieveTime();
		// A stamp already inside this range means the item was bought in this range, so a second
		// purchase is refused.
		if (lastTime != null && timespan[0] <= lastTime.getTime() && lastTime.getTime() <= timespan[1]) {
			event.ans.setErrCode(eErrorCode.CANNOT_BUY_ITEM_DURING_THE_ACTIVITY);
			return;
		}

		actCont.setLastAchieveTime(new Date(now));
		// The counter is set to the first id rather than increased, so only tiers whose id is at
		// most that value become achievable.
		actCont.setX(id);

		DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(), actCont.getActivity(), actCont.getContent());
		World.getInst().getSynchro().makeDirty(dirtyKey);
		World.getInst().getSynchro().syncIfNeed(dirtyKey);

		// 刷新对应成就列表
		for (Integer achId : Activity10007.getInst().getAllIds()) {
			ActCont ac = event.player.getActCont(THE_ACTIVITY_ID, achId);
			// Every tier is refreshed right after the purchase, so an eligible tier is already
			// achieved when its claim arrives.
			boolean achieved = (actCont.getX()) >= achId;
			Act10002.calcStatus(ac, now, timespan[0], timespan[1], achieved);
		}
	}
	
	@Subscribe
	public void handleGetRewards(FinishActivityEvent event) {
		if (event.ans.getErrCode() != eErrorCode.OK)
			return;

		if (event.activityId != THE_ACTIVITY_ID)
			return;

		if (!Activity10007.getInst().getAllIds().contains(event.contentId))
			return;

		long[] timespan = timeSpanGen.getCurRange();
		long now = System.currentTimeMillis();
		
		ActCont actCont = event.player.getActCont(event.activityId, event.contentId);
		
		// 更新成就
		int id = Activity10007.getInst().getAllIds().get(0);
		ActCont ac = event.player.getActCont(10007, id);
		// The content id is the threshold checked against the counter record under the first id.
		// A purchase stamped outside this range counts as nothing, as in Act10004.
		Date boughtTime = ac.getLastAchieveTime();
		boolean achieved = boughtTime != null && timespan[0] <= boughtTime.getTime() && boughtTime.getTime() <= timespan[1]
				&& ac.getX() >= event.contentId;
		Act10002.calcStatus(actCont, now, timespan[0], timespan[1], achieved);
				
		if (actCont.getStatus() != eQuestStatus.QS_ACHIEVED) {
			event.ans.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
			return;
		}
		
		Activity10007.Row cfg = Activity10007.getInst().getCfg(event.contentId);
		// Here the configured reward is a single amount added to resource type 2. This path has no
		// failure branch, so the tier is always finished once this line runs.
		event.player.addRes(2, cfg.rewards);

		actCont.setStatus(eQuestStatus.QS_FINISHED);
		actCont.setLastTime(new Date());
		DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(), actCont.getActivity(), actCont.getContent());
		World.getInst().getSynchro().makeDirty(dirtyKey);
		World.getInst().getSynchro().syncIfNeed(dirtyKey);
	}
}
