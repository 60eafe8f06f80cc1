/*
 * Runs the first part of the story as event bus handlers over the player's quests, moving each
 * quest from ENABLED to ACHIEVED to FINISHED. Creating a player adds mainline quest 1 as ENABLED.
 * Talking to the right NPC for plots 1, 2, 5, 8 or 9 marks that quest ACHIEVED. Finishing an
 * ACHIEVED quest grants its configured rewards and marks it FINISHED. Each status change is saved
 * through PlayerService and pushed to the client with the status it had before. Errors are
 * reported by setting event.retVal and returning.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.CreatePlayerEvent;
import com.belrilix.common.events.FinishingQuestEvent;
import com.belrilix.common.events.TalkEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.persist.PetService;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 剧情1的处理.
 *
 */
class Plot1Listener {
    @Subscribe
    public void handleCreatePlayer(CreatePlayerEvent event) {
        Quest quest = event.player.createQuest(1);
        quest.setType(ProtoPlayer.eQuestType.QT_MAINLINE);
        quest.setStatus(ProtoPlayer.eQuestStatus.QS_ENABLED);
        PlayerService.saveQuest(event.player, quest);
        World.getInst().pushQuestUpdate(event.player.getId(), quest, ProtoPlayer.eQuestStatus.QS_UNKNOWN);
    }

    @Subscribe
    public void handleTalk(TalkEvent event) {
        TIntSet talks = new TIntHashSet(Arrays.asList(1, 2, 5, 8, 9));
        // Other plot numbers return here without setting retVal.
        if (!talks.contains(event.plot)) return;

        PlotCfg cfg = PlotCfg.getInst().getById(event.plot);
        if (cfg == null) {
            event.retVal = ProtoBasis.eErrorCode.UNKNOWN_QUEST;
            return;
        } //end if
        // The plot's configured NPC must be the one talked to; e.g. a plot configured for NPC 4
        // rejects a talk to NPC 5 with UNKNOWN_NPC.
        if (cfg.getNpc() != event.npc) {
            event.retVal = ProtoBasis.eErrorCode.UNKNOWN_NPC;
            return;
        } //end if

        List<Quest> quests = event.player.getQuestByCfgNo(event.plot);
        if (quests.isEmpty()) {
            event.retVal = ProtoBasis.eErrorCode.UNKNOWN_QUEST;
            return;
        } //end if


        // Only the first quest with this config number is checked; an ACHIEVED quest matches no
        // branch, so repeating the talk changes nothing and reports no error.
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

    @Subscribe
    public void handleFinishPlot(FinishingQuestEvent event) {
        Quest quest = event.player.getQuest(event.questId);
        if (quest == null) return;
        PlotCfg cfg = PlotCfg.getInst().getById(quest.getCfgNo());
        if (cfg == null) return;

        if (quest.getStatus() != ProtoPlayer.eQuestStatus.QS_ACHIEVED) {
            event.retVal = ProtoBasis.eErrorCode.QUEST_NOT_ACHIEVED;
            return;
        } //end if

        List<ItemInfo> obtained = new ArrayList<>();
        // A player with config number 1 gets the first reward set and any other config number gets
        // the second; an empty set skips acceptance.
        TIntIntMap det = (event.player.getCfgNo() == 1? cfg.getRewards1() : cfg.getRewards2());
        // Granted first: on failure the quest stays ACHIEVED and no pet or XP is given.
        if (!det.isEmpty() && !event.player.acceptRewards(det, obtained)) {
            event.retVal = ProtoBasis.eErrorCode.ACCEPT_REWARDS_FAILED;
            return;
        } //end if

        if (cfg.getPetReward() != 0) {
            Pet pet = Pet.spawn(event.player, cfg.getPetReward(), 1);
            // If spawning yields null, no pet is saved or sent, and finishing goes on.
            if (pet != null) {
                PetService.savePet(pet);
                event.ans.setPet(pet.toNet());
            } //end if
        } //end if

        event.player.addXp(cfg.getXpReward());
        event.ans.setXpReward(cfg.getXpReward());

        if (quest.getCfgNo() == 7) {
            // 去除信物
            event.player.removeItem(0L,7,1);
        }

        for (ItemInfo item : obtained) {
            event.ans.addMaterialRewards(item.toNet());
        } //end for

        // The quest becomes FINISHED only after every reward above, and the push names ACHIEVED as
        // the previous status.
        quest.setStatus(ProtoPlayer.eQuestStatus.QS_FINISHED);
        quest.retouch();
        PlayerService.updatePlayerQuest(quest);
        World.getInst().pushQuestUpdate(event.player.getId(), quest, ProtoPlayer.eQuestStatus.QS_ACHIEVED);
    }
}
