/*
 * Carries a player's recharge with its realCoin amount; a null player throws NullPointerException.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

public class PlayerRechargeEvent {

    public final PlayerInfo player;

    public int realCoin;

    public PlayerRechargeEvent(PlayerInfo player, int realCoin) {
        this.player = Preconditions.checkNotNull(player);
        this.realCoin = realCoin;
    }
}
