/*
 * Carries a player and the zodiac sign passed; only the player is null-checked, and sign stays
 * reassignable.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoPlayer;

public class PassZodiacEvent {
	
	public final PlayerInfo player;
	
	public ProtoPlayer.eZodiacSign sign;
	
	public PassZodiacEvent(PlayerInfo player, ProtoPlayer.eZodiacSign sign) {
		this.player = Preconditions.checkNotNull(player);
		this.sign = sign;
	}
}
