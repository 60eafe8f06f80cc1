/*
 * Checks that a player's changes survive a server restart, and also runs MyScheduler's repeating
 * daily timer in-process. changesSurviveRestart acts through two clients and records, after the
 * actions, the values it expects to find later, such as gold, item counts and the item 19004
 * count. It then stops the server and reads Player and PlayerRes straight from the database.
 * Finally it starts a new server, logs the same player in again and compares each recorded value
 * with what that server loaded.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.paidPlayer;
import static org.junit.Assert.*;

import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.SingleInt;
import com.belrilix.common.protocol.ProtoBasis.SingleLong;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoLegion;
import com.belrilix.common.protocol.ProtoLegion.NetLegion;
import com.belrilix.common.protocol.ProtoLegion.eLegionPosition;
import com.belrilix.common.protocol.ProtoPlayer.*;
import com.belrilix.common.util.MyScheduler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** DbSynchro write-back, the handlers' saves and World.load: a player's changes survive a restart; the timers' schedule. */
public class RestartTest extends ServerTestBase {

	/** DbSynchro write-back and the saves of each handler: what a player did is there after SYS_EXIT and a new start. */
	@Test
	public void changesSurviveRestart() throws Exception {
		// Declared outside the try so the recorded values outlive both clients and can be compared
		// after the restart.
		int userId;
		long playerId;
		long memberId;
		int gold;
		int ore;
		int crystal;
		// m is the second player, who joins c's legion and becomes c's friend below.
		try (GameClient c = paidPlayer("sa"); GameClient m = GameClient.joined("sb")) {
			userId = c.userId;
			playerId = c.playerId;
			memberId = m.playerId;
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_LEVEL, 10)); // opens the accumulated-join module
			// The award is claimed before the restart; after it GET_ACCUM_JOIN_INFO is checked
			// again.
			assertEquals(eErrorCode.OK, c.call(eCommand.OBTAIN_ACCUM_JOIN_AWARD, SingleInt.getDefaultInstance(),
					FinishQuestAns.parser()).getErrCode());
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_ADD_GOLD, 321));
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_VIP, 2));
			// pet: GROW_UP spends one 19004
			crystal = c.items(19004) - 1;
			assertEquals(eErrorCode.OK, c.call(eCommand.GROW_UP, SingleLong.newBuilder().setNum(PetTest.pets(c).get(1001).getId()).build(),
					GrowUpAns.parser()).getErrCode());
			assertEquals(crystal, c.items(19004));

			// knapsack: two gift packs bought, one used; it pays 19001 into the existing stack
			assertEquals(eErrorCode.OK, c.call(eCommand.BUY, BuyReq.newBuilder().setCfgNo(40001).setQuantity(2).build(),
					BuyAns.parser()).getErrCode());
			assertEquals(eErrorCode.OK, c.call(eCommand.USE_ITEM, UseItemReq.newBuilder().setItemCfgNo(40001).build(),
					UseItemAns.parser()).getErrCode());
			// Two packs bought and one used leaves 1.
			assertEquals(1, c.items(40001));

			// PvE: one win leaves 9 runs, a mop-up of 3 leaves 6
			assertEquals(eErrorCode.OK, BattleTest.win(c, BattleTest.challenge(c, 1001, 1).getMilitary().getBattleId(), 3).getErrCode());
			assertEquals(eErrorCode.OK, c.call(eCommand.MOP_UP, MopUpReq.newBuilder().setLocation(BattleTest.at(1001, 1)).setNum(3).build(),
					FinishQuestAns.parser()).getErrCode());
			assertEquals(6, BattleTest.stage(c, 1001, 1).getRemainNum());

			// legion: m promoted; c donates 100 gold (10 contribution) and buys two 19001 (2 contribution)
			assertEquals(eErrorCode.OK, c.call(eCommand.CREATE_LEGION, ProtoLegion.CreateLegionReq.newBuilder().setName("legion" + userId)
					.setPoster("p").build(), ProtoLegion.CreateLegionAns.parser()).getErrCode());
			assertEquals(eErrorCode.OK, m.call(eCommand.APPLY_JOIN_LEGION, ProtoLegion.ApplyJoinLegionReq.newBuilder()
					.setLegionId(LegionTest.legionOf(c).getLegion().getId()).build(), CommonAns.parser()).getErrCode());
			// The answer lists exactly one accepted player, m.
			assertEquals(1, c.call(eCommand.AUDIT_MEMBER, ProtoLegion.AuditMember.newBuilder().addAcceptees(memberId).build(),
					ProtoLegion.AuditMember.parser()).getAccepteesCount());
			assertEquals(eErrorCode.OK, c.call(eCommand.PROMOTE, ProtoLegion.PromoteReq.newBuilder().setPlayerId(memberId)
					.setPos(eLegionPosition.LP_SUBCHIEF).build(), CommonAns.parser()).getErrCode());
			assertEquals(eErrorCode.OK, c.call(eCommand.LEGION_DONATE, ResAmount.newBuilder().setEtype(eResType.RT_VIRTUAL_COIN)
					.setAmount(100).build(), ProtoLegion.DonateAns.parser()).getErrCode());
			assertEquals(eErrorCode.OK, c.call(eCommand.BUY_IN_LEGION, BuyReq.newBuilder().setCfgNo(19001).setQuantity(2).build(),
					BuyAns.parser()).getErrCode());

			// friends: m asks, c accepts
			assertEquals(eErrorCode.OK, m.call(eCommand.MAKE_FRIEND, MakeFriendReq.newBuilder().addFriendId(playerId).build(),
					CommonAns.parser()).getErrCode());
			assertEquals(1, c.call(eCommand.REPLY_MAKE_FRIEND, ReplyMakeFriend.newBuilder().addAcceptees(memberId).build(),
					ReplyMakeFriend.parser()).getAccepteesCount());
			ore = c.items(19001); // the gift pack, the battles and the legion store add to one stack
			// Gold is read last, after every action that spends or earns it, so it is the value
			// that must be stored.
			gold = GameClient.amount(c.me(), eResType.RT_VIRTUAL_COIN);
		}
		// The server is stopped before the database is read, so the values checked below were
		// written by the time it stopped.
		stopServer();

		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/belrilix_game", "root", "");
				PreparedStatement st = db.prepareStatement("SELECT p.level, p.vipLevel, r.res1 FROM Player p JOIN PlayerRes r ON r.playerId = p.id WHERE p.id=?")) {
			st.setLong(1, playerId);
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			assertEquals(10, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
			assertEquals(gold, rs.getInt(3));
		}

		startServer();
		// The new server is logged into as the same user and player, so everything it shows was
		// loaded from storage.
		try (GameClient again = GameClient.relogin(userId, playerId)) {
			Creature p = again.me();
			assertEquals(playerId, p.getId());
			assertEquals(10, p.getLevel());
			assertEquals(2, p.getVipLevel());
			assertEquals(gold, GameClient.amount(p, eResType.RT_VIRTUAL_COIN));
			assertEquals(1, again.items(40001));
			assertEquals(ore, again.items(19001));
			assertEquals(crystal, again.items(19004));
			assertEquals(6, BattleTest.stage(again, 1001, 1).getRemainNum());

			AccumJoinInfo accum = again.call(eCommand.GET_ACCUM_JOIN_INFO, SingleInt.getDefaultInstance(), AccumJoinInfo.parser());
			assertEquals(eErrorCode.OK, accum.getErrCode()); // the claimed award lived in memory: the module is still open
			assertEquals(eQuestStatus.QS_ACHIEVED, accum.getStatus());

			NetLegion l = LegionTest.legionOf(again).getLegion();
			assertEquals(eLegionPosition.LP_SUBCHIEF, LegionTest.memberOf(l, memberId).getPos());
			// The accumulated contribution is the 10 from the donation. The current contribution
			// is 8, which matches 10 less the 2 spent on the legion purchase.
			assertEquals(10, LegionTest.memberOf(l, playerId).getAccContrib());
			assertEquals(8, LegionTest.memberOf(l, playerId).getCurContrib());
			// 18 is the legion store's stock of 19001 after the two bought.
			assertEquals(18, LegionTest.stock(LegionTest.goods(again), 19001));

			// The friendship accepted before the restart is still there afterwards.
			assertTrue(FriendTest.friends(again).contains(memberId));
		}
	}

	/** scheduleTasks: daily(…, interval) fires at the next time point of the series and then every interval. */
	@Test
	public void dailyTimerRepeats() throws Exception {
		// A single thread runs the repeating task, so runs are counted one at a time.
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		try {
			final AtomicInteger runs = new AtomicInteger();
			new MyScheduler(service).daily(new Runnable() {
				@Override
				public void run() {
					runs.incrementAndGet();
				}
			}, 0, 0, 0, 200);
			// With a 200 ms interval the 1100 ms wait spans about five intervals; the 4 to 6
			// bounds leave room for the offset of the first run and for timing jitter.
			Thread.sleep(1100);
			assertTrue("runs " + runs.get(), runs.get() >= 4 && runs.get() <= 6);
		} finally {
			// shutdownNow cancels the repeating task, so it does not go on running after the test.
			service.shutdownNow();
		}
	}
}
