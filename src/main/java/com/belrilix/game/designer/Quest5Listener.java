/*
 * Moves a crafting quest from ENABLED to ACHIEVED when the player crafts an item listed in the
 * item-to-quest table, then persists the quest and pushes the change.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.ItemCraftedEvent;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.List;

class Quest5Listener {
    /**
     * Maps a crafted item cfgNo to a quest cfgNo, e.g. crafting item 30001 targets quest 50003.
     */
    TIntIntMap itemCfgNo2q = new TIntIntHashMap() {
        {
            put(10001, 50001);
            put(20001, 50002);
            put(30001, 50003);
            put(40001, 50004);
            put(50001, 50005);
        }
    };

    @Subscribe
    public void handleCraftItem(ItemCraftedEvent event) {
        if (!itemCfgNo2q.containsKey(event.itemCfgNo))
            return;
        int qCfgNo = itemCfgNo2q.get(event.itemCfgNo);
        List<Quest> qs = event.player.getQuestByCfgNo(qCfgNo);
        Quest q = qs.isEmpty() ? null : qs.get(0);
        // Only the player's first quest of that number is checked, and only while it is ENABLED;
        // any other status leaves it as it is.
        if (q == null || q.getStatus() != eQuestStatus.QS_ENABLED)
            return;

        q.setStatus(eQuestStatus.QS_ACHIEVED);
        q.retouch();
        PlayerService.updatePlayerQuest(q);
        World.getInst().pushQuestUpdate(event.player.getId(), q,
                eQuestStatus.QS_ENABLED);
    }

}
