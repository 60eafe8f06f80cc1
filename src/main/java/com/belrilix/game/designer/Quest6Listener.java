/*
 * Forwards each player upgrade event to World, which pushes the upgrade for that player.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.events.UpgradeEvent;
import com.belrilix.game.server.World;

class Quest6Listener {

    @Subscribe
    public void handlePlayerUpgrade(UpgradeEvent event) {
        World.getInst().pushPlayerUpgrade(event.player);
    }
}
