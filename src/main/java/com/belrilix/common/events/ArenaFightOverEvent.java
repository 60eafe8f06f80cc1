/*
 * Carries the player and battle id of a finished arena fight, with a result code that can be
 * overwritten after construction.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoBasis;

public class ArenaFightOverEvent {

    public final PlayerInfo player;

    public long battleId;

    /**
     * Defaults to OK until set.
     */
    public ProtoBasis.eErrorCode retVal = ProtoBasis.eErrorCode.OK;

    public ArenaFightOverEvent(PlayerInfo player, long battleId) {
        this.player = Preconditions.checkNotNull(player);
        this.battleId = battleId;
    }
}
