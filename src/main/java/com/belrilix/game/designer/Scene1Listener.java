/*
 * Grants a player the rewards of a won scene battle, records progress and unlocks the next
 * position or scene, and unlocks the first position for a new player. handleBattle reads the
 * battle location as a scene and position pair and looks both up in SceneCfg and SceneDetailCfg.
 * It then pays the four reward lists, gold and xp, saves the travel result, and posts a win event,
 * plus an instance-passed event at a boss position.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.battle.BattleInfo;
import com.belrilix.common.domain.battle.ScenePos;
import com.belrilix.common.events.BattleOverEvent;
import com.belrilix.common.events.CreatePlayerEvent;
import com.belrilix.common.events.InstancePassedEvent;
import com.belrilix.common.events.WinBattleEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import gnu.trove.iterator.TIntLongIterator;

import java.util.Date;

class Scene1Listener {
	
	@Subscribe
	public void handleBattle(BattleOverEvent e) {
		BattleInfo bi = e.player.getBattle(e.battleId);
		// Missing battles and hunt battles answer NO_SUCH_BATTLE; a lost battle, or one won by
		// someone else, returns with no error and no reward.
		if (bi == null || bi.getStat() == null || bi.getStat().getEtype() == ProtoPlayer.eBattleType.BT_HUNT) {
			e.ans.setErrCode(ProtoBasis.eErrorCode.NO_SUCH_BATTLE);
			return;
		}
		
		if (bi.getOutcome().getResult() != ProtoPlayer.eBattleResult.BR_WIN || bi.getOutcome().getWinner() != e.player.getId()) {
			return;
		}
		{
			ProtoBasis.NumPair loc = bi.getStat().getLocation();
			int sceneId = loc.getM();
			int posId = loc.getN();
			SceneCfg.Row row = SceneCfg.getInst().getById(sceneId);
			SceneDetailCfg.Row d = SceneDetailCfg.getInst().get(sceneId, posId);
			if (row == null || d == null) {
				return;
			}
			
			{//get rewards
				World.getInst().getRewards(e.player, d.rewards1, 1, e.ans);
				World.getInst().getRewards(e.player, d.rewards2, 1, e.ans);
				World.getInst().getRewards(e.player, d.rewards3, 1, e.ans);
				World.getInst().getRewards(e.player, d.rewards4, 1, e.ans);
				e.player.addRes(1, d.goldReward);
				e.player.addXp(d.xpReward);
				// Each selected pet that still resolves to a pet gets the same xp as the player;
				// ids with no pet are skipped.
				for (TIntLongIterator iter = e.player.getSelectedPets().iterator(); iter.hasNext(); ) {
					iter.advance();
					long cid = iter.value();
					Pet p = e.player.getPet(cid);
					if (p == null) {
						continue;
					}
					p.addXp(d.xpReward);
				}
			}
			
			int stars = bi.getOutcome().getStar();
			ScenePos pos = e.player.travel(sceneId, posId, stars);
			PlayerService.saveScene(e.player, sceneId, posId, pos);
			World.getInst().getEventBus().post(new WinBattleEvent(e.player, sceneId, posId, new Date()));
			{	//enable next scene/pos
				int nextSceneId = 0, nextPosId = 0;
				// A boss position is the highest position of its scene. Winning at scene 3's boss
				// moves on to scene 4's first position, unless 3 is the highest scene id; then the
				// next ids stay 0 and nothing is unlocked. Any other win unlocks posId + 1 in the
				// same scene.
				if (SceneDetailCfg.getInst().isBossPos(sceneId, posId)) {
					if (!SceneCfg.getInst().isTheLastScene(sceneId)) {
						nextSceneId = sceneId + 1;
						nextPosId = SceneDetailCfg.getInst().getFirstLocation(nextSceneId);
					}
					World.getInst().getEventBus().post(new InstancePassedEvent(e.player, sceneId, new Date()));
				} else {
					nextSceneId = sceneId;
					nextPosId = posId + 1;
				}
				if (nextSceneId == 0 || nextPosId == 0) {
				} else {
					e.player.enableLoc(nextSceneId, nextPosId);
				}
			}
		}
	}
	
	@Subscribe
	public void handleCreatePlayer(CreatePlayerEvent e) {
		int sId = SceneCfg.getInst().getFirstScene();
		int posId = SceneDetailCfg.getInst().getFirstLocation(sId);
		e.player.enableLoc(sId, posId);
	}
	
}
