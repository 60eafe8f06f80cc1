/*
 * Runs the legion commands against one running server, each test making its own players and
 * legions. Helpers build them in steps: player registers a client for closing at class end, chief
 * adds a legion named after the user id, and member has a new player apply and the chief accept.
 * Every request goes through GameClient.call with a command and a parser; pushed reads pushes a
 * client has collected, which is why the clients stay open until the class ends. Several expected
 * numbers come from the server's legion tables, cited by file name.
 */
package com.belrilix.game.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoLegion;
import com.belrilix.common.protocol.ProtoLegion.AuditMember;
import com.belrilix.common.protocol.ProtoLegion.NetLegion;
import com.belrilix.common.protocol.ProtoLegion.PushAuditResult;
import com.belrilix.common.protocol.ProtoLegion.PushPersonnelChange;
import com.belrilix.common.protocol.ProtoLegion.RankedLegions;
import com.belrilix.common.protocol.ProtoLegion.eLegionPosition;
import com.belrilix.common.protocol.ProtoLegion.eLegionRelation;
import com.belrilix.common.protocol.ProtoLegion.ePersonnelChange;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.GoodsAns;

import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/** Legion: create ... dissolve, store, through the real server; pushed players stay online. */
public class LegionTest extends ServerTestBase {
	/**
	 * Every client created here, kept open so pushes can still reach its player and closed
	 * together after the class.
	 */
	private static final List<GameClient> clients = new ArrayList<GameClient>();
	/**
	 * Empty request body for commands that take no arguments.
	 */
	private static final CommonAns EMPTY = CommonAns.getDefaultInstance();

	/** Runs before ServerTestBase stops the server. */
	@AfterClass
	public static void closeClients() throws Exception {
		for (GameClient c : clients) {
			c.close();
		}
	}

	// ---- helpers ----

	private static GameClient player() throws Exception {
		// Player names are "lg" plus the user id, which the ranking checks read back as chieftain
		// names.
		GameClient c = GameClient.player("lg");
		clients.add(c);
		return c;
	}

	private static eErrorCode common(GameClient c, eCommand cmd, MessageLite req) throws Exception {
		// Reads only the error code; the answer is parsed as CommonAns whatever the command.
		return c.call(cmd, req, CommonAns.parser()).getErrCode();
	}

	private static ProtoLegion.CreateLegionAns create(GameClient c, String name) throws Exception {
		// Every legion is created with the poster "hello", which the create test reads back.
		return c.call(eCommand.CREATE_LEGION, ProtoLegion.CreateLegionReq.newBuilder().setName(name).setPoster("hello").build(),
				ProtoLegion.CreateLegionAns.parser());
	}

	/** A player with a new legion of its own name. */
	private static GameClient chief() throws Exception {
		GameClient c = player();
		assertEquals(eErrorCode.OK, create(c, "legion" + c.userId).getErrCode());
		return c;
	}

	static ProtoLegion.CreateLegionAns legionOf(GameClient c) throws Exception {
		// GET_LEGION answers in a CreateLegionAns; for a player outside any legion its error code
		// is DO_NOT_BELONG_TO_ANY_LEGION.
		return c.call(eCommand.GET_LEGION, EMPTY, ProtoLegion.CreateLegionAns.parser());
	}

	private static eErrorCode apply(GameClient c, long legionId) throws Exception {
		return common(c, eCommand.APPLY_JOIN_LEGION, ProtoLegion.ApplyJoinLegionReq.newBuilder().setLegionId(legionId).build());
	}

	private static AuditMember audit(GameClient chief, long accept, long reject) throws Exception {
		AuditMember.Builder b = AuditMember.newBuilder();
		// Zero means none on either side, so one call can accept one player, reject one, or both.
		if (accept != 0) b.addAcceptees(accept);
		if (reject != 0) b.addRejectees(reject);
		return chief.call(eCommand.AUDIT_MEMBER, b.build(), AuditMember.parser());
	}

	/** A new player that applied and was accepted into chief's legion. */
	private static GameClient member(GameClient chief) throws Exception {
		GameClient m = player();
		assertEquals(eErrorCode.OK, apply(m, legionOf(chief).getLegion().getId()));
		// Exactly one acceptee must come back, or the helper fails the calling test.
		assertEquals(1, audit(chief, m.playerId, 0).getAccepteesCount());
		return m;
	}

	/**
	 * Linear scan by player id; null when the player is not in the legion.
	 */
	static NetLegion.Member memberOf(NetLegion l, long playerId) {
		for (NetLegion.Member m : l.getMembersList()) {
			if (m.getPlayerId() == playerId) return m;
		}
		return null;
	}

	static GoodsAns goods(GameClient c) throws Exception {
		return c.call(eCommand.GET_COMMODITIES, EMPTY, GoodsAns.parser());
	}

	/**
	 * Current quantity of the commodity, or -1 when the store does not list it, so a listed item
	 * with zero stock is told apart from a missing one.
	 */
	static int stock(GoodsAns goods, int cfgNo) {
		for (ProtoPlayer.Commodity g : goods.getGoodsList()) {
			if (g.getCfgNo() == cfgNo) return g.getCurQuantum();
		}
		return -1;
	}

	private static ProtoLegion.DonateAns donateGold(GameClient c, int gold) throws Exception {
		// Donates gold as a virtual-coin ResAmount.
		return c.call(eCommand.LEGION_DONATE, ProtoPlayer.ResAmount.newBuilder()
				.setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN).setAmount(gold).build(), ProtoLegion.DonateAns.parser());
	}

	/**
	 * Asks for n legions from rank start; a start of 0 is refused, so callers pass 1 for the top.
	 */
	private static RankedLegions ranked(GameClient c, int start, int n) throws Exception {
		return c.call(eCommand.GET_RANKED_LEGIONS, ProtoBasis.NumPair.newBuilder().setM(start).setN(n).build(),
				RankedLegions.parser());
	}

	private static <T> T pushed(GameClient c, eCommand cmd, com.google.protobuf.Parser<T> parser) throws Exception {
		// Takes the next collected push with this command number, in arrival order, and fails the
		// test if none is there.
		Cocoon p = c.push(cmd.getNumber());
		assertNotNull("no push " + cmd, p);
		return parser.parseFrom(p.dat);
	}

	// ---- tests ----

	@Test
	public void createCostsDiamondsAndGetShowsTheChieftain() throws Exception {
		GameClient c = player();
		// Creating costs 20 diamonds: e.g. 100 before leaves 80.
		int diamonds = c.amount(ProtoPlayer.eResType.RT_REAL_COIN);
		ProtoLegion.CreateLegionAns ans = create(c, "legion" + c.userId);
		assertEquals(eErrorCode.OK, ans.getErrCode());
		assertEquals(diamonds - 20, c.amount(ProtoPlayer.eResType.RT_REAL_COIN));
		NetLegion l = legionOf(c).getLegion();
		assertEquals(ans.getLegion().getId(), l.getId());
		assertEquals("hello", l.getPoster());
		assertEquals(eLegionPosition.LP_CHIEFTAIN, memberOf(l, c.playerId).getPos());
		// A second create by the same chieftain, a taken name by another player, and GET_LEGION by
		// a player without a legion are each refused.
		assertEquals(eErrorCode.CANNOT_JOIN_TWO_LEGION, create(c, "other" + c.userId).getErrCode());
		GameClient o = player();
		assertEquals(eErrorCode.NAME_DUPLICATED, create(o, "legion" + c.userId).getErrCode());
		assertEquals(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION, legionOf(o).getErrCode());
	}

	@Test
	public void applyListAndAcceptMakesAMember() throws Exception {
		GameClient chief = chief();
		GameClient a = player();
		long legionId = legionOf(chief).getLegion().getId();
		// -1 names no legion.
		assertEquals(eErrorCode.NO_SUCH_LEGION, apply(a, -1));
		assertEquals(eErrorCode.OK, apply(a, legionId));
		ProtoLegion.GetApplicantsAns list = chief.call(eCommand.GET_APPLICANTS, EMPTY, ProtoLegion.GetApplicantsAns.parser());
		assertEquals(1, list.getApplicantsCount());
		assertEquals(a.playerId, list.getApplicants(0).getPlayerId());
		AuditMember ans = audit(chief, a.playerId, 0);
		assertEquals(a.playerId, ans.getAcceptees(0));
		// The applicant is pushed the agreement together with the legion id.
		PushAuditResult push = pushed(a, eCommand.PUSH_AUDIT_RESULT, PushAuditResult.parser());
		assertEquals(eLegionRelation.LR_AGREE, push.getAuditResult());
		assertEquals(legionId, push.getLegionId());
		assertEquals(eLegionPosition.LP_ORDINARY, memberOf(legionOf(a).getLegion(), a.playerId).getPos());
		// An ordinary member may not see applicants, and a member cannot apply again, even to its
		// own legion.
		assertEquals(eErrorCode.PERMISSION_DENIED,
				a.call(eCommand.GET_APPLICANTS, EMPTY, ProtoLegion.GetApplicantsAns.parser()).getErrCode());
		assertEquals(eErrorCode.CANNOT_JOIN_TWO_LEGION, apply(a, legionId));
	}

	@Test
	public void rejectAnswersInRejecteesAndLeavesTheApplicantOut() throws Exception {
		GameClient chief = chief();
		GameClient a = player();
		assertEquals(eErrorCode.OK, apply(a, legionOf(chief).getLegion().getId()));
		AuditMember ans = audit(chief, 0, a.playerId);
		assertEquals(0, ans.getAccepteesCount());
		assertEquals(a.playerId, ans.getRejectees(0));
		assertEquals(eLegionRelation.LR_REJECT, pushed(a, eCommand.PUSH_AUDIT_RESULT, PushAuditResult.parser()).getAuditResult());
		assertEquals(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION, legionOf(a).getErrCode());
		// A second reject of the same player comes back under failures.
		assertEquals(a.playerId, audit(chief, 0, a.playerId).getFailures(0));
	}

	@Test
	public void memberQuitsChieftainCannot() throws Exception {
		GameClient chief = chief();
		GameClient m = member(chief);
		assertEquals(eErrorCode.OK, common(m, eCommand.QUIT_LEGION, EMPTY));
		assertEquals(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION, legionOf(m).getErrCode());
		// Only the chieftain is left after the member quits.
		assertEquals(1, legionOf(chief).getLegion().getMembersCount());
		assertEquals(eErrorCode.CHIEFTAN_CANNOT_QUIT_LEGION, common(chief, eCommand.QUIT_LEGION, EMPTY));
	}

	@Test
	public void promoteAppointsAndPushes() throws Exception {
		GameClient chief = chief();
		GameClient m = member(chief);
		// The builder is reused: each setPos or setPlayerId changes it for every later build.
		ProtoLegion.PromoteReq.Builder req = ProtoLegion.PromoteReq.newBuilder().setPlayerId(m.playerId);
		// Promoting to chieftain is refused.
		assertEquals(eErrorCode.YOU_DONT_HAVE_SATISFY_ME, common(chief, eCommand.PROMOTE, req.setPos(eLegionPosition.LP_CHIEFTAIN).build()));
		assertEquals(eErrorCode.OK, common(chief, eCommand.PROMOTE, req.setPos(eLegionPosition.LP_SUBCHIEF).build()));
		assertEquals(ePersonnelChange.PC_APPOINT, pushed(m, eCommand.PUSH_APPOINT_DISMISS, PushPersonnelChange.parser()).getChange());
		assertEquals(eLegionPosition.LP_SUBCHIEF, memberOf(legionOf(chief).getLegion(), m.playerId).getPos());
		// LegionLevel.csv: one subchief at level 1
		GameClient m2 = member(chief);
		// The builder still asks for LP_SUBCHIEF, now for m2, and the single subchief slot is
		// taken.
		assertEquals(eErrorCode.NOT_ENOUGH_POSITION_SUPPLIED,
				common(chief, eCommand.PROMOTE, req.setPlayerId(m2.playerId).build()));
		// m is a subchief now and still may not promote.
		assertEquals(eErrorCode.PERMISSION_DENIED, common(m, eCommand.PROMOTE, req.setPos(eLegionPosition.LP_VETERAN).build()));
	}

	@Test
	public void demiseHandsThePostToASubchief() throws Exception {
		GameClient chief = chief();
		GameClient m = member(chief);
		ProtoLegion.DemiseReq demise = ProtoLegion.DemiseReq.newBuilder().setSuccessorId(m.playerId).build();
		// m is still ordinary, so the demise is refused until the promote below.
		assertEquals(eErrorCode.DEMISE_TO_SUBCHIEF_ONLY, common(chief, eCommand.DEMISE, demise));
		common(chief, eCommand.PROMOTE, ProtoLegion.PromoteReq.newBuilder().setPlayerId(m.playerId)
				.setPos(eLegionPosition.LP_SUBCHIEF).build());
		// Takes the appoint push off m's queue, so the read after the demise gets the demise push
		// and not this one.
		pushed(m, eCommand.PUSH_APPOINT_DISMISS, PushPersonnelChange.parser());
		// Before the demise the ranking names the old chieftain.
		assertEquals("lg" + chief.userId, ranked(chief, 1, 1).getOurRanking().getChieftainName());
		assertEquals(eErrorCode.OK, common(chief, eCommand.DEMISE, demise));
		assertEquals(ePersonnelChange.PC_DEMISE, pushed(m, eCommand.PUSH_APPOINT_DISMISS, PushPersonnelChange.parser()).getChange());
		NetLegion l = legionOf(chief).getLegion();
		assertEquals(eLegionPosition.LP_CHIEFTAIN, memberOf(l, m.playerId).getPos());
		assertEquals(eLegionPosition.LP_ORDINARY, memberOf(l, chief.playerId).getPos());
		// the ranking names the new chieftain (Legion.getChieftain no longer keeps the old one)
		assertEquals("lg" + m.userId, ranked(chief, 1, 1).getOurRanking().getChieftainName());
		// The old chieftain is ordinary now and may not demise again.
		assertEquals(eErrorCode.PERMISSION_DENIED, common(chief, eCommand.DEMISE, demise));
	}

	@Test
	public void expelRemovesAMemberAndPushes() throws Exception {
		GameClient chief = chief();
		GameClient m = member(chief);
		GameClient m2 = member(chief);
		ProtoLegion.ExpelMemberReq.Builder req = ProtoLegion.ExpelMemberReq.newBuilder().setMemberId(m2.playerId);
		// An ordinary member cannot expel.
		assertEquals(eErrorCode.PERMISSION_DENIED, common(m, eCommand.EXPEL, req.build()));
		assertEquals(eErrorCode.OK, common(chief, eCommand.EXPEL, req.build()));
		assertEquals(ePersonnelChange.PC_EXPEL, pushed(m2, eCommand.PUSH_APPOINT_DISMISS, PushPersonnelChange.parser()).getChange());
		assertEquals(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION, legionOf(m2).getErrCode());
		// The chief and m remain.
		assertEquals(2, legionOf(chief).getLegion().getMembersCount());
	}

	@Test
	public void minCombatPowerKeepsWeakApplicantsOut() throws Exception {
		GameClient chief = chief();
		ProtoLegion.SetMinCombatPowerReq req = ProtoLegion.SetMinCombatPowerReq.newBuilder().setMinCombatPower(1000000).build();
		GameClient a = player();
		// A player without a legion gets DO_NOT_BELONG_TO_ANY_LEGION, not a permission error.
		assertEquals(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION, common(a, eCommand.SET_MIN_COMBAT_POWER, req));
		assertEquals(eErrorCode.OK, common(chief, eCommand.SET_MIN_COMBAT_POWER, req));
		NetLegion l = legionOf(chief).getLegion();
		assertEquals(1000000, l.getMinCombatPower());
		// A fresh player's combat power is below 1000000, so its application is refused.
		assertEquals(eErrorCode.TOO_WEAK_TO_JOIN, apply(a, l.getId()));
	}

	@Test
	public void donateTurnsGoldIntoContributionAndAsset() throws Exception {
		GameClient chief = chief();
		GameClient m = member(chief);
		int gold = m.amount(ProtoPlayer.eResType.RT_VIRTUAL_COIN);
		// LegionContribution.csv: gold in units of 10, each unit 1 contribution and 10 asset
		ProtoLegion.DonateAns ans = donateGold(m, 105);
		// 105 gold makes 10 whole units; the 5 left over are not charged, so the wallet drops by
		// 100, contribution rises by 10 and the asset by 100.
		assertEquals(eErrorCode.OK, ans.getErrCode());
		assertEquals(10, ans.getCurContrib());
		assertEquals(100, ans.getLegionAsset());
		assertEquals(gold - 100, m.amount(ProtoPlayer.eResType.RT_VIRTUAL_COIN));
		NetLegion l = legionOf(chief).getLegion();
		assertEquals(10, memberOf(l, m.playerId).getAccContrib());
		// The legion asset is the resource at index 1 of the legion's list.
		assertEquals(100, l.getRes(1).getAmount());
		// Donating 1000 more than the wallet holds is refused.
		assertEquals(eErrorCode.NOT_ENOUGH_RES, donateGold(m, gold + 1000).getErrCode());
	}

	@Test
	public void upgradeSpendsAssetAndRestocksTheStore() throws Exception {
		GameClient chief = chief();
		// A new legion cannot upgrade yet.
		assertEquals(eErrorCode.NOT_ENOUGH_GOLD, common(chief, eCommand.LEGION_UPGRADE, EMPTY));
		// Item 40001 is listed with zero stock at level 1.
		assertEquals(0, stock(goods(chief), 40001));
		// TEST_ADD_GOLD gives the chief the 150 it then donates: 15 units, so 150 asset.
		chief.test(eCommand.TEST_ADD_GOLD, 150);
		donateGold(chief, 150);
		assertEquals(eErrorCode.OK, common(chief, eCommand.LEGION_UPGRADE, EMPTY));
		NetLegion l = legionOf(chief).getLegion();
		assertEquals(2, l.getLevel());
		// The upgrade from level 1 spent 100 asset: 150 - 100 = 50.
		assertEquals(50, l.getRes(1).getAmount());
		// LegionStore.csv: item 40001 is on the shelf from level 2
		assertEquals(1, stock(goods(chief), 40001));
	}

	@Test
	public void posterChangesUpToThirtyNineCharacters() throws Exception {
		GameClient chief = chief();
		ProtoLegion.CreateLegionReq.Builder req = ProtoLegion.CreateLegionReq.newBuilder();
		// MODIFY_POSTER takes a CreateLegionReq as its body, and only the error code of the reply
		// is read.
		assertEquals(eErrorCode.OK, chief.call(eCommand.MODIFY_POSTER, req.setPoster("new poster").build(),
				ProtoLegion.DonateAns.parser()).getErrCode());
		assertEquals("new poster", legionOf(chief).getLegion().getPoster());
		// %40s pads "x" to 40 characters, one past the limit, and the poster stays as it was.
		assertEquals(eErrorCode.TOO_MANY_WORDS, chief.call(eCommand.MODIFY_POSTER,
				req.setPoster(String.format("%40s", "x")).build(), ProtoLegion.DonateAns.parser()).getErrCode());
		assertEquals("new poster", legionOf(chief).getLegion().getPoster());
		GameClient m = member(chief);
		// The builder still holds the 40-character poster, yet the member gets PERMISSION_DENIED
		// rather than TOO_MANY_WORDS.
		assertEquals(eErrorCode.PERMISSION_DENIED, m.call(eCommand.MODIFY_POSTER, req.build(), ProtoLegion.DonateAns.parser()).getErrCode());
	}

	@Test
	public void buyInLegionPaysContributionForStock() throws Exception {
		GameClient chief = chief();
		// The 100 donated gold gives the chief 10 contribution to spend in the store.
		chief.test(eCommand.TEST_ADD_GOLD, 100);
		donateGold(chief, 100);
		GoodsAns before = goods(chief);
		assertEquals(eErrorCode.OK, before.getErrCode());
		assertEquals(20, stock(before, 19001));
		ProtoPlayer.BuyReq.Builder buy = ProtoPlayer.BuyReq.newBuilder().setCfgNo(19001).setQuantity(2);
		int items = chief.items(19001);
		assertEquals(eErrorCode.OK, chief.call(eCommand.BUY_IN_LEGION, buy.build(), ProtoPlayer.BuyAns.parser()).getErrCode());
		// Buying 2 takes the stock from 20 to 18 and the contribution from 10 to 8, one per item
		// here.
		assertEquals(18, stock(goods(chief), 19001));
		assertEquals(10 - 2, memberOf(legionOf(chief).getLegion(), chief.playerId).getCurContrib());
		assertEquals(items + 2, chief.items(19001));
		// LegionStore.csv: two of item 31001 at level 1
		assertEquals(eErrorCode.SELL_OUT, chief.call(eCommand.BUY_IN_LEGION, buy.setCfgNo(31001).setQuantity(3).build(),
				ProtoPlayer.BuyAns.parser()).getErrCode());
	}

	@Test
	public void dissolveFreesMembersAndRankingPutsTheStrongestFirst() throws Exception {
		GameClient strong = chief();
		member(strong);
		GameClient weak = chief();
		GameClient gone = chief();
		GameClient goneMember = member(gone);
		// Only the chieftain may dissolve.
		assertEquals(eErrorCode.PERMISSION_DENIED, common(goneMember, eCommand.DISSOLVE_LEGION, EMPTY));
		assertEquals(eErrorCode.OK, common(gone, eCommand.DISSOLVE_LEGION, EMPTY));
		assertEquals(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION, legionOf(gone).getErrCode());
		// Dissolving frees the member too, who can then found a legion of its own.
		assertEquals(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION, legionOf(goneMember).getErrCode());
		assertEquals(eErrorCode.OK, create(goneMember, "again" + goneMember.userId).getErrCode());
		// the dissolve rebuilt the ranking: the two-member legion stands above the one-member one
		RankedLegions.SimpleLegion s = ranked(strong, 1, 1).getOurRanking();
		RankedLegions.SimpleLegion w = ranked(weak, 1, 1).getOurRanking();
		// strong has two members and weak one; more power means a smaller rank number.
		assertTrue(s.getCombatPower() > w.getCombatPower());
		assertTrue(s.getRank() < w.getRank());
		RankedLegions top = ranked(weak, 1, 1);
		// Other legions can rank above strong, so the top entry need only be at least as strong.
		assertTrue(top.getLegions(0).getCombatPower() >= s.getCombatPower());
		// A start of 0 is refused.
		assertEquals(eErrorCode.YOU_DONT_HAVE_SATISFY_ME, ranked(weak, 0, 1).getErrCode());
	}

	@Test
	public void legionStoreSurvivesARestart() throws Exception {
		GameClient chief = chief();
		GoodsAns before = goods(chief);
		// Both items must be in stock before the restart, so the comparison covers real
		// quantities.
		assertTrue(stock(before, 19001) > 0 && stock(before, 45002) > 0);
		restartServer();
		GameClient again = relogin(chief);
		// Protobuf list equality: the restarted server must list the same goods in the same order
		// with the same quantities.
		assertEquals(before.getGoodsList(), goods(again).getGoodsList());
	}

	/** Logs in as an existing player on a fresh connection (the same user id). */
	private static GameClient relogin(GameClient old) throws Exception {
		// Registered like the other clients, so it is closed after the class.
		GameClient c = GameClient.relogin(old.userId, old.playerId);
		clients.add(c);
		return c;
	}
}
