/*
 * Drives the general quest lifecycle from QuestsCfg rows. A new player gets mainline quest 10001,
 * and battle wins or instance passes in a row's scene move matching quests from ENABLED to
 * ACHIEVED. Finishing a quest grants its rewards and opens its follow-up quests. Every status
 * change is persisted through PlayerService and pushed through World with the quest's previous
 * status, or QS_UNKNOWN for a quest just created.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.CreatePlayerEvent;
import com.belrilix.common.events.FinishingQuestEvent;
import com.belrilix.common.events.InstancePassedEvent;
import com.belrilix.common.events.WinBattleEvent;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.ResAmount;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.common.protocol.ProtoPlayer.eQuestType;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.List;

class QuestListener {

    /**
     * Scans every config row whose sceneId equals event.pos and achieves all of the player's
     * ENABLED quests for that row, so one win can advance several rows and several copies of a
     * quest.
     */
    @Subscribe
    public void handleWin(WinBattleEvent event) {

        TIntObjectIterator<QuestsCfg.Row> iter = QuestsCfg
                .getInst().rows.iterator();
        while (iter.hasNext()) {
            iter.advance();
            if (event.pos != iter.value().sceneId)
                continue;

            List<Quest> qs = event.player.getQuestByCfgNo(iter.key());
            if (qs.isEmpty())
                continue;
            for (Quest q : qs) {
                if (q.getStatus() != eQuestStatus.QS_ENABLED) {
                    continue;
                }
                q.setStatus(eQuestStatus.QS_ACHIEVED);
                q.retouch();
                PlayerService.updatePlayerQuest(q);
                World.getInst().pushQuestUpdate(event.player.getId(), q,
                        eQuestStatus.QS_ENABLED);
            }
        }
    }

    @Subscribe
    public void handleCreatePlayer(CreatePlayerEvent event) {
        // A new quest is stored with saveQuest rather than updatePlayerQuest, and it is pushed
        // with QS_UNKNOWN as its prior status.
        Quest mainQuest = event.player.createQuest(10001);
        mainQuest.setType(eQuestType.QT_MAINLINE);
        mainQuest.setStatus(eQuestStatus.QS_ENABLED);
        PlayerService.saveQuest(event.player, mainQuest);
        World.getInst().pushQuestUpdate(event.player.getId(), mainQuest,
                eQuestStatus.QS_UNKNOWN);
    }

    @Subscribe
    public void handleInstancePassed(final InstancePassedEvent e) {
        QuestsCfg.getInst().rows
                .forEachValue(new TObjectProcedure<QuestsCfg.Row>() {
                    @Override
                    public boolean execute(QuestsCfg.Row row) {
                        // Returning true skips rows for other scenes. The first row for this scene
                        // returns false whether or not its quest advanced, which stops the scan
                        // there.
                        if (e.sceneId != row.sceneId)
                            return true;
                        // only the first row matching the scene is considered
                        List<Quest> qs = e.player.getQuestByCfgNo(row.id);
                        Quest q = qs.isEmpty() ? null : qs.get(0);
                        if (q == null
                                || q.getStatus() != eQuestStatus.QS_ENABLED)
                            return false;

                        q.setStatus(eQuestStatus.QS_ACHIEVED);
                        q.retouch();
                        PlayerService.updatePlayerQuest(q);
                        World.getInst().pushQuestUpdate(e.player.getId(), q,
                                eQuestStatus.QS_ENABLED);
                        return false;
                    }
                });
    }

    /**
     * Checks run in order: status, then the player's level against requiredLevel, then item
     * rewards. Each failure sets retVal and returns before any coin, xp or status change.
     */
    @Subscribe
    public void handleFinishQuest(FinishingQuestEvent event) {
        Quest q = event.player.getQuest(event.questId);
        if (q == null)
            return;

        QuestsCfg.Row qrow = QuestsCfg.getInst().getById(q.getCfgNo());
        if (qrow == null)
            return;

        if (q.getStatus() != eQuestStatus.QS_ACHIEVED) {
            event.retVal = eErrorCode.QUEST_NOT_ACHIEVED;
            return;
        }
        if (event.player.getLevel() < qrow.requiredLevel) {
            event.retVal = eErrorCode.NEED_HIGHER_LEVEL;
            return;
        }

        List<ItemInfo> obtained = new ArrayList<ItemInfo>();
        if (!event.player.acceptRewards(qrow.rewards, obtained)) {
            event.retVal = eErrorCode.ACCEPT_REWARDS_FAILED;
            return;
        }

        // Reported coin and xp are computed as after minus before, e.g. xp rising from 40 to 90
        // reports 50, so the reply shows what was actually added.
        int oldCoin = event.player.getRes(1);
        event.player.addRes(1, qrow.gold);
        event.ans.addResRewards(ResAmount.newBuilder()
                .setEtype(eResType.RT_VIRTUAL_COIN)
                .setAmount(event.player.getRes(1) - oldCoin));

        int oldXp = event.player.getXp();
        event.player.addXp(qrow.xp);
        event.ans.setXpReward(event.player.getXp() - oldXp);

        for (ItemInfo ii : obtained) {
            event.ans.addMaterialRewards(ii.toNet());
        }

        q.setStatus(eQuestStatus.QS_FINISHED);
        q.retouch();
        PlayerService.updatePlayerQuest(q);

        // Each follow-up cfgNo becomes a new ENABLED quest that is saved and pushed as new. Every
        // follow-up takes the finished row's type, not the type of its own row.
        if (qrow.followingQuests != null) {
            for (int i = 0; i < qrow.followingQuests.size(); ++i) {
                int key = qrow.followingQuests.get(i);
                Quest q2 = event.player.createQuest(key);
                q2.setType(eQuestType.valueOf(qrow.type));
                q2.setStatus(eQuestStatus.QS_ENABLED);
                PlayerService.saveQuest(event.player, q2);
                World.getInst().pushQuestUpdate(event.player.getId(), q2,
                        eQuestStatus.QS_UNKNOWN);
            }
        }
    }
}
