/*
 * Carries a player and a consumed diamond count, storing the player without a null check.
 */
package com.belrilix.common.events;

import com.belrilix.common.domain.basic.PlayerInfo;

public class ConsumeDiamondEvent {

    public final PlayerInfo player;

    public final int num;

    public ConsumeDiamondEvent(PlayerInfo player, int num) {
        this.player = player;
        this.num = num;
    }
}
