/*
 * Carries the player and item id of an equip action, plus a result code that starts as OK and can
 * be overwritten.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoBasis;

public class EquipPutOnEvent {
	
	public final PlayerInfo player;
	
	public long itemId;
	
	public ProtoBasis.eErrorCode retVal = ProtoBasis.eErrorCode.OK;
	
	public EquipPutOnEvent(PlayerInfo player, long itemId) {
		this.player = Preconditions.checkNotNull(player);
		this.itemId = itemId;
	}
}
