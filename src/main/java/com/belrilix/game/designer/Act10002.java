/*
 * Tracks diamonds spent during activity 10002 and pays out its tiers. handle() adds each spend
 * made inside the activity span to a running total kept on the content of the first configured id,
 * and restarts the total when its last stamp falls outside the span. handleGetRewards() compares
 * that total with the claimed tier's cost, recomputes the tier's status through calcStatus(),
 * grants the tier's rewards and marks it finished.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.events.ConsumeDiamondEvent;
import com.belrilix.common.events.FinishActivityEvent;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.server.World;

import java.util.ArrayList;
import java.util.Date;

class Act10002 {
	public static final int THE_ACTIVITY_ID = 10002;
	
	/**
	 * 计算更新活动内容的状态
	 * @param ac
	 * @param realAch	实时是否达成
	 *
	 */
	public static void calcStatus(ActCont ac, long curr, long t0, long t1, boolean realAch) {
		// Outside the span the status is left as it is.
		if (t0 > curr || curr > t1)
			return;
		// end
		
		Date lastOpTime = ac.getLastTime();
		// A last operation before t0 or after t1 belongs to another period, so even a finished
		// status is reset. For example, with t0=1000, t1=2000, curr=1500 and a last time of 500,
		// QS_FINISHED becomes QS_ENABLED, then QS_ACHIEVED if realAch is true. A null last time
		// never causes a reset.
		boolean flag = lastOpTime != null &&
				(t0 > lastOpTime.getTime() || lastOpTime.getTime() > t1);
		if (flag) {
			// 上次操作不在本期活动内，则重置状态
			ac.setStatus(ProtoPlayer.eQuestStatus.QS_ENABLED);
		}
		
		// A tier finished in this period stays finished, so it can't be claimed twice.
		if (ac.getStatus() == ProtoPlayer.eQuestStatus.QS_FINISHED)
			return;	
		// end
		
		////////////////////////////
		
		// 判断是否达成：
		if (realAch) {
			ac.setStatus(ProtoPlayer.eQuestStatus.QS_ACHIEVED);
		} else {
			ac.setStatus(ProtoPlayer.eQuestStatus.QS_ENABLED);
		}
		// end
	}
	
	@Subscribe
	public void handle(ConsumeDiamondEvent event) {
		// 检查时间区间内：
		long[] t = ActTime10002.getTimeSpan();
		long curr = System.currentTimeMillis();
		if (t[0] > curr || curr > t[1]) {
			return;
		}
		// end
		
		
		int id = Activity10002.getInst().getAllIds().get(0);
		ActCont ac = event.player.getActCont(THE_ACTIVITY_ID, id);
		
		Date lastOpTime = ac.getLastAchieveTime();
		// A null stamp means nothing has been counted yet. For example, a total of 30 stamped in
		// an earlier period, followed by a new spend of 20, becomes 0 and then 20.
		boolean flag = lastOpTime == null ||
				(t[0] > lastOpTime.getTime() || lastOpTime.getTime() > t[1]);
		if (flag) {
			// 上次累计不在本期活动内，则重新累计
			ac.setX(0);
		}
		
		// 累加消耗钻石
		ac.setX(ac.getX() + event.num);
		// This stamp is what later tells whether the total belongs to the current span.
		ac.setLastAchieveTime(new Date(curr));
		
		DirtyKey dk = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(),
				ac.getActivity(), ac.getContent());
		World.getInst().getSynchro().makeDirty(dk);
		World.getInst().getSynchro().syncIfNeed(dk);
	}
	
	@Subscribe
	public void handleGetRewards(FinishActivityEvent event) {
		if (event.ans.getErrCode() != ProtoBasis.eErrorCode.OK)
			return;
		// end

		if (event.activityId != THE_ACTIVITY_ID)
			return;
		// end
		
		if (!Activity10002.getInst().getAllIds().contains(event.contentId))
			return;
		// end
		
		// 准备数据：
		int id = Activity10002.getInst().getAllIds().get(0);
		// The total is read from the first id's content, whichever tier is being claimed.
		int costDiamond = event.player.getActCont(THE_ACTIVITY_ID, id).getX();
		long[] t = ActTime10002.getTimeSpan();
		long curr = System.currentTimeMillis();
		Activity10002.Row cfg = Activity10002.getInst().getCfg(event.contentId);
		ActCont ac = event.player.getActCont(event.activityId, event.contentId);
		
		////////////////////////////
		
		// 验证：
		// A sum stamped outside this span counts as nothing, as in Act10004.
		Date spentTime = event.player.getActCont(THE_ACTIVITY_ID, id).getLastAchieveTime();
		boolean realAch = spentTime != null && t[0] <= spentTime.getTime() && spentTime.getTime() <= t[1]
				&& costDiamond >= cfg.cost;
		calcStatus(ac, curr, t[0], t[1], realAch);
		if (ac.getStatus() != ProtoPlayer.eQuestStatus.QS_ACHIEVED) {
			event.ans.setErrCode(ProtoBasis.eErrorCode.ACCEPT_REWARDS_FAILED);
			return;
		}
		// end
		
		////////////////////////////
		// 应用：
		
		// 发放奖励
		if (!cfg.rewards.isEmpty()) {
			ArrayList items = new ArrayList<>();
			// If granting fails, the tier is not marked finished or saved, so the claim can be
			// tried again.
			if (!event.player.acceptRewards(cfg.rewards, items)) {
				event.ans.setErrCode(ProtoBasis.eErrorCode.ACCEPT_REWARDS_FAILED);
				return;
			}
		}
		
		// 修改活动状态
		ac.setStatus(ProtoPlayer.eQuestStatus.QS_FINISHED);
		ac.setLastTime(new Date());
		DirtyKey dk = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(),
				ac.getActivity(), ac.getContent());
		// The content is persisted only after its status change, in the same way as in handle().
		World.getInst().getSynchro().makeDirty(dk);
		World.getInst().getSynchro().syncIfNeed(dk);
	}

}
