/*
 * Exercises amulet embedding, PvE stages with mop-up and reset, and hunts through GameClient
 * sessions, checking error codes along with the resource, vigor, item and remaining-count changes
 * that each call makes. Small helpers build the requests: at packs two ints into a NumPair meaning
 * scene and stage, slot and item, or hunt row and count, depending on the call. challenge and win
 * start a PvE fight and submit its victory, while stage and count read back a stage's state and an
 * item's reward total. Several steps pass only after earlier steps in the same test, such as
 * winning stage 1 before mopping it up.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.amount;
import static com.belrilix.game.server.GameClient.player;
import static com.belrilix.game.server.ZodiacVigorExploreTest.takeWelcomeMail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.MyVariant;
import com.belrilix.common.protocol.ProtoBasis.NumPair;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.AllAmuletSlotStates;
import com.belrilix.common.protocol.ProtoPlayer.AllScenarios;
import com.belrilix.common.protocol.ProtoPlayer.AmuletSlotStates;
import com.belrilix.common.protocol.ProtoPlayer.BattleOutcome;
import com.belrilix.common.protocol.ProtoPlayer.BattleReport;
import com.belrilix.common.protocol.ProtoPlayer.ChallengeAns;
import com.belrilix.common.protocol.ProtoPlayer.ChallengeReq;
import com.belrilix.common.protocol.ProtoPlayer.CompositeAns;
import com.belrilix.common.protocol.ProtoPlayer.CompositeReq;
import com.belrilix.common.protocol.ProtoPlayer.Creature;
import com.belrilix.common.protocol.ProtoPlayer.EmbedAmulet;
import com.belrilix.common.protocol.ProtoPlayer.FinishQuest;
import com.belrilix.common.protocol.ProtoPlayer.FinishQuestAns;
import com.belrilix.common.protocol.ProtoPlayer.HuntInfoAns;
import com.belrilix.common.protocol.ProtoPlayer.MopUpReq;
import com.belrilix.common.protocol.ProtoPlayer.NetItem;
import com.belrilix.common.protocol.ProtoPlayer.QuestChange;
import com.belrilix.common.protocol.ProtoPlayer.ScenarioAns;
import com.belrilix.common.protocol.ProtoPlayer.ScenarioReq;
import com.belrilix.common.protocol.ProtoPlayer.ScenePosition;
import com.belrilix.common.protocol.ProtoPlayer.eBattleResult;
import com.belrilix.common.protocol.ProtoPlayer.eBattleType;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.common.protocol.ProtoPlayer.eResType;

import org.junit.Test;

/** Amulets, PvE and hunt through the real server. */
public class BattleTest extends ServerTestBase {
	static NumPair at(int m, int n) {
		return NumPair.newBuilder().setM(m).setN(n).build();
	}

	/**
	 * GET_EMBED_STATE, EMBED_AMULET and UNEMBED_AMULET all take this same request; the tests pass
	 * 0 for the slot or cfgNo parts a call does not need.
	 */
	static AmuletSlotStates amulet(GameClient c, eCommand cmd, long petId, int slot, int cfgNo) throws Exception {
		return c.call(cmd, EmbedAmulet.newBuilder().setPetId(petId).setSlotState(at(slot, cfgNo)).build(), AmuletSlotStates.parser());
	}

	static ChallengeAns challenge(GameClient c, int scene, int pos) throws Exception {
		return c.call(eCommand.CHALLENGE, ChallengeReq.newBuilder().setLocation(at(scene, pos)).setEtype(eBattleType.BT_PVE).build(),
				ChallengeAns.parser());
	}

	/**
	 * Submits a win with the caller as winner and the given star count; the hunt tests pass 0
	 * stars.
	 */
	static FinishQuestAns win(GameClient c, long battleId, int stars) throws Exception {
		return c.call(eCommand.SUBMIT_BATTLE, BattleReport.newBuilder().setBattleId(battleId).setOutcome(BattleOutcome.newBuilder()
				.setResult(eBattleResult.BR_WIN).setWinner(c.playerId).setStar(stars)).build(), FinishQuestAns.parser());
	}

	/**
	 * Returns the stage whose id is pos + 1, or null when it is absent, in which case callers fail
	 * with a NullPointerException on their next getter.
	 */
	static ScenePosition stage(GameClient c, int scene, int pos) throws Exception {
		ScenarioAns ans = c.call(eCommand.GET_SCENARIO, ScenarioReq.newBuilder().setSceneId(scene).build(), ScenarioAns.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		for (ScenePosition p : ans.getPosList()) {
			if (p.getId() == pos + 1) { // the scenario answer numbers stages from 2
				return p;
			}
		}
		return null;
	}

	/**
	 * Sums the amounts of every reward entry for cfgNo, so a reward split over several entries is
	 * still counted in full.
	 */
	static int count(FinishQuestAns ans, int cfgNo) {
		int n = 0;
		for (NetItem i : ans.getMaterialRewardsList()) {
			n += i.getCfgNo() == cfgNo ? i.getAmount() : 0;
		}
		return n;
	}

	@Test
	public void compositedAmuletIsEmbeddedOnceAndUnembedded() throws Exception {
		try (GameClient c = new GameClient()) {
			// Builds the player's name from its user id and keeps the first pet's id for the
			// amulet calls.
			long pet = c.create("amu" + c.userId).getPlayer().getPets(0).getId();
			takeWelcomeMail(c);
			CompositeReq might = CompositeReq.newBuilder().setItemCfgNo(31001).build();
			// Both composites of 31001 must succeed, leaving two in the bag before any is
			// embedded.
			assertEquals(eErrorCode.OK, c.call(eCommand.COMPOSITE_ITEM, might, CompositeAns.parser()).getErrCode());
			assertEquals(eErrorCode.OK, c.call(eCommand.COMPOSITE_ITEM, might, CompositeAns.parser()).getErrCode());
			assertEquals(2, c.items(31001));
			assertEquals(0, amulet(c, eCommand.GET_EMBED_STATE, pet, 0, 0).getSlotStateCount());

			// Embedding in slot 1 uses one item, taking the count from 2 to 1, and the answer
			// lists the slot as the pair (1, 31001).
			AmuletSlotStates embedded = amulet(c, eCommand.EMBED_AMULET, pet, 1, 31001);
			assertEquals(eErrorCode.OK, embedded.getErrCode());
			assertEquals(at(1, 31001), embedded.getSlotState(0));
			assertEquals(1, c.items(31001));
			// Both refused embeds, a second 31001 in slot 2 and an item not held, leave the count
			// at 1.
			assertEquals(eErrorCode.SAME_TYPE_EMBED_AMULET, amulet(c, eCommand.EMBED_AMULET, pet, 2, 31001).getErrCode());
			assertEquals(eErrorCode.NO_THIS_ITEM, amulet(c, eCommand.EMBED_AMULET, pet, 2, 31003).getErrCode());
			assertEquals(1, c.items(31001));

			AllAmuletSlotStates all = c.call(eCommand.GET_EMBED_STATE_BATCH, CommonAns.getDefaultInstance(), AllAmuletSlotStates.parser());
			assertEquals(1, all.getSlotsCount());
			assertEquals(pet, all.getSlots(0).getPetId());
			assertEquals(at(1, 31001), all.getSlots(0).getSlotState(0));
			assertEquals(at(1, 31001), amulet(c, eCommand.GET_EMBED_STATE, pet, 0, 0).getSlotState(0));

			// Unembedding slot 1 empties the pet's slots and gives the item back, taking the count
			// from 1 to 2.
			AmuletSlotStates off = amulet(c, eCommand.UNEMBED_AMULET, pet, 1, 0);
			assertEquals(eErrorCode.OK, off.getErrCode());
			assertEquals(0, off.getSlotStateCount());
			assertEquals(2, c.items(31001));
			assertEquals(eErrorCode.NO_THIS_PET, amulet(c, eCommand.GET_EMBED_STATE, pet + 1, 0, 0).getErrCode());
		}
	}

	@Test
	public void winningAStagePaysCostsVigorAchievesItsQuestAndOpensTheNext() throws Exception {
		try (GameClient c = player("pve")) {
			// Stage 2 cannot be fought before stage 1 is won.
			assertEquals(eErrorCode.CANNOT_CHALLENGE_ANYMORE_TODAY, challenge(c, 1001, 2).getErrCode());
			Creature before = c.res();
			int shards = c.items(19001);
			ChallengeAns fight = challenge(c, 1001, 1);
			assertEquals(eErrorCode.OK, fight.getErrCode());
			assertEquals(3, fight.getMilitary().getLineup2Count()); // two monsters and the boss
			assertEquals(c.playerId, fight.getMilitary().getChallengerId());

			// One three-star win costs 5 vigor and pays 50 virtual coin and one 19001 shard, which
			// also appears in the material rewards.
			FinishQuestAns won = win(c, fight.getMilitary().getBattleId(), 3);
			assertEquals(eErrorCode.OK, won.getErrCode());
			assertEquals(1, count(won, 19001));
			Creature after = c.res();
			assertEquals(before.getVigor() - 5, after.getVigor());
			assertEquals(amount(before, eResType.RT_VIRTUAL_COIN) + 50, amount(after, eResType.RT_VIRTUAL_COIN));
			assertEquals(shards + 1, c.items(19001));
			// Submitting the same battle again is refused and pays nothing twice, as the unchanged
			// vigor and shard count show.
			assertEquals(eErrorCode.FINISHED_ALREADY, win(c, fight.getMilitary().getBattleId(), 3).getErrCode());
			assertEquals(after.getVigor(), c.res().getVigor());
			assertEquals(shards + 1, c.items(19001));

			// Reads quest pushes until one shows 10001 as achieved, skipping the updates for any
			// other quest.
			QuestChange qc;
			do { // the creation pushed the quest as enabled first
				Cocoon push = c.push(eCommand.PUSH_QUESTS_UPDATED.getNumber());
				assertNotNull(push);
				qc = QuestChange.parseFrom(push.dat);
			} while (qc.getQuest().getCfgNo() != 10001 || qc.getQuest().getStatus() != eQuestStatus.QS_ACHIEVED);
			// finishing it enables the next quest, which is pushed
			assertEquals(eErrorCode.OK, c.call(eCommand.FINISH_QUEST, FinishQuest.newBuilder().setQuestId(qc.getQuest().getId()).build(),
					FinishQuestAns.parser()).getErrCode());
			do {
				Cocoon push = c.push(eCommand.PUSH_QUESTS_UPDATED.getNumber());
				assertNotNull(push);
				qc = QuestChange.parseFrom(push.dat);
			} while (qc.getQuest().getCfgNo() != 10002);
			assertEquals(eQuestStatus.QS_ENABLED, qc.getQuest().getStatus());

			// The won stage keeps its three stars and has 9 runs left; the mop-up test shows that
			// a full count is 10.
			ScenePosition first = stage(c, 1001, 1);
			assertEquals(3, first.getStar());
			assertEquals(9, first.getRemainNum());
			// Winning stage 1 opened stage 2, and the scene list shows scene 1001 as enabled.
			assertTrue(stage(c, 1001, 2).getStatus());
			assertEquals(eErrorCode.ILLEGAL_ARGUMENT, c.call(eCommand.GET_SCENARIO, ScenarioReq.newBuilder().setSceneId(9999).build(),
					ScenarioAns.parser()).getErrCode());
			AllScenarios all = c.call(eCommand.GET_ALL_SCENE, CommonAns.getDefaultInstance(), AllScenarios.parser());
			assertEquals(eErrorCode.OK, all.getErrCode());
			assertEquals(1001, all.getScenes(0).getSceneId());
			assertTrue(all.getScenes(0).getEnabled());
			// A battle id one past the real one is unknown to the server.
			assertEquals(eErrorCode.NO_SUCH_BATTLE, win(c, fight.getMilitary().getBattleId() + 1, 3).getErrCode());
		}
	}

	@Test
	public void mopUpPaysEveryRunAndResetRefillsTheCount() throws Exception {
		try (GameClient c = player("mop")) {
			// Stage 1 must be won first; stage 2 has never been won, so mopping it up is refused.
			assertEquals(eErrorCode.OK, win(c, challenge(c, 1001, 1).getMilitary().getBattleId(), 3).getErrCode());
			MopUpReq.Builder mop = MopUpReq.newBuilder().setLocation(at(1001, 2)).setNum(3);
			assertEquals(eErrorCode.CANNOT_MOP_UP, c.call(eCommand.MOP_UP, mop.build(), FinishQuestAns.parser()).getErrCode());

			Creature before = c.res();
			int shards = c.items(19001);
			// setLocation changes the shared builder, so every later build of mop, including the
			// 11-run request, targets stage 1.
			FinishQuestAns ans = c.call(eCommand.MOP_UP, mop.setLocation(at(1001, 1)).build(), FinishQuestAns.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			// 19001:1 is a sure roll: three runs, three shards
			assertEquals(3, count(ans, 19001));
			assertEquals(shards + 3, c.items(19001));
			// Three runs at 50 coin give 150, the 90 xp is 30 per run, and the 15 vigor is 5 per
			// run.
			assertEquals(150, ans.getResRewards(0).getAmount());
			assertEquals(90, ans.getXpReward());
			Creature after = c.res();
			assertEquals(before.getVigor() - 15, after.getVigor());
			assertEquals(amount(before, eResType.RT_VIRTUAL_COIN) + 150, amount(after, eResType.RT_VIRTUAL_COIN));
			// Remaining runs: 10, minus 1 for the win, minus 3 mop-ups, leaves 6.
			assertEquals(6, stage(c, 1001, 1).getRemainNum());

			NumPair never = at(1001, 3);
			// Stage 3 was never fought, and its reset is refused.
			assertEquals(eErrorCode.CANNOT_RESET_ANYMORE_TODAY,
					c.call(eCommand.RESET_CHALLENGE_NUM, never, CommonAns.parser()).getErrCode());
			// The test recharge supplies the real coin for the reset, which costs 10 of it.
			c.test(eCommand.TEST_RECHARGE, 10);
			int diamonds = c.amount(eResType.RT_REAL_COIN);
			CommonAns reset = c.call(eCommand.RESET_CHALLENGE_NUM, at(1001, 1), CommonAns.parser());
			assertEquals(eErrorCode.OK, reset.getErrCode());
			// The answer's params carry remain-reset-num as 1 and every other param as 10.
			for (MyVariant v : reset.getParamsList()) {
				assertEquals(v.getName().equals("remain-reset-num") ? 1 : 10, v.getValI4());
			}
			assertEquals(10, stage(c, 1001, 1).getRemainNum());
			assertEquals(1, stage(c, 1001, 1).getResetNum());
			assertEquals(diamonds - 10, c.amount(eResType.RT_REAL_COIN));
			// runs beyond the remaining count are refused and change nothing
			assertEquals(eErrorCode.CANNOT_MOP_UP, c.call(eCommand.MOP_UP, mop.setNum(11).build(), FinishQuestAns.parser()).getErrCode());
			assertEquals(10, stage(c, 1001, 1).getRemainNum());
		}
	}

	@Test
	public void wonHuntPaysItsRowAndCountsAgainstTheDailyLimit() throws Exception {
		try (GameClient c = player("hnt")) {
			HuntInfoAns info = c.call(eCommand.GET_HUNT_INFO, CommonAns.getDefaultInstance(), HuntInfoAns.parser());
			assertEquals(eErrorCode.OK, info.getErrCode());
			// Row 2101 starts with 3 hunts left, while 2102 is refused for the player's level.
			assertTrue(info.getHuntRemainNumList().contains(at(2101, 3)));
			ChallengeReq.Builder hunt = ChallengeReq.newBuilder().setDefender(2102);
			assertEquals(eErrorCode.NEED_HIGHER_LEVEL, c.call(eCommand.HUNT, hunt.build(), ChallengeAns.parser()).getErrCode());

			// a won hunt whose items find no place pays nothing
			try (GameClient full = player("hnf")) {
				full.fillKnapsack();
				Creature before = full.res();
				// This sets the defender to 2101 on the shared hunt builder, which the later calls
				// reuse; this player's hunt does not touch c's count, which is still 3 before c's
				// own hunt.
				long battle = full.call(eCommand.HUNT, hunt.setDefender(2101).build(), ChallengeAns.parser()).getMilitary().getBattleId();
				assertEquals(eErrorCode.ACCEPT_REWARDS_FAILED, win(full, battle, 0).getErrCode());
				assertEquals(amount(before, eResType.RT_VIRTUAL_COIN), full.amount(eResType.RT_VIRTUAL_COIN));
				assertEquals(before.getXp(), full.res().getXp());
			}

			Creature before = c.res();
			int shards = c.items(19001);
			ChallengeAns fight = c.call(eCommand.HUNT, hunt.setDefender(2101).build(), ChallengeAns.parser());
			assertEquals(eErrorCode.OK, fight.getErrCode());
			assertEquals(eBattleType.BT_HUNT, fight.getMilitary().getEtype());
			assertEquals(eErrorCode.OK, win(c, fight.getMilitary().getBattleId(), 0).getErrCode());
			Creature after = c.res();
			// A won hunt of 2101 pays 80 virtual coin, 30 xp and one 19001 shard, and leaves 2
			// hunts.
			assertEquals(amount(before, eResType.RT_VIRTUAL_COIN) + 80, amount(after, eResType.RT_VIRTUAL_COIN));
			assertEquals(before.getXp() + 30, after.getXp());
			assertEquals(before.getVigor() - 5, after.getVigor()); // row 2101 costs 5 vigor
			assertEquals(shards + 1, c.items(19001));
			info = c.call(eCommand.GET_HUNT_INFO, CommonAns.getDefaultInstance(), HuntInfoAns.parser());
			assertTrue(info.getHuntRemainNumList().contains(at(2101, 2)));
			// three hunts of 2101 a day, won or not
			assertEquals(eErrorCode.OK, c.call(eCommand.HUNT, hunt.build(), ChallengeAns.parser()).getErrCode());
			assertEquals(eErrorCode.OK, c.call(eCommand.HUNT, hunt.build(), ChallengeAns.parser()).getErrCode());
			assertEquals(eErrorCode.BATTLE_TOO_OFTEN, c.call(eCommand.HUNT, hunt.build(), ChallengeAns.parser()).getErrCode());
		}
	}
}
