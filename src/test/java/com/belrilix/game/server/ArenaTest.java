/*
 * Drives the arena, rival group, rankings and mail exchange through GameClient sessions, checking
 * error codes and the changes in orders and resources that each call causes. The static helpers
 * wrap the request commands and assert success where a test needs a valid answer. Each test opens
 * its players with player(...) in try-with-resources, so their sessions close at the end.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.amount;
import static com.belrilix.game.server.GameClient.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.BattleOutcome;
import com.belrilix.common.protocol.ProtoPlayer.BattleReport;
import com.belrilix.common.protocol.ProtoPlayer.ChallengeAns;
import com.belrilix.common.protocol.ProtoPlayer.ChallengeReq;
import com.belrilix.common.protocol.ProtoPlayer.CombatPowerRanking;
import com.belrilix.common.protocol.ProtoPlayer.Creature;
import com.belrilix.common.protocol.ProtoPlayer.FinishQuestAns;
import com.belrilix.common.protocol.ProtoPlayer.GetMailListAns;
import com.belrilix.common.protocol.ProtoPlayer.GetRankingAns;
import com.belrilix.common.protocol.ProtoPlayer.GetRankingReq;
import com.belrilix.common.protocol.ProtoPlayer.MarkAsReadReq;
import com.belrilix.common.protocol.ProtoPlayer.RecruitReq;
import com.belrilix.common.protocol.ProtoPlayer.eBattleResult;
import com.belrilix.common.protocol.ProtoPlayer.eBattleType;
import com.belrilix.common.protocol.ProtoPlayer.eRankingType;
import com.belrilix.common.protocol.ProtoPlayer.eResType;

import org.junit.Test;

/** Arena: challenge, rival group, ranking, exchange awards, through the real server. */
public class ArenaTest extends ServerTestBase {
	/**
	 * Every ranking query must succeed, so a failure shows up here instead of later as empty
	 * fields.
	 */
	static GetRankingAns ranking(GameClient c, eRankingType t) throws Exception {
		GetRankingAns ans = c.call(eCommand.GET_RANKING, GetRankingReq.newBuilder().setWhichRank(t).build(), GetRankingAns.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		return ans;
	}

	/**
	 * Gives the caller's place in the arena ranking, where the list starts at 1, so a smaller
	 * number is better.
	 */
	static int order(GameClient c) throws Exception {
		return ranking(c, eRankingType.RK_ARENA).getMyRanking().getOrder();
	}

	static ChallengeAns challenge(GameClient c, GameClient other) throws Exception {
		return c.call(eCommand.CHALLENGE_ARENA, ChallengeReq.newBuilder().setDefender(other.playerId).build(), ChallengeAns.parser());
	}

	/**
	 * Recruits cfgNo 1003 and asserts success; the first test uses it to make top and lower
	 * stronger than low.
	 */
	static void strengthen(GameClient c) throws Exception {
		assertEquals(eErrorCode.OK, c.call(eCommand.RECRUIT, RecruitReq.newBuilder().setCfgNo(1003).build(), CommonAns.parser()).getErrCode());
	}

	@Test
	public void weakerLowerRankedWinnerTakesTheBetterOrder() throws Exception {
		// The players are created in this order, and the assertion below needs their arena orders
		// to rise in the same order.
		try (GameClient top = player("art"); GameClient low = player("arl"); GameClient lower = player("arw")) {
			strengthen(top);
			strengthen(lower);
			int topOrder = order(top);
			int lowOrder = order(low);
			assertTrue(topOrder > 0 && topOrder < lowOrder && lowOrder < order(lower));
			// a better order may not challenge a worse one, even when weaker; nor may the stronger
			assertEquals(eErrorCode.DONT_BULLY_WEAKER, challenge(low, lower).getErrCode());
			assertEquals(eErrorCode.DONT_BULLY_WEAKER, challenge(top, low).getErrCode());

			// This is the allowed case: low, with the worse order, challenges top; the first entry
			// of the second troop list is top.
			ChallengeAns fight = challenge(low, top);
			assertEquals(eErrorCode.OK, fight.getErrCode());
			assertEquals(eBattleType.BT_ARENA, fight.getMilitary().getEtype());
			assertEquals(top.playerId, fight.getMilitary().getTroops2(0).getId());
			// Starting a fight moves no one; orders change only when the win is submitted.
			assertEquals(lowOrder, order(low));

			FinishQuestAns won = low.call(eCommand.SUBMIT_BATTLE, BattleReport.newBuilder().setBattleId(fight.getMilitary().getBattleId())
					.setOutcome(BattleOutcome.newBuilder().setResult(eBattleResult.BR_WIN).setWinner(low.playerId).setLoser(top.playerId))
					.build(), FinishQuestAns.parser());
			// The winner and loser swap places: if top held 3 and low held 4, low now holds 3 and
			// top holds 4.
			assertEquals(eErrorCode.OK, won.getErrCode());
			assertEquals(topOrder, order(low));
			assertEquals(lowOrder, order(top));
		}
	}

	@Test
	public void rivalGroupOffersBetterRankedPlayers() throws Exception {
		try (GameClient a = player("rva"); GameClient b = player("rvb")) {
			// A remainNum of 5 is expected here, and the list must hold one to six entries, none
			// of them the caller, each with a set order.
			GetRankingAns rivals = b.call(eCommand.GET_RIVAL_GROUP, CommonAns.getDefaultInstance(), GetRankingAns.parser());
			assertEquals(eErrorCode.OK, rivals.getErrCode());
			assertEquals(order(b), rivals.getMyRanking().getOrder());
			assertEquals(5, rivals.getRemainNum());
			assertTrue(rivals.getCombatPowerRankingCount() > 0 && rivals.getCombatPowerRankingCount() <= 6);
			for (CombatPowerRanking r : rivals.getCombatPowerRankingList()) {
				assertTrue(r.getOrder() > 0 && r.getPlayerId() != b.playerId);
			}
		}
	}

	@Test
	public void rankingsListTheTopAndTheCallersPlace() throws Exception {
		try (GameClient c = player("rnk")) {
			GetRankingAns arena = ranking(c, eRankingType.RK_ARENA);
			assertEquals(eRankingType.RK_ARENA, arena.getWhichRank());
			// The arena list is capped at 50 entries and starts at order 1, and myRanking is
			// always the caller.
			assertTrue(arena.getCombatPowerRankingCount() > 0 && arena.getCombatPowerRankingCount() <= 50);
			assertEquals(1, arena.getCombatPowerRanking(0).getOrder());
			assertEquals(c.playerId, arena.getMyRanking().getPlayerId());

			GetRankingAns power = ranking(c, eRankingType.RK_COMBAT_POWER);
			assertEquals(c.playerId, power.getMyRanking().getPlayerId());
			assertTrue(power.getCombatPowerRankingCount() <= 50); // GlobalDict 2
			// Each entry's combat power must be at least the next one's, so the list runs from
			// strongest down.
			for (int i = 1; i < power.getCombatPowerRankingCount(); i++) {
				assertTrue(power.getCombatPowerRanking(i - 1).getCombatPower() >= power.getCombatPowerRanking(i).getCombatPower());
			}
			GetRankingAns level = ranking(c, eRankingType.RK_LEVEL);
			assertEquals(c.playerId, level.getMyRanking().getPlayerId());
			assertEquals(1, level.getCombatPowerRanking(0).getOrder());
		}
	}

	@Test
	public void exchangingAMailPaysItsAttachment() throws Exception {
		try (GameClient c = player("exa")) {
			// A new player's mailbox must hold exactly one mail, whose attachment is checked
			// below.
			GetMailListAns mails = c.call(eCommand.GET_MAIL_LIST, CommonAns.getDefaultInstance(), GetMailListAns.parser());
			assertEquals(1, mails.getMailListCount());
			Creature before = c.res();
			int shards = c.items(19005);
			MarkAsReadReq req = MarkAsReadReq.newBuilder().addIds(mails.getMailList(0).getId()).build();
			assertEquals(eErrorCode.OK, c.call(eCommand.EXCHANGE_AWARDS, req, FinishQuestAns.parser()).getErrCode());
			Creature after = c.res();
			// The expected payout of that mail is 999 virtual coin, 100 real coin and 8 of item
			// 19005.
			assertEquals(amount(before, eResType.RT_VIRTUAL_COIN) + 999, amount(after, eResType.RT_VIRTUAL_COIN));
			assertEquals(amount(before, eResType.RT_REAL_COIN) + 100, amount(after, eResType.RT_REAL_COIN));
			assertEquals(shards + 8, c.items(19005));
			// an id that is not in the mailbox pays nothing
			MarkAsReadReq unknown = MarkAsReadReq.newBuilder().addIds(mails.getMailList(0).getId() + 1).build();
			// An unknown id still answers OK, so the check is that no coin changed.
			assertEquals(eErrorCode.OK, c.call(eCommand.EXCHANGE_AWARDS, unknown, FinishQuestAns.parser()).getErrCode());
			assertEquals(amount(after, eResType.RT_VIRTUAL_COIN), c.amount(eResType.RT_VIRTUAL_COIN));
		}
	}
}
