/*
 * Carries a player who crafted an item, with the item's id and config number; a null player throws
 * NullPointerException.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;

public class ItemCraftedEvent {
	
	public final PlayerInfo player;
	
	public long itemId;
	
	public int itemCfgNo;
	
	public ItemCraftedEvent(PlayerInfo player, long itemId, int itemCfgNo) {
		this.player = Preconditions.checkNotNull(player);
		this.itemId = itemId;
		this.itemCfgNo = itemCfgNo;
	}
}
