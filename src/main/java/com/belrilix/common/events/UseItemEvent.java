/*
 * Carries a player's use-item request together with the answer builder that receivers fill in;
 * only the player is null-checked.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoPlayer;

public class UseItemEvent {
	
	public final PlayerInfo player;
	
	public final ProtoPlayer.UseItemReq args;
	
	public final ProtoPlayer.UseItemAns.Builder result;
	
	public UseItemEvent(PlayerInfo player, ProtoPlayer.UseItemReq args, ProtoPlayer.UseItemAns.Builder result) {
		this.player = Preconditions.checkNotNull(player);
		this.args = args;
		this.result = result;
	}
}
