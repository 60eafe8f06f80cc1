/*
 * Carries a player's talk action with plot and npc values, and a result code that starts as OK and
 * can be overwritten.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoBasis;

public class TalkEvent {
	
	public final PlayerInfo player;
	
	public int plot;
	
	public int npc;
	
	public ProtoBasis.eErrorCode retVal = ProtoBasis.eErrorCode.OK;
	
	public TalkEvent(PlayerInfo player, int plot, int npc) {
		this.player = Preconditions.checkNotNull(player);
		this.plot = plot;
		this.npc = npc;
	}
}
