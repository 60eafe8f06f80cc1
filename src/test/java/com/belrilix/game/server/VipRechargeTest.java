/*
 * Exercises the test-only commands, the VIP reward claims and the recharge flow against a running
 * server and its login database. order asks the server for a recharge order, and orderRow reads
 * that order back from RechargeTrace over JDBC. sysRecharge plays the admin confirming a payment
 * on a separate connection. The recharge test chains these steps: an order, two refused confirms,
 * then a good confirm, after which it checks the push, the diamonds, the VIP level from vipFor and
 * the new order status.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.amount;
import static com.belrilix.game.server.GameClient.joined;
import static org.junit.Assert.*;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoAdmin.SysRecharge;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.SingleInt;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Test commands, VIP rewards and recharge (order, admin recharge, push 814) through the running server. */
public class VipRechargeTest extends ServerTestBase {
	/**
	 * Channel, scheme, OS and mission are fixed and only the money varies; the order id in the
	 * answer is the key used to read RechargeTrace.
	 */
	static RechargeAns order(GameClient c, int money) throws Exception {
		return c.call(eCommand.LONG_FOR_RECHARGE, RechargeReq.newBuilder().setDistChannel(7).setHowMuchMoney(money)
				.setRechargeScheme(1).setPhoneOs(2).setMission("m1").build(), RechargeAns.parser());
	}

	/** orderStatus, goodsCount, playerId, orderMoney of an order in the login DB. */
	static long[] orderRow(long orderId) throws Exception {
		// The row is read from the login database directly, so the test sees what the server
		// stored rather than what it answered.
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/belrilix_login", "root", "");
				PreparedStatement st = db.prepareStatement("SELECT orderStatus, goodsCount, playerId, orderMoney FROM RechargeTrace WHERE orderId=?")) {
			st.setLong(1, orderId);
			ResultSet rs = st.executeQuery();
			// A missing order fails the test here instead of yielding zeros.
			assertTrue(rs.next());
			// Indexes follow the SELECT: 0 status, 1 goodsCount, 2 playerId kept as a long, 3
			// orderMoney.
			return new long[] {rs.getInt(1), rs.getInt(2), rs.getLong(3), rs.getInt(4)};
		}
	}

	/** The admin recharge's answer, unencrypted on a connection that made no check id. */
	static eErrorCode sysRecharge(long orderId, String way, long playerId, int diamonds) throws Exception {
		// A new connection with no check id and no player sends the admin request.
		try (GameClient admin = new GameClient()) {
			// orderMoney is derived as diamonds / 10.0, so 60 diamonds give 6.0, which matches the
			// 6 ordered in the recharge test.
			return admin.call(eCommand.SYS_RECHARGE, SysRecharge.newBuilder().setOrderId(orderId).setWhichChannel(way)
					.setOrderMoney(diamonds / 10.0).setPlayerId(playerId).setGoodsCount(diamonds).build(), CommonAns.parser()).getErrCode();
		}
	}

	@Test
	public void testCommands() throws Exception {
		try (GameClient c = joined("sa")) {
			// p is the snapshot taken before the test commands, and each change below is checked
			// against it.
			Creature p = c.me();
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_ADD_GOLD, 100));
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_VIGOR, 5));
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_LEVEL, 6));
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_VIP, 3));
			Creature q = c.me();
			assertEquals(amount(p, eResType.RT_VIRTUAL_COIN) + 100, amount(q, eResType.RT_VIRTUAL_COIN));
			assertEquals(5, q.getVigor());
			assertEquals(6, q.getLevel());
			assertEquals(3, q.getVipLevel());
			// Setting level 6 must also push PUSH_PLAYER_UPGRADED to this client.
			assertNotNull("upgrade push", c.push(eCommand.PUSH_PLAYER_UPGRADED.getNumber()));

			// TEST_RECHARGE raises both the diamonds and totalRecharge by the same 40.
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_RECHARGE, 40));
			q = c.me();
			assertEquals(amount(p, eResType.RT_REAL_COIN) + 40, amount(q, eResType.RT_REAL_COIN));
			assertEquals(p.getTotalRecharge() + 40, q.getTotalRecharge());
		}
		// A connection that only checked its id has no player, so test commands are refused.
		try (GameClient stranger = new GameClient()) {
			assertEquals(eErrorCode.OK, stranger.checkId());
			assertEquals(eErrorCode.WARNING_PRIVACY_LEAK, stranger.test(eCommand.TEST_ADD_GOLD, 100));
		}
	}

	/** The VIP level whose total_recharge in Vip.csv the accumulated diamonds reach. */
	static int vipFor(int total) throws Exception {
		// Starts at level 0 when total reaches no threshold.
		int vip = 0;
		// subList(1, 7) skips the header and reads six rows; column 0 is the level and column 1
		// the threshold.
		for (String line : Files.readAllLines(Paths.get("res/Vip.csv")).subList(1, 7)) {
			String[] cols = line.split(",");
			// The last row in file order whose threshold total reaches wins, so this is the
			// highest level only while thresholds rise down the file.
			vip = total >= Integer.parseInt(cols[1]) ? Integer.parseInt(cols[0]) : vip;
		}
		return vip;
	}

	@Test
	public void vipAward() throws Exception {
		try (GameClient c = joined("sa")) {
			// At VIP 2 two reward rows are listed, and the first is not yet claimed.
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_VIP, 2));
			VipRewardsInfo info = c.call(eCommand.GET_VIP_AWARD_INFO, SingleInt.getDefaultInstance(), VipRewardsInfo.parser());
			assertEquals(eErrorCode.OK, info.getErrCode());
			assertEquals(2, info.getRewardsCount());
			assertFalse(info.getRewards(0).getHasReceived());

			Creature p = c.me();
			SingleInt level1 = SingleInt.newBuilder().setNum(1).build();
			// Claiming level 1 returns only 40001 as a material reward; the rest is paid into
			// resources, +20 diamonds and +1000 gold, and the row turns claimed.
			FinishQuestAns ans = c.call(eCommand.OBTAIN_VIP_AWARD, level1, FinishQuestAns.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertEquals(1, ans.getMaterialRewardsCount()); // 40001:2; 46001-46003 are paid as resources
			assertEquals(40001, ans.getMaterialRewards(0).getCfgNo());
			Creature q = c.me();
			assertEquals(amount(p, eResType.RT_REAL_COIN) + 20, amount(q, eResType.RT_REAL_COIN));
			assertEquals(amount(p, eResType.RT_VIRTUAL_COIN) + 1000, amount(q, eResType.RT_VIRTUAL_COIN));
			assertTrue(c.call(eCommand.GET_VIP_AWARD_INFO, SingleInt.getDefaultInstance(), VipRewardsInfo.parser())
					.getRewards(0).getHasReceived());

			// A second claim of the same level gets GREED_IS_BAD, and a level with no row gets
			// YOU_DONT_HAVE_SATISFY_ME.
			assertEquals(eErrorCode.GREED_IS_BAD, c.call(eCommand.OBTAIN_VIP_AWARD, level1, FinishQuestAns.parser()).getErrCode());
			assertEquals(eErrorCode.YOU_DONT_HAVE_SATISFY_ME, c.call(eCommand.OBTAIN_VIP_AWARD,
					SingleInt.newBuilder().setNum(99).build(), FinishQuestAns.parser()).getErrCode());
		}
	}

	@Test
	public void orderAndAdminRecharge() throws Exception {
		try (GameClient c = joined("sa")) {
			// Ordering 6 must create a row with status 0, this player's id and money 6.
			RechargeAns ans = order(c, 6);
			assertEquals(eErrorCode.OK, ans.getErrCode());
			long[] row = orderRow(ans.getOrderId());
			assertEquals(0, row[0]);
			assertEquals(c.playerId, row[2]);
			assertEquals(6, row[3]);

			int diamonds = amount(c.me(), eResType.RT_REAL_COIN);
			// An empty channel is refused as UNKNOWN_SCHEME and order id -1 as INTERNAL_ERROR;
			// afterwards the diamonds and the order status are still unchanged.
			assertEquals(eErrorCode.UNKNOWN_SCHEME, sysRecharge(ans.getOrderId(), "", c.playerId, 60));
			assertEquals(eErrorCode.INTERNAL_ERROR, sysRecharge(-1, "test", c.playerId, 60)); // unknown order
			assertEquals(diamonds, amount(c.me(), eResType.RT_REAL_COIN));
			assertEquals(0, orderOf(ans)[0]);

			// The good confirm pays 60 diamonds, pushes AccountArrived with this payment and the
			// new total, and moves the row to status 3 with goodsCount 60.
			assertEquals(eErrorCode.OK, sysRecharge(ans.getOrderId(), "test", c.playerId, 60));
			Cocoon push = c.push(eCommand.PUSH_RECHARGE_SUCCESS.getNumber());
			assertNotNull("recharge push", push);
			AccountArrived arrived = AccountArrived.parseFrom(push.dat);
			assertEquals(60, arrived.getAmountThisTime());
			assertEquals(diamonds + 60, arrived.getCurDiamond());
			Creature q = c.me();
			assertEquals(diamonds + 60, amount(q, eResType.RT_REAL_COIN));
			// The VIP level must equal the one vipFor derives from the new totalRecharge, and it
			// must be above 0.
			assertEquals(vipFor(q.getTotalRecharge()), q.getVipLevel()); // PlayerRechargeEvent reached VipListener
			assertTrue(q.getVipLevel() > 0);
			row = orderOf(ans);
			assertEquals(3, row[0]);
			assertEquals(60, row[1]);
		}
	}

	/**
	 * Reads the order row again by the order id in the answer.
	 */
	static long[] orderOf(RechargeAns ans) throws Exception {
		return orderRow(ans.getOrderId());
	}
}
