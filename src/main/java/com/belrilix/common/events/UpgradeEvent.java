/*
 * Carries a player and the new level reached; a null player throws NullPointerException.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

public class UpgradeEvent {
	
	public final PlayerInfo player;
	
	public int newLevel;
	
	public UpgradeEvent(PlayerInfo player, int newLevel) {
		this.player = Preconditions.checkNotNull(player);
		this.newLevel = newLevel;
	}
}
