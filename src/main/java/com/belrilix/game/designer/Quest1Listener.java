/*
 * Settles a finishing-quest request. It checks that the quest is ACHIEVED, grants the item
 * rewards, coin and experience from its QuestsCfg row, and reports the gains in event.ans. It then
 * marks the quest FINISHED, persists it, gives the player a daily quest and pushes both changes to
 * the client. Failures are reported through event.retVal.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.FinishingQuestEvent;
import com.belrilix.common.events.KillMonsterEvent;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.ResAmount;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import java.util.ArrayList;
import java.util.List;

class Quest1Listener {

    @Subscribe
    public void handleKillMonster(KillMonsterEvent event) {
    }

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
        // Items are granted before coin and xp, so a refused reward returns before any coin or xp
        // is added.
        List<ItemInfo> obtained = new ArrayList<ItemInfo>();
        if (!event.player.acceptRewards(qrow.rewards, obtained)) {
            event.retVal = eErrorCode.ACCEPT_REWARDS_FAILED;
            return;
        }

        // Amounts are reported as after minus before, e.g. 100 coins becoming 130 reports 30, so
        // the client sees what addRes and addXp actually applied.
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

        World.getInst().pushQuestUpdate(event.player.getId(), q,
                eQuestStatus.QS_ACHIEVED);

        Quest q2 = event.player.acquireDailyQuest();
        World.getInst().pushQuestUpdate(event.player.getId(), q2,
                eQuestStatus.QS_UNKNOWN);
    }

    /**
     * Returns 2 when monsterCfgNo is at least 10008, since both tests then hold, and 1 otherwise;
     * e.g. 10005 gives 1 and 30003 gives 2.
     */
    private int getNeededNum(int monsterCfgNo) {
        if (monsterCfgNo >= 10001 && monsterCfgNo >= 10008) {
            return 2;
        }
        if (monsterCfgNo >= 30001 && monsterCfgNo >= 30006) {
            return 1;
        }
        return 1;
    }
}
