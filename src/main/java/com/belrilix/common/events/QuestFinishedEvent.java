/*
 * Carries a player and a finished quest id, with a result code defaulting to OK that receivers can
 * overwrite.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoBasis;

public class QuestFinishedEvent {
	
	public final PlayerInfo player;
	
	public long questId;
	
	public ProtoBasis.eErrorCode retVal = ProtoBasis.eErrorCode.OK;
	
	public QuestFinishedEvent(PlayerInfo player, long questId) {
		this.player = Preconditions.checkNotNull(player);
		this.questId = questId;
	}
}
