/*
 * Carries a player and their new VIP level; a null player throws NullPointerException.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

public class VipPromotedEvent {

    public final PlayerInfo player;

    public int vipLevel;

    public VipPromotedEvent(PlayerInfo player, int vipLevel) {
        this.player = Preconditions.checkNotNull(player);
        this.vipLevel = vipLevel;
    }

}
