/*
 * Hands out follow-up story quests. When a quest finishes, each descendant that PlotCfg lists for
 * its config number becomes a new ENABLED mainline quest, which is saved and pushed with
 * QS_UNKNOWN as its previous status. Nothing happens if the finished quest id is not found on the
 * player.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.QuestFinishedEvent;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

/**
 * 剧情2的处理.
 * <p>
 * 下一步的自动派发.
 *
 */
class Plot2Listener {
    @Subscribe
    public void handlePlotFinished(QuestFinishedEvent event) {
        Quest quest = event.player.getQuest(event.questId);
        if (quest == null) return;

        for (int descender : PlotCfg.getInst().getDescenders(quest.getCfgNo()).toArray()) {
            // Skips descendants the player already holds, so no plot quest is created twice.
            if (!event.player.getQuestByCfgNo(descender).isEmpty()) continue; // 已经包含
            Quest newQuest = event.player.createQuest(descender);
            newQuest.setType(ProtoPlayer.eQuestType.QT_MAINLINE);
            newQuest.setStatus(ProtoPlayer.eQuestStatus.QS_ENABLED);
            PlayerService.saveQuest(event.player, newQuest);
            World.getInst().pushQuestUpdate(event.player.getId(), newQuest, ProtoPlayer.eQuestStatus.QS_UNKNOWN);
        } //end for
    }
}
