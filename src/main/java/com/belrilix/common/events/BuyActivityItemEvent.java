/*
 * Carries a player's purchase of an activity item, with its config number, its count and the buy
 * answer builder for receivers to fill.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoPlayer;

public class BuyActivityItemEvent {
    public final PlayerInfo player;

    public final int itemCfgNo;

    public final int num;

    public final ProtoPlayer.BuyAns.Builder ans;
    
    public BuyActivityItemEvent(PlayerInfo player, int itemCfgNo, int num, ProtoPlayer.BuyAns.Builder ans) {
        // Only the player is null-checked.
        this.player = Preconditions.checkNotNull(player);
        this.itemCfgNo = itemCfgNo;
        this.num = num;
        this.ans = ans;
    }
}
