/*
 * Guava event subscribers that unlock zodiac signs in order when a player levels up or completes a
 * sign, saving each unlock through PlayerService. Aries opens once the level reaches its cond1.
 * Each later sign opens when the previous one is finished and the level reaches the next sign's
 * cond1.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.events.PassZodiacEvent;
import com.belrilix.common.events.UpgradeEvent;
import com.belrilix.common.protocol.ProtoPlayer.eZodiacSign;
import com.belrilix.game.persist.PlayerService;

class ConditionListener {
	
	@Subscribe
	public void handlePlayerUpgrade(UpgradeEvent event) {
		if (!event.player.isZodiacActivated(eZodiacSign.ZS_ARIES)) {
			int curLevelCond = ZodiacCondition.getInst().getZodiacCondition(eZodiacSign.ZS_ARIES_VALUE).cond1;
			if (event.player.getLevel() >= curLevelCond) {
				event.player.activateZodiac(eZodiacSign.ZS_ARIES);
				PlayerService.saveZodiac(event.player, eZodiacSign.ZS_ARIES);
			}
		} else {
			// When Aries is already open, try to unlock the sign after the current one using the
			// new level.
			mayBeChange(event.player, event.player.getCurZodiac(), event.newLevel);
		}
	}
	
	@Subscribe
	public void handlePassZodiac(PassZodiacEvent event) {
		mayBeChange(event.player, event.sign, event.player.getLevel());
	}
	
	private void mayBeChange(PlayerInfo player, eZodiacSign passedSign, int level) {
		// Pisces has no following sign here.
		if (passedSign == eZodiacSign.ZS_PISCES)
			return;
		
		if (!player.hasFinishZodiac(passedSign))
			return;

		int nextSignNumber = passedSign.getNumber() + 1;
		int nextSignCond = ZodiacCondition.getInst().getZodiacCondition(nextSignNumber).cond1;
		if (level >= nextSignCond) {
			eZodiacSign nextSign = eZodiacSign.valueOf(nextSignNumber);
			player.activateZodiac(nextSign);
			PlayerService.saveZodiac(player, nextSign);
		}
	}
}
