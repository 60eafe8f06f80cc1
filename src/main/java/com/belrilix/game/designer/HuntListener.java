/*
 * Pays the rewards for a won hunt when a HuntOverEvent reaches the event bus, looking up the
 * defeated robot's row in HuntKillCfg. Failures are reported through the event's retVal. A battle
 * the player did not win, or a robot with no row, returns early and leaves retVal unchanged.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.battle.BattleInfo;
import com.belrilix.common.events.HuntOverEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;

class HuntListener
{

    @Subscribe
    public void handle(HuntOverEvent event)
    {
        BattleInfo bi = event.player.getBattle(event.battleId);
        if(bi == null) {
            event.retVal = ProtoBasis.eErrorCode.NO_SUCH_BATTLE;
            return;
        }

        if(bi.getOutcome().getResult() != ProtoPlayer.eBattleResult.BR_WIN || bi.getOutcome().getWinner() != event.player.getId())
            return;

        ProtoPlayer.MilitaryStat stat = bi.getStat();
        if(stat == null ||
            stat.getEtype() == ProtoPlayer.eBattleType.BT_PVP ||
            stat.getEtype() == ProtoPlayer.eBattleType.BT_PVE)
        {
            event.retVal = ProtoBasis.eErrorCode.NO_SUCH_BATTLE;
            return;
        }

        // The defender id is narrowed to int to match HuntKillCfg's int keys.
        int robotKey = (int)stat.getDefenderId();
        HuntKillCfg.Row row = HuntKillCfg.getInst().getNpc(robotKey);
        if(row == null)
            return;

        // Rewards are rolled from materialRewards and then the mustHave entries are copied in; for
        // an item id found in both, the mustHave count replaces the rolled count.
        TIntIntMap items = World.getInst().determineRewards(row.materialRewards, 1);
        items.putAll(row.mustHave);

        ArrayList<ItemInfo> obtained = new ArrayList<>();
        if(!items.isEmpty()) {
            // On refusal the method returns before xp and gold are granted, so the player gets
            // nothing from this hunt.
            if(!event.player.acceptRewards(items, obtained)) {
                event.retVal = ProtoBasis.eErrorCode.ACCEPT_REWARDS_FAILED;
                return;
            }
        }
        event.player.addXp(row.xpReward);
        event.player.addRes(1, row.goldReward);
    }
}
