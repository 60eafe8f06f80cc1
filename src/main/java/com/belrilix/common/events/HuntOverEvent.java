/*
 * Carries the player and battle id of a finished hunt, with a result code defaulting to OK that
 * receivers may overwrite.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoBasis;

public class HuntOverEvent {

    public final PlayerInfo player;

    public long battleId;

    public ProtoBasis.eErrorCode retVal = ProtoBasis.eErrorCode.OK;

    public HuntOverEvent(PlayerInfo player, long battleId) {
        this.player = Preconditions.checkNotNull(player);
        this.battleId = battleId;
    }
}
