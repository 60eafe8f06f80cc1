/*
 * Carries a won battle's player, scene id, position and time; sceneId and pos stay reassignable,
 * while player and time are final.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

import java.util.Date;

public class WinBattleEvent {
	
	public final PlayerInfo player;
	
	public int sceneId;
	
	public int pos;
	
	public final Date theTime;
	
	public WinBattleEvent(PlayerInfo player, int sceneId, int pos, Date theTime) {
		this.player = Preconditions.checkNotNull(player);
		this.sceneId = sceneId;
		this.pos = pos;
		this.theTime = theTime;
	}
}
