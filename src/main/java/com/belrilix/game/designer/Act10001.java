/*
 * Handles reward claims for content 1 or 2 of activity 10001. Claims that have already failed, or
 * that are for other activities or contents, are ignored. Otherwise the content's status is
 * recomputed over its own time span, and only an achieved status grants vigor, marks the content
 * finished and persists it.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.events.FinishActivityEvent;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.server.World;

import java.util.Date;

class Act10001 {
	
	@Subscribe
	public void handleGetRewards(FinishActivityEvent event) {
		if (event.ans.getErrCode() != ProtoBasis.eErrorCode.OK)
			return;
		// end

		if (event.activityId != 10001)
			return;
		// end
		
		if (event.contentId != 1 && event.contentId != 2)
			return;
		// end
		
		// 准备数据：
		ActivityRecharge.Row cfg = ActivityRecharge.getInst().getCfg(event.activityId);
		assert cfg != null;
		ActCont ac = event.player.getActCont(event.activityId, event.contentId);
		// Content 1 uses the first time span and content 2 the second; t[0] and t[1] are the
		// span's start and end in milliseconds.
		long[] t = event.contentId == 1 ? ActTime10001.getTimeSpan1() : ActTime10001.getTimeSpan2();
		
		////////////////////////////
		
		// 验证：
		ActTime10001.calcStatus(ac, System.currentTimeMillis(), t[0], t[1]);
		if (ac.getStatus() != ProtoPlayer.eQuestStatus.QS_ACHIEVED) {
			event.ans.setErrCode(ProtoBasis.eErrorCode.ACCEPT_REWARDS_FAILED);
			return;
		}
		// end
		
		////////////////////////////
		// 应用：
		
		event.player.addVigor(cfg.vigor);
		
		ac.setStatus(ProtoPlayer.eQuestStatus.QS_FINISHED);
		ac.setLastTime(new Date());
		DirtyKey dk = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, event.player.getId(),
				ac.getActivity(), ac.getContent());
		// Marks the row changed, then lets the synchro decide whether to write it now.
		World.getInst().getSynchro().makeDirty(dk);
		World.getInst().getSynchro().syncIfNeed(dk);
		// end
		
		return;
	}

}
