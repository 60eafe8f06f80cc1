/*
 * On each legion upgrade event, refills that legion's store shelf for its new level and saves the
 * store. LegionStoreCfg registers it on the world event bus when the store data loads.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.trade.LegionStore;
import com.belrilix.common.events.LegionUpgradedEvent;
import com.belrilix.game.persist.LegionService;

/**
 * 军团升级时刷新军团商店。
 */
class LegionUpgradeListener {
	
	@Subscribe
	public void handleUpgraded(LegionUpgradedEvent event) {
		LegionManager legionMgr = LegionManager.getInst();
		LegionStore store = legionMgr.getLegionStore(event.legion);
		store.putShelf(event.legion.getLevel());
		LegionService.saveLegionStore(event.legion, store);
	}
	
}
