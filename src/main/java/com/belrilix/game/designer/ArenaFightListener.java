/*
 * Handles arena fight results posted on a Guava event bus. It looks up the event's battle and
 * reports NO_SUCH_BATTLE through event.retVal when the battle is missing or is not an arena
 * battle. Only when the event's player won does it record the fight time and swap winner and loser
 * in the ranking.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.battle.BattleInfo;
import com.belrilix.common.domain.manager.RankingSystem;
import com.belrilix.common.events.ArenaFightOverEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;

import java.util.Date;

class ArenaFightListener {
	
	@Subscribe
	public void handle(ArenaFightOverEvent event) {
		BattleInfo battle = event.player.getBattle(event.battleId);
		if (battle == null) {
			event.retVal = ProtoBasis.eErrorCode.NO_SUCH_BATTLE;
			return;
		}
		ProtoPlayer.MilitaryStat stat = battle.getStat();
		if (stat == null || stat.getEtype() != ProtoPlayer.eBattleType.BT_ARENA) {
			event.retVal = ProtoBasis.eErrorCode.NO_SUCH_BATTLE;
			return;
		}
		ProtoPlayer.BattleOutcome outcome = battle.getOutcome();
		// A loss, or a win by the other side, returns without setting retVal or changing the
		// ranking.
		if (outcome.getResult() != ProtoPlayer.eBattleResult.BR_WIN || outcome.getWinner() != event.player.getId()) {
			return;
		}
		event.player.setLastArenaFightTime(new Date(stat.getEngageTime()));
		RankingSystem.getInst().exchange(outcome.getWinner(), outcome.getLoser());
	}
}
