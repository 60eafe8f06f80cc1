/*
 * Carries a newly created player, rejecting a null player with NullPointerException.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

public class CreatePlayerEvent {
	
	public final PlayerInfo player;
	
	public CreatePlayerEvent(PlayerInfo player) {
		this.player = Preconditions.checkNotNull(player);
	}
}
