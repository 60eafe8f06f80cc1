/*
 * Carries a player's monster kill with a location value and a monster id; a null player throws
 * NullPointerException.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

public class KillMonsterEvent {

    public final PlayerInfo player;

    public int location;

    public int monsterId;

    public KillMonsterEvent(PlayerInfo player, int location, int monsterId) {
        this.player = Preconditions.checkNotNull(player);
        this.location = location;
        this.monsterId = monsterId;
    }
}
