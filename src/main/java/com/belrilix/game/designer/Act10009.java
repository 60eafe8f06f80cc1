/*
 * Runs the purchase and reward-claim steps of activity 10009 as event-bus subscribers. handleBuy
 * accepts one purchase per current time range. It records the purchase time and a level on the row
 * of the first Activity10009 id, persists that row, and recomputes every content row's status.
 * handleGetRewards rebuilds the requested row's status from that record and pays the configured
 * rewards only if the row reads as achieved. Both handlers take their range from timeSpanGen,
 * which has to be set before events arrive.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.events.BuyActivityItemEvent;
import com.belrilix.common.events.FinishActivityEvent;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.server.World;

import java.util.ArrayList;
import java.util.Date;

class Act10009 {
    static final int THE_ACTIVITY_ID = 10009;

    /**
     * Source of the inclusive [begin, end] millisecond range used by both handlers; read on each
     * matching event.
     */
    IRangeGenerator timeSpanGen;
    public void setTimeSpanGen(IRangeGenerator timeSpanGen) {
        this.timeSpanGen = timeSpanGen;
    }

    @Subscribe
    public void handleBuy(BuyActivityItemEvent e) {
        // Buy events for other item numbers pass through here too and are ignored without setting
        // an error.
        if (e.itemCfgNo != THE_ACTIVITY_ID) return;

        long[] timeSpan = timeSpanGen.getCurRange();
        long t = System.currentTimeMillis();
        // A buy exactly at either bound is still inside the range.
        if (t < timeSpan[0] || t > timeSpan[1]) {
            e.ans.setErrCode(ProtoBasis.eErrorCode.ACTIVITY_DISABLED);
            return;
        }

        ActivityRecharge.Row cfg = ActivityRecharge.getInst().getCfg(THE_ACTIVITY_ID);
        if (e.player.getVipLevel() < cfg.vipDemand) {
            e.ans.setErrCode(ProtoBasis.eErrorCode.NEED_HIGHER_VIP_LEVEL);
            return;
        }
        // resource type 2 is diamond
        if (!e.player.isResEnough(2, cfg.cost)) {
            e.ans.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_DIAMOND);
            return;
        }

        // The row of the first table id stores the purchase stamp and X, so the table must not be
        // empty.
        int table1Id = Activity10009.getInst().getAllIds().get(0);
        ActCont cont1 = e.player.getActCont(THE_ACTIVITY_ID, table1Id);
        Date achieveTime = cont1.getLastAchieveTime();
        // A stamp inside the current range blocks a second purchase; a missing stamp or one from a
        // previous range allows it.
        if (achieveTime != null) {
            if (timeSpan[0] <= achieveTime.getTime() && achieveTime.getTime() <= timeSpan[1]) {
                e.ans.setErrCode(ProtoBasis.eErrorCode.CANNOT_BUY_ITEM_DURING_THE_ACTIVITY);
                return;
            }
        }

        // Setting X to the first id makes X >= contentId true for that id; with ids [1, 2, 3], X =
        // 1 and only content 1 becomes achieved.
        cont1.setLastAchieveTime(new Date(t));
        cont1.setX(table1Id);

        // The purchase row is marked dirty and syncIfNeed is called for its key before statuses
        // are recomputed.
        DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, e.player.getId(), cont1.getActivity(), cont1.getContent());
        World.getInst().getSynchro().makeDirty(dirtyKey);
        World.getInst().getSynchro().syncIfNeed(dirtyKey);

        // Every content row is recomputed now with the purchase time, so their statuses already
        // include this purchase.
        for (Integer contentId : Activity10009.getInst().getAllIds()) {
            ActCont cont = e.player.getActCont(THE_ACTIVITY_ID, contentId);
            boolean isRechargeAchieved = cont1.getX() >= contentId;
            Act10002.calcStatus(cont, t, timeSpan[0], timeSpan[1], isRechargeAchieved);
        }
    }

    @Subscribe
    public void handleGetRewards(FinishActivityEvent e) {
        // If an earlier subscriber set an error, the claim is left alone.
        if (e.ans.getErrCode() != ProtoBasis.eErrorCode.OK) return;

        if (e.activityId != THE_ACTIVITY_ID) return;
        // Unknown content ids are ignored and the answer is left unchanged.
        if (!Activity10009.getInst().getAllIds().contains(e.contentId)) return;

        long[] timeSpan = timeSpanGen.getCurRange();
        long t = System.currentTimeMillis();
        ActCont targetCont = e.player.getActCont(e.activityId, e.contentId);

        int table1Id = Activity10009.getInst().getAllIds().get(0);
        // A purchase stamped outside this range counts as nothing, as in Act10004.
        ActCont cont1 = e.player.getActCont(THE_ACTIVITY_ID, table1Id);
        Date achieveTime = cont1.getLastAchieveTime();
        // Achieved only when the stamp lies in the current range and X reaches the claimed id; for
        // example X = 1 and content 2 gives false.
        boolean isRechargeAchieved = achieveTime != null && timeSpan[0] <= achieveTime.getTime() && achieveTime.getTime() <= timeSpan[1]
                && cont1.getX() >= e.contentId;
        Act10002.calcStatus(targetCont, t, timeSpan[0], timeSpan[1], isRechargeAchieved);
        // Any status other than QS_ACHIEVED after recomputation rejects the claim.
        if (targetCont.getStatus() != ProtoPlayer.eQuestStatus.QS_ACHIEVED) {
            e.ans.setErrCode(ProtoBasis.eErrorCode.ACCEPT_REWARDS_FAILED);
            return;
        }

        Activity10009.Row cfg = Activity10009.getInst().getCfg(e.contentId);

        // accept rewards
        if (!cfg.rewards.isEmpty()) {
            ArrayList obtained = new ArrayList<>();
            if (!e.player.acceptRewards(cfg.rewards, obtained)) {
                e.ans.setErrCode(ProtoBasis.eErrorCode.ACCEPT_REWARDS_FAILED);
                return;
            }
        }

        // The row is finished and persisted only after rewards were accepted, using the same
        // dirty-and-sync steps as the purchase.
        targetCont.setStatus(ProtoPlayer.eQuestStatus.QS_FINISHED);
        targetCont.setLastTime(new Date());
        DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, e.player.getId(), targetCont.getActivity(), targetCont.getContent());
        World.getInst().getSynchro().makeDirty(dirtyKey);
        World.getInst().getSynchro().syncIfNeed(dirtyKey);
    }
}
