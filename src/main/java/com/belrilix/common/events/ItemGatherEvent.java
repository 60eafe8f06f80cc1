/*
 * Carries a player's gathered item with its id, config number and count. Only the player is
 * null-checked, and the other fields are non-final.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

public class ItemGatherEvent {

    public final PlayerInfo player;

    public long itemId;

    public int itemCfgNo;

    public int num;

    public ItemGatherEvent(PlayerInfo player, long itemId, int itemCfgNo, int num) {
        this.player = Preconditions.checkNotNull(player);
        this.itemId = itemId;
        this.itemCfgNo = itemCfgNo;
        this.num = num;
    }
}
