/*
 * Guava EventBus subscriber that turns a successful use of item 45001 into a player rename. It
 * reads the new name from the use arguments under new_player_name and writes the rename's error
 * code back into the event result.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.events.UseItemEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.game.server.World;

class ItemRenameCard {
	static final int RENAME_CARD_ID = 45001;
	static final String KEY = "new_player_name";
	
	@Subscribe
	public void handleUseItem(UseItemEvent event) {
		// Skips uses that already failed, so it never replaces an earlier error code.
		if (event.result.getErrCode() != ProtoBasis.eErrorCode.OK) {
			return;
		}

		if (event.args.getItemCfgNo() != RENAME_CARD_ID) {
			return;
		}
		
		ProtoBasis.MyVariant val = World.extract(event.args.getUseArgsList(), KEY);
		// When no value comes back for the key, the use is marked ILLEGAL_ARGUMENT and no rename
		// is attempted.
		if (val == null) {
			event.result.setErrCode(ProtoBasis.eErrorCode.ILLEGAL_ARGUMENT);
			return;
		}
		
		String name = val.getValStr();
		System.out.println();
		event.result.setErrCode(World.getInst().changePlayerName(event.player, name));
	}
}
