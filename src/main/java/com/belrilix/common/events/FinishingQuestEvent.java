/*
 * Carries a quest being finished: the player, the quest id, a writable result code defaulting to
 * OK, and an answer builder.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;

public class FinishingQuestEvent {
	
	public final PlayerInfo player;
	
	public long questId;
	
	public ProtoBasis.eErrorCode retVal = ProtoBasis.eErrorCode.OK;

    /**
     * Non-final, so the builder itself can be replaced after construction.
     */
    public ProtoPlayer.FinishQuestAns.Builder ans;
	
	public FinishingQuestEvent(PlayerInfo player, long questId, ProtoPlayer.FinishQuestAns.Builder ans) {
		this.player = Preconditions.checkNotNull(player);
		this.questId = questId;
        this.ans = ans;
	}
}
