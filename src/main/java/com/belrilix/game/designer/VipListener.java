/*
 * Reacts to a player recharge by raising the VIP level to every higher configured level whose
 * recharge threshold the player's accumulated diamond total meets.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.events.PlayerRechargeEvent;

class VipListener {
	@Subscribe
	public void handleRecharge(PlayerRechargeEvent event) {
		int vip = event.player.getVipLevel();
		// accumulated diamond (resource 2) recharge
		int totalRecharge = event.player.getAccumRes(2);
		
		int curVip = vip + 1;
		// Scans levels vip+1, vip+2 and so on until a level has no row; a level below its
		// threshold is skipped, not a stop. Example: at vip 1 with 500 recharged and thresholds
		// 100, 300, 1000 for levels 2 to 4, the player ends at level 3.
		for(VipCfg.Row vipCfg = VipCfg.getInst().getVipCfg(curVip); vipCfg != null; vipCfg = VipCfg.getInst().getVipCfg(++curVip)) {
			if(totalRecharge >= vipCfg.totalRecharge) {
				event.player.setVipLevel(curVip);
				issueReward(event.player, curVip);
			}
		}
	}
	
	public void issueReward(PlayerInfo player, int level) {
	}
}
