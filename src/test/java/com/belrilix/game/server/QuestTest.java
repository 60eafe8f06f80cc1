/*
 * Drives the quest and plot commands through three helpers. quest finds one quest by config number
 * in GET_QUESTS and returns null when it is not listed. talk sends TALK_WITH_NPC with the plot
 * number in questCfgNo and the NPC id as an "i4" variant named "npc". finish sends FINISH_QUEST
 * with a quest's instance id. The tests move plots from enabled to achieved to finished and check
 * what each step pays, refuses and unlocks.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.paidPlayer;
import static com.belrilix.game.server.GameClient.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;

import org.junit.Test;

/** Quests: get quests, accept daily quest, talk with NPC (plots, res/Plot.csv), finish quest. */
public class QuestTest extends ServerTestBase {
	/**
	 * Returns null when no listed quest has the config number; tests use this to assert that a
	 * quest is finished or not yet opened.
	 */
	private static ProtoPlayer.NetQuest quest(GameClient c, int cfgNo) throws Exception {
		ProtoPlayer.QuestsAns ans = c.call(eCommand.GET_QUESTS, ProtoBasis.CommonAns.getDefaultInstance(), ProtoPlayer.QuestsAns.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		for (ProtoPlayer.NetQuest q : ans.getQuestsList()) {
			if (q.getCfgNo() == cfgNo) {
				return q;
			}
		}
		return null;
	}

	/**
	 * The plot's config number goes in questCfgNo, and the NPC travels as a named argument of type
	 * "i4".
	 */
	private static ProtoBasis.CommonAns talk(GameClient c, int plot, int npc) throws Exception {
		return c.call(eCommand.TALK_WITH_NPC, ProtoPlayer.FinishQuest.newBuilder().setQuestCfgNo(plot).addArgs(ProtoBasis.MyVariant
				.newBuilder().setName("npc").setValType("i4").setValI4(npc)).build(), ProtoBasis.CommonAns.parser());
	}

	private static ProtoPlayer.FinishQuestAns finish(GameClient c, long questId) throws Exception {
		return c.call(eCommand.FINISH_QUEST, ProtoPlayer.FinishQuest.newBuilder().setQuestId(questId).build(),
				ProtoPlayer.FinishQuestAns.parser());
	}

	/** A new player holds mainline quest 10001 (Quests.csv) and plot 1 (Plot.csv), both enabled. */
	@Test
	public void newPlayerGetsFirstQuestAndFirstPlot() throws Exception {
		try (GameClient c = player("q")) {
			assertEquals(eQuestStatus.QS_ENABLED, quest(c, 10001).getStatus());
			assertEquals(eQuestStatus.QS_ENABLED, quest(c, 1).getStatus());
		}
	}

	@Test
	public void talkWithTheRightNpcAchievesThePlot() throws Exception {
		try (GameClient c = player("q")) {
			// Clears the pushes received so far, so the push with command number 808 read below is
			// one sent after this point.
			c.pushes.clear();
			// With the wrong NPC the server answers UNKNOWN_NPC and the plot stays enabled.
			assertEquals(eErrorCode.UNKNOWN_NPC, talk(c, 1, 3002).getErrCode());
			assertEquals(eQuestStatus.QS_ENABLED, quest(c, 1).getStatus());

			assertEquals(eErrorCode.OK, talk(c, 1, 3001).getErrCode());
			assertEquals(eQuestStatus.QS_ACHIEVED, quest(c, 1).getStatus());
			// The push carries a QuestChange for plot 1 with its new status.
			ProtoPlayer.QuestChange change = ProtoPlayer.QuestChange.parseFrom(c.push(808).dat);
			assertEquals(1, change.getQuest().getCfgNo());
			assertEquals(eQuestStatus.QS_ACHIEVED, change.getQuest().getStatus());
		}
	}

	/** Finishing an achieved plot pays xp and rewards1, finishes it and enables the next plot. */
	@Test
	public void finishAchievedPlotPaysAndOpensTheNext() throws Exception {
		try (GameClient c = player("q")) {
			long id = quest(c, 1).getId();
			// Finishing before the plot is achieved is refused, an unknown quest id is refused,
			// and plot 2 is not listed yet.
			assertEquals(eErrorCode.QUEST_NOT_ACHIEVED, finish(c, id).getErrCode());
			assertEquals(eErrorCode.UNKNOWN_QUEST, finish(c, 12345L).getErrCode());
			assertNull(quest(c, 2));

			assertEquals(eErrorCode.OK, talk(c, 1, 3001).getErrCode());
			// with a full knapsack the plot pays nothing, not even its xp, and can be finished later
			c.fillKnapsack();
			// Xp is read after the knapsack is filled, so the next assert shows the failed finish
			// paid no xp.
			int xp = c.res().getXp();
			assertEquals(eErrorCode.ACCEPT_REWARDS_FAILED, finish(c, id).getErrCode());
			assertEquals(xp, c.res().getXp());
			// Freeing one place is enough for the single material reward, and the same quest id
			// can then be finished.
			c.freeKnapsackPlace();
			ProtoPlayer.FinishQuestAns ans = finish(c, id);
			assertEquals(eErrorCode.OK, ans.getErrCode());
			// Plot 1 pays 20 xp and one material reward, item 19001.
			assertEquals(20, ans.getXpReward());
			assertEquals(1, ans.getMaterialRewardsCount());
			assertEquals(19001, ans.getMaterialRewards(0).getCfgNo());
			assertNull(quest(c, 1)); // finished quests are no longer listed
			// Plot 2 is listed only once plot 1 is finished, and it is enabled at once.
			assertEquals(eQuestStatus.QS_ENABLED, quest(c, 2).getStatus());
			assertEquals(eErrorCode.OK, talk(c, 2, 3002).getErrCode());
			// Talking again on a finished plot gives FINISHED_ALREADY instead of reopening it.
			assertEquals(eErrorCode.FINISHED_ALREADY, talk(c, 1, 3001).getErrCode());
		}
	}

	@Test
	public void acceptDailyQuestOnlyOneAtATime() throws Exception {
		try (GameClient c = player("q")) {
			// The default AcceptQuest has no fields set; the answer lists the single quest that
			// was accepted.
			ProtoPlayer.QuestsAns ans = c.call(eCommand.ACCEPT_QUEST, ProtoPlayer.AcceptQuest.getDefaultInstance(),
					ProtoPlayer.QuestsAns.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertEquals(1, ans.getQuestsCount());
			assertEquals(eQuestStatus.QS_ENABLED, ans.getQuests(0).getStatus());
			ProtoPlayer.QuestsAns all = c.call(eCommand.GET_QUESTS, ProtoBasis.CommonAns.getDefaultInstance(), ProtoPlayer.QuestsAns.parser());
			boolean listed = false;
			for (ProtoPlayer.NetQuest q : all.getQuestsList()) {
				// The flag is or-ed over the whole list, so it is set when any listed quest has
				// the accepted id.
				listed |= q.getId() == ans.getQuests(0).getId();
			}
			assertEquals(true, listed);

			// A second accept while the first daily quest is held gives NO_QUEST_TO_YOU.
			assertEquals(eErrorCode.NO_QUEST_TO_YOU, c.call(eCommand.ACCEPT_QUEST, ProtoPlayer.AcceptQuest.getDefaultInstance(),
					ProtoPlayer.QuestsAns.parser()).getErrCode());
		}
	}

	/** Plot 3 (Gear Up) follows plots 1 and 2 and is achieved by putting on an equipment. */
	@Test
	public void puttingOnEquipmentAchievesGearUp() throws Exception {
		try (GameClient c = paidPlayer("p")) {
			// Plot n is talked with NPC 3000 + n (3001, then 3002) and finished, which enables
			// plot 3.
			for (int plot = 1; plot <= 2; plot++) {
				assertEquals(eErrorCode.OK, talk(c, plot, 3000 + plot).getErrCode());
				assertEquals(eErrorCode.OK, finish(c, quest(c, plot).getId()).getErrCode());
			}
			assertEquals(eQuestStatus.QS_ENABLED, quest(c, 3).getStatus());
			// The player's first pet receives item 10001 from the knapsack.
			long petId = c.me().getPets(0).getId();
			assertEquals(eErrorCode.OK, c.call(eCommand.EQUIP_PUT_ON, ProtoPlayer.UseItemReq.newBuilder()
					.setItemId(c.item(10001).getId()).setWhichPet(petId).build(), ProtoPlayer.UseItemAns.parser()).getErrCode());
			assertEquals(eQuestStatus.QS_ACHIEVED, quest(c, 3).getStatus());
		}
	}
}
