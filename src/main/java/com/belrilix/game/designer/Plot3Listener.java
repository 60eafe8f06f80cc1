/*
 * Advances story quest 3 when the player puts on equipment: an ENABLED quest becomes ACHIEVED, is
 * saved, and is pushed with ENABLED as its previous status.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.EquipPutOnEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import java.util.List;

/**
 * 剧情3的处理.
 * <p>
 * 穿上装备会触发.
 *
 */
class Plot3Listener {
    @Subscribe
    public void handlePutOnEquip(EquipPutOnEvent event) {
        List<Quest> quests = event.player.getQuestByCfgNo(3);
        // Every equip by a player without quest 3 sets UNKNOWN_QUEST as retVal.
        if (quests.isEmpty()) {
            event.retVal = ProtoBasis.eErrorCode.UNKNOWN_QUEST;
            return;
        } //end if

        // Only the first quest with config number 3 is examined; an ACHIEVED one matches no
        // branch, so later equips leave both the quest and retVal unchanged.
        Quest quest = quests.get(0);
        if (quest.getStatus() == ProtoPlayer.eQuestStatus.QS_UNKNOWN) {
            event.retVal = ProtoBasis.eErrorCode.UNKNOWN_QUEST;
        } else if (quest.getStatus() == ProtoPlayer.eQuestStatus.QS_ENABLED) {
            quest.setStatus(ProtoPlayer.eQuestStatus.QS_ACHIEVED);
            quest.retouch();
            PlayerService.updatePlayerQuest(quest);
            World.getInst().pushQuestUpdate(event.player.getId(), quest, ProtoPlayer.eQuestStatus.QS_ENABLED);
        } else if (quest.getStatus() == ProtoPlayer.eQuestStatus.QS_FINISHED) {
            event.retVal = ProtoBasis.eErrorCode.FINISHED_ALREADY;
        } //end if
    }
}
