/*
 * Achieves an item-use quest when the player successfully uses an item mapped in the table,
 * persisting the quest and pushing the change with ENABLED as its prior status.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.UseItemEvent;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.List;

class Quest7Listener {
    /**
     * Maps a used item cfgNo to a quest cfgNo, e.g. using item 20001 targets quest 70002.
     */
    TIntIntMap itemCfgNo2q = new TIntIntHashMap() {
        {
            put(10001, 70001);
            put(20001, 70002);
        }
    };

    @Subscribe
    public void handleUseItem(UseItemEvent event) {
        // A use whose result carries any code other than OK never counts toward a quest.
        if (event.result.getErrCode() != eErrorCode.OK)
            return;

        int itemCfgNo = event.args.getItemCfgNo();
        if (!itemCfgNo2q.containsKey(itemCfgNo))
            return;
        int qCfgNo = itemCfgNo2q.get(itemCfgNo);
        List<Quest> qs = event.player.getQuestByCfgNo(qCfgNo);
        Quest q = qs.isEmpty() ? null : qs.get(0);
        // Only the player's first quest of that number is checked, and only while it is ENABLED.
        if (q == null || q.getStatus() != eQuestStatus.QS_ENABLED)
            return;

        q.setStatus(eQuestStatus.QS_ACHIEVED);
        q.retouch();
        PlayerService.updatePlayerQuest(q);
        World.getInst().pushQuestUpdate(event.player.getId(), q,
                eQuestStatus.QS_ENABLED);
    }
}
