/*
 * Listens for instance passes and moves plot quests 4, 6 and 7 to ACHIEVED when the passed scene
 * is the one their plot config names. Each change is persisted and pushed to the client with the
 * quest's prior status. Quests that are unknown, finished or already achieved are left untouched.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.InstancePassedEvent;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import java.util.List;

class Plot4Listener {

    /**
     * Only the player's first quest with cfgNo is checked; e.g. passing plot 6's scene while that
     * quest is ENABLED sets it to ACHIEVED.
     */
    private void handlePass(InstancePassedEvent event, int cfgNo) {
        List<Quest> qs = event.player.getQuestByCfgNo(cfgNo);
        if (qs.isEmpty())
            return;
        Quest q = qs.get(0);
        PlotCfg pc = PlotCfg.getInst().getById(cfgNo);
        if (q == null || pc == null)
            return;

        if (q.getStatus() == eQuestStatus.QS_UNKNOWN)
            return;

        if (q.getStatus() == eQuestStatus.QS_FINISHED)
            return;
        if (event.sceneId != pc.getSceneId()) {
            return;
        }
        eQuestStatus oldStatus = q.getStatus();
        if (oldStatus != eQuestStatus.QS_ACHIEVED) {
            q.setStatus(eQuestStatus.QS_ACHIEVED);
            q.retouch();
            PlayerService.updatePlayerQuest(q);
            World.getInst().pushQuestUpdate(event.player.getId(), q, oldStatus);
        }
    }

    @Subscribe
    public void handlePass(InstancePassedEvent event) {
        handlePass(event, 4);
        handlePass(event, 6);
        handlePass(event, 7);
    }

}
