/*
 * Carries a player joining the game and the join time; the player must be non-null, while the time
 * is not checked.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

import java.util.Date;

public class JoinGameEvent {

    public final PlayerInfo player;

    public Date joinTime;

    public JoinGameEvent(PlayerInfo player, Date joinTime) {
        this.player = Preconditions.checkNotNull(player);
        this.joinTime = joinTime;
    }
}
