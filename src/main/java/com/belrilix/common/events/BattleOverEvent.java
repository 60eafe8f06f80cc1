/*
 * Carries a finished battle's player and battle id together with a quest-finish answer builder
 * that receivers can fill in.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoPlayer;

public class BattleOverEvent {

    public final PlayerInfo player;

    public long battleId;
    
    public final ProtoPlayer.FinishQuestAns.Builder ans;

    public BattleOverEvent(PlayerInfo player, long battleId, ProtoPlayer.FinishQuestAns.Builder ans) {
        // Throws NullPointerException on a null player; ans is not checked.
        this.player = Preconditions.checkNotNull(player);
        this.battleId = battleId;
        this.ans = ans;
    }
}
