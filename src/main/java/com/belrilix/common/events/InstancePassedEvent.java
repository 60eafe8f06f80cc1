/*
 * Carries a player who passed an instance, with the scene id and pass time; only the player is
 * null-checked.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

import java.util.Date;

public class InstancePassedEvent {

    public final PlayerInfo player;

    public int sceneId;

    public Date passTime;

    public InstancePassedEvent(PlayerInfo player, int sceneId, Date passTime) {
        this.player = Preconditions.checkNotNull(player);
        this.sceneId = sceneId;
        this.passTime = passTime;
    }
}
