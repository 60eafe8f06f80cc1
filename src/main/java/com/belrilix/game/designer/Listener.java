/*
 * Handles two player events for module 0 and the quest under the reserved accumulative join
 * number. Reaching level 10 turns the module on and creates the quest as achieved, and each later
 * game join can advance that quest at most once per day.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.events.JoinGameEvent;
import com.belrilix.common.events.UpgradeEvent;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.Utils;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import java.util.Date;
import java.util.List;

/**
 * 监听。
 */
class Listener {
	
	@Subscribe
	public void handlePlayerUpgrade(UpgradeEvent event) {
		//达到开启等级
		if (event.newLevel == 10) {
			//完成测验开启
			event.player.enableMoudle(0);
			
			//持久化
			PlayerService.saveModule(event.player, 0);
			
			int mockQuestCfgNo = QuestsCfg.RESERVED_CFG_NO_FOR_ACCUMULATIVE_JOIN;
			
			//构造测验完成的成就
			if (! event.player.getQuestByCfgNo(mockQuestCfgNo).isEmpty()) return ;
			// Reached only when the player has no quest with that number, so the quest is created
			// once. If one already exists, the method returns before the push, although the module
			// has already been enabled and saved.
			Quest mockQuest = event.player.createQuest(mockQuestCfgNo);
			mockQuest.setType(ProtoPlayer.eQuestType.QT_MOCK);
			mockQuest.setStatus(ProtoPlayer.eQuestStatus.QS_ACHIEVED);
			mockQuest.setProgress(1);
			PlayerService.saveQuest(event.player, mockQuest);
			
			//推送
			World.getInst().pushModuleStateChanged(event.player.getId(), 0, 1);
		}
	}
	
	@Subscribe
	public void handlePlayerJoin(JoinGameEvent event) {
		if (! event.player.isModuleEnabled(0)) {
			//未开启签到功能
			return;
		}
		
		List<Quest> quests = event.player.getQuestByCfgNo(QuestsCfg.RESERVED_CFG_NO_FOR_ACCUMULATIVE_JOIN);
		if (quests.isEmpty()) {
			//没有测验完成的成就
			return;
		}
		
		Quest mock = quests.get(0);
		// Finished with progress 7 ends the cycle, and nothing more changes.
		if (mock.getStatus() == ProtoPlayer.eQuestStatus.QS_FINISHED && mock.getProgress() == 7){
			//已经达到完成
			return;
		}
		
		Date now = new Date();
		// For example, a finished quest with progress 3 and a last time of yesterday becomes
		// achieved with progress 4, while one finished today returns unchanged. A quest that is
		// already achieved skips this block and only has its last time refreshed below.
		if (mock.getStatus() == ProtoPlayer.eQuestStatus.QS_FINISHED) {
			if (Utils.isSameDay(mock.getLastTime(), now)) return ;
			
			//可以签到
			mock.setStatus(ProtoPlayer.eQuestStatus.QS_ACHIEVED);
			mock.setProgress(mock.getProgress() + 1);
		} 
		
		if (mock.getStatus() == ProtoPlayer.eQuestStatus.QS_ACHIEVED) {
			mock.setLastTime(now);
			PlayerService.updatePlayerQuest(mock);
		}
	}
	
}
