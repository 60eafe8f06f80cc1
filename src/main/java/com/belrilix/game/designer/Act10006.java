/*
 * Sells a one-time purchase for activity 10006 and turns it into tier rewards. handleBuy accepts a
 * purchase only inside the current range from timeSpanGen, only once per range, and only for a
 * player who meets the VIP demand and holds enough of resource type 2. It stamps the record under
 * the first configured id and refreshes every tier. handleGetRewards checks one tier against that
 * stamp and counter and grants its rewards. Both handlers persist what they change through the
 * dirty-key synchro.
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

import java.util.ArrayList;
import java.util.Date;

class Act10006 {
	/**
	 * Supplies the purchase range, read as inclusive start and end. It must be set before events
	 * are posted.
	 */
	IRangeGenerator timeSpanGen;

	public void setTimeSpanGen(IRangeGenerator timeSpanGen) {
		this.timeSpanGen = timeSpanGen;
	}

	/**
	 * Serves both as the item number a purchase must carry and as the activity id of the player's
	 * records.
	 */
	static final int THE_ACTIVITY_ID = 10006;

	@Subscribe
	public void handleBuy(BuyActivityItemEvent event) {
		// Purchases of other items are left to other handlers, and this one does not touch their
		// answer.
		if (event.itemCfgNo != THE_ACTIVITY_ID)
			return;
		
		long[] timespan = timeSpanGen.getCurRange();
		long now = System.currentTimeMillis();

		if (timespan[0] > now || now > timespan[1]) {
			event.ans.setErrCode(eErrorCode.ACTIVITY_DISABLED);
			return;
		}

		// The VIP demand and the cost both come from the recharge config row keyed by the activity
		// id.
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

		int id = Activity10006.getInst().getAllIds().get(0);
		ActCont actCont = event.player.getActCont(THE_ACTIVITY_ID, id);
		Date lastTime = actCont.getLastAchieveTime();
		// A stamp already inside this range means the item was bought in this range, so a second
		// purchase is refused.
		if (lastTime != null && timespan[0] <= lastTime.getTime() && lastTime.getTime() <= timespan[1]) {
			event.ans.setErrCode(eErrorCode.CANNOT_BUY_ITEM_DURING_THE_ACTIVITY);
			return;
		}

		actCont.setLastAchieveTime(new Date(now));
		// The counter is set rather than increased, so after a purchase it equals the first id.
		// Only tiers whose id is at most that value become achievable.
		actCont.setX(id);

		DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(), actCont.getActivity(), actCont.getContent());
		World.getInst().getSynchro().makeDirty(dirtyKey);
		World.getInst().getSynchro().syncIfNeed(dirtyKey);

		// 刷新对应成就列表
		for (Integer achId : Activity10006.getInst().getAllIds()) {
			ActCont ac = event.player.getActCont(THE_ACTIVITY_ID, achId);
			Activity10006.getInst().getCfg(achId);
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

		if (!Activity10006.getInst().getAllIds().contains(event.contentId))
			return;

		long[] timespan = timeSpanGen.getCurRange();
		long now = System.currentTimeMillis();
		
		ActCont actCont = event.player.getActCont(event.activityId, event.contentId);
		
		// 更新成就
		int id = Activity10006.getInst().getAllIds().get(0);
		ActCont ac = event.player.getActCont(10006, id);
		// The content id doubles as the threshold, compared with the counter kept under the first
		// id.
		// A purchase stamped outside this range counts as nothing, as in Act10004.
		Date boughtTime = ac.getLastAchieveTime();
		boolean achieved = boughtTime != null && timespan[0] <= boughtTime.getTime() && boughtTime.getTime() <= timespan[1]
				&& ac.getX() >= event.contentId;
		Act10002.calcStatus(actCont, now, timespan[0], timespan[1], achieved);
				
		if (actCont.getStatus() != eQuestStatus.QS_ACHIEVED) {
			event.ans.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
			return;
		}

		// An empty reward list skips the grant, but the tier is still marked finished.
		Activity10006.Row cfg = Activity10006.getInst().getCfg(event.contentId);
		if (!cfg.rewards.isEmpty()) {
			ArrayList ret = new ArrayList<>();
			if (!event.player.acceptRewards(cfg.rewards, ret)) {
				event.ans.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
				return;
			}
		}

		// Finished and stamped only after the grant succeeded, so a failed grant leaves the tier
		// claimable.
		actCont.setStatus(eQuestStatus.QS_FINISHED);
		actCont.setLastTime(new Date());
		DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(), actCont.getActivity(), actCont.getContent());
		World.getInst().getSynchro().makeDirty(dirtyKey);
		World.getInst().getSynchro().syncIfNeed(dirtyKey);
	}
	
}
