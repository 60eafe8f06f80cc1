/*
 * Maps scene ids to quest config numbers. When a mapped instance is passed, the player's first
 * quest with that number moves from ENABLED to ACHIEVED, is persisted and the change is pushed.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.InstancePassedEvent;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.List;

class Quest2Listener {
    /**
     * Maps a scene id to a quest cfgNo, e.g. passing scene 1003 targets quest 20003; scenes not
     * listed are ignored.
     */
    TIntIntMap loc2q = new TIntIntHashMap() {
        {
            put(1001, 20001);
            put(1002, 20002);
            put(1003, 20003);
            put(1004, 20004);
            put(1005, 20005);
            put(1006, 20006);
        }
    };

    @Subscribe
    public void handleInstancePassed(InstancePassedEvent event) {
        if (!loc2q.containsKey(event.sceneId))
            return;
        int qCfgNo = loc2q.get(event.sceneId);
        List<Quest> qs = event.player.getQuestByCfgNo(qCfgNo);
        Quest q = qs.isEmpty() ? null : qs.get(0);
        // Only ENABLED quests advance, so repeated passes do not push the change again.
        if (q == null || q.getStatus() != eQuestStatus.QS_ENABLED)
            return;

        q.setStatus(eQuestStatus.QS_ACHIEVED);
        q.retouch();
        PlayerService.updatePlayerQuest(q);
        World.getInst().pushQuestUpdate(event.player.getId(), q,
                eQuestStatus.QS_ENABLED);
    }
}
