/*
 * Achieves the player's quest number 6 when an item of config number 6 is gathered, then persists
 * the quest and pushes the change with its prior status.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.ItemGatherEvent;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import java.util.List;

class Plot5Listener {

    @Subscribe
    public void handleGatherItem(ItemGatherEvent event) {
        List<Quest> qs = event.player.getQuestByCfgNo(6);
        if (qs.isEmpty())
            return;
        Quest q = qs.get(0);

        if (q == null)
            return;

        if (q.getStatus() == eQuestStatus.QS_UNKNOWN)
            return;

        if (q.getStatus() == eQuestStatus.QS_FINISHED)
            return;
        // Plot4Listener can also achieve quest 6 on an instance pass; whichever event comes first
        // sets ACHIEVED, and the later one then sees that status and does nothing.
        if (event.itemCfgNo == 6) {
            eQuestStatus oldStatus = q.getStatus();
            if (oldStatus != eQuestStatus.QS_ACHIEVED) {
                q.setStatus(eQuestStatus.QS_ACHIEVED);
                q.retouch();
                PlayerService.updatePlayerQuest(q);
                World.getInst().pushQuestUpdate(event.player.getId(), q,
                        oldStatus);
            }

        }
    }

}
