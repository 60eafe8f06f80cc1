/*
 * Tests sign-in, the accumulated-join award and the activities against the running server. Several
 * tests stop the server, edit a player's rows straight in the database, then start it again and
 * log in, so the new server loads the edited state. Helpers read item counts from the player
 * snapshot, work out which week activity is open today, and read rows from the res CSV files.
 * Expectations are taken from those files, so the tests follow the configured values. Results that
 * depend on the day of the month are computed from the calendar, not fixed.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.joined;
import static org.junit.Assert.*;

import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.NumPair;
import com.belrilix.common.protocol.ProtoBasis.SingleInt;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.*;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Sign-in, accumulated join and activities through the running server. */
public class SignInActivityTest extends ServerTestBase {
	/**
	 * Adds up the amount of every knapsack stack with this config, so an item split across several
	 * stacks is counted once in total.
	 */
	static int items(GameClient c, int cfgNo) throws Exception {
		int n = 0;
		for (NetItem i : c.me().getKnapsackList()) {
			n += i.getCfgNo() == cfgNo ? i.getAmount() : 0;
		}
		return n;
	}

	/** The week activity (10006, 10007, 10008, 10009 for days 1-7, 8-14, 15-21, 22-28) open today, or 0. */
	static int weekActivity() {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		return day > 28 ? 0 : 10006 + (day - 1) / 7;
	}

	/**
	 * Rows are numbered from 0 and split on every comma with no quote handling, so a field that
	 * holds commas shifts the fields after it.
	 */
	static String[] csvRow(String file, int row) throws Exception {
		return Files.readAllLines(Paths.get("res", file)).get(row).split(",");
	}

	static eErrorCode signIn(GameClient c) throws Exception {
		return c.call(eCommand.SIGN_IN, SingleInt.getDefaultInstance(), CommonAns.parser()).getErrCode();
	}

	/** SIGN_IN: at most once for each day joined this month. */
	@Test
	public void signIn() throws Exception {
		int userId;
		long playerId;
		try (GameClient c = joined("sa")) {
			userId = c.userId;
			playerId = c.playerId;
			assertEquals(eErrorCode.ACCEPT_REWARDS_FAILED, signIn(c)); // no day joined on the day it is created
		}
		// This client passes checkId but is not logged in as a player, so SIGN_IN is refused with
		// WARNING_PRIVACY_LEAK.
		try (GameClient stranger = new GameClient()) {
			assertEquals(eErrorCode.OK, stranger.checkId());
			assertEquals(eErrorCode.WARNING_PRIVACY_LEAK, signIn(stranger));
		}
		// The server is stopped before the edit so the new start loads the changed lastAccess.
		stopServer();
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/belrilix_game", "root", "");
				PreparedStatement st = db.prepareStatement("UPDATE Player SET lastAccess='2000-01-01' WHERE id=?")) {
			st.setLong(1, playerId);
			// Exactly one row is updated, which confirms the player row exists.
			assertEquals(1, st.executeUpdate());
		}
		startServer();
		try (GameClient again = GameClient.relogin(userId, playerId)) { // last seen in another month: day 1 of this one
			// Signing in again counts as one day joined this month, so one sign-in succeeds and a
			// second the same day is refused.
			assertEquals(1, again.call(eCommand.GET_SIGN_IN_NUM, SingleInt.getDefaultInstance(), SignInNumAns.parser()).getNum());
			assertEquals(eErrorCode.OK, signIn(again));
			assertEquals(eErrorCode.ACCEPT_REWARDS_FAILED, signIn(again));
		}
	}

	@Test
	public void accumJoinAward() throws Exception {
		try (GameClient c = joined("sa")) {
			// the module opens at level 10
			assertEquals(eErrorCode.UNAVAILABLE_MODULE, c.call(eCommand.GET_ACCUM_JOIN_INFO, SingleInt.getDefaultInstance(),
					AccumJoinInfo.parser()).getErrCode());
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_LEVEL, 10));
			AccumJoinInfo info = c.call(eCommand.GET_ACCUM_JOIN_INFO, SingleInt.getDefaultInstance(), AccumJoinInfo.parser());
			assertEquals(eErrorCode.OK, info.getErrCode());
			// Seven award days in all, and the day of creation already counts as one achieved.
			assertEquals(7, info.getTotalTimes());
			assertEquals(1, info.getAchieveTimes());
			assertEquals(eQuestStatus.QS_ACHIEVED, info.getStatus());

			int before = items(c, 19001);
			FinishQuestAns award = c.call(eCommand.OBTAIN_ACCUM_JOIN_AWARD, SingleInt.getDefaultInstance(), FinishQuestAns.parser());
			assertEquals(eErrorCode.OK, award.getErrCode());
			// Two of the rewards are item 19001, added to whatever the player already held.
			assertEquals(5, award.getMaterialRewardsCount()); // AccumJoin.csv day 1
			assertEquals(before + 2, items(c, 19001));
			assertEquals(eQuestStatus.QS_FINISHED, c.call(eCommand.GET_ACCUM_JOIN_INFO, SingleInt.getDefaultInstance(),
					AccumJoinInfo.parser()).getStatus());
			// once a day
			assertEquals(eErrorCode.GREED_IS_BAD, c.call(eCommand.OBTAIN_ACCUM_JOIN_AWARD, SingleInt.getDefaultInstance(),
					FinishQuestAns.parser()).getErrCode());
		}
	}

	@Test
	public void activitiesListed() throws Exception {
		try (GameClient c = joined("sa")) {
			MyActivities acts = c.call(eCommand.GET_ACTIVITIES, SingleInt.getDefaultInstance(), MyActivities.parser());
			assertEquals(eErrorCode.OK, acts.getErrCode());
			Set<Integer> ids = new HashSet<Integer>();
			for (ActivityInfo a : acts.getMyActsList()) {
				ids.add(a.getId());
				if (a.getId() == 10001) {
					assertEquals(2, a.getContentsCount()); // the two meal windows, listed all day
				}
			}
			assertTrue(ids.contains(10001));
			int week = weekActivity();
			for (int id = 10006; id <= 10009; id++) {
				// Exactly one week activity is listed, the one weekActivity returns. On days 29 to
				// 31 that is 0, which matches no id, so none is listed.
				assertEquals("activity " + id, id == week, ids.contains(id));
			}
			assertEquals(week == 10008, ids.contains(10003)); // login streak: third week
		}
	}

	@Test
	public void buyActivityItemAndAward() throws Exception {
		int act = weekActivity();
		if (act == 0 || act == 10007) { // no item activity open today: 10006's week is over
			try (GameClient c = joined("sa")) {
				assertEquals(eErrorCode.ACTIVITY_DISABLED, c.call(eCommand.BUY_ACTIVITY_ITEM,
						BuyReq.newBuilder().setCfgNo(10006).setQuantity(1).build(), BuyAns.parser()).getErrCode());
			}
			return;
		}
		// The row index is the activity number minus 10000; for example, 10008 reads row 8. The
		// cost is the fourth field from the end.
		String[] row = csvRow("ActivityRecharge.csv", act - 10000); // desc may hold a comma: count from the end
		int cost = Integer.parseInt(row[row.length - 4]);
		// Row 1, second field, of Activity_<act>.csv holds the reward as item:amount.
		String[] reward = csvRow("Activity_" + act + ".csv", 1)[1].split(":");
		int itemNo = Integer.parseInt(reward[0]);
		// The pair names the activity and its first content.
		NumPair first = NumPair.newBuilder().setM(act).setN(1).build();
		int userId;
		long playerId;
		try (GameClient c = joined("sa")) {
			userId = c.userId;
			playerId = c.playerId;
		}
		// a purchase stored in an earlier period counts for nothing in this one
		stopServer();
		// Inserts an achieved purchase for content 1 dated 40 days back, in an earlier period of
		// the activity.
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/belrilix_game", "root", "");
				PreparedStatement st = db.prepareStatement("INSERT INTO PlayerActivity(playerId, activityId, contentId, status, lastAchieveTime, x)"
						+ " VALUES(?, ?, 1, 1, NOW() - INTERVAL 40 DAY, 1)")) {
			st.setLong(1, playerId);
			st.setInt(2, act);
			assertEquals(1, st.executeUpdate());
		}
		startServer();
		try (GameClient old = GameClient.relogin(userId, playerId)) {
			// The old purchase does not make this period's award claimable.
			assertEquals(eErrorCode.ACCEPT_REWARDS_FAILED, old.call(eCommand.GET_ACTIVITY_AWARD, first, FinishQuestAns.parser()).getErrCode());
		}
		try (GameClient c = joined("sa")) {
			// A fresh player has bought nothing, so the award is refused before the purchase.
			BuyReq buy = BuyReq.newBuilder().setCfgNo(act).setQuantity(1).build();
			assertEquals(eErrorCode.ACCEPT_REWARDS_FAILED, c.call(eCommand.GET_ACTIVITY_AWARD, first, FinishQuestAns.parser()).getErrCode());

			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_RECHARGE, cost)); // diamonds are checked, not spent
			assertEquals(eErrorCode.OK, c.call(eCommand.BUY_ACTIVITY_ITEM, buy, BuyAns.parser()).getErrCode());
			// A second purchase in the same activity is refused.
			assertEquals(eErrorCode.CANNOT_BUY_ITEM_DURING_THE_ACTIVITY, c.call(eCommand.BUY_ACTIVITY_ITEM, buy, BuyAns.parser()).getErrCode());

			// with a full knapsack the award fails and waits until there is room
			c.fillKnapsack();
			assertEquals(eErrorCode.ACCEPT_REWARDS_FAILED, c.call(eCommand.GET_ACTIVITY_AWARD, first, FinishQuestAns.parser()).getErrCode());
			c.freeKnapsackPlace();
			int before = items(c, itemNo);
			assertEquals(eErrorCode.OK, c.call(eCommand.GET_ACTIVITY_AWARD, first, FinishQuestAns.parser()).getErrCode());
			assertEquals(before + Integer.parseInt(reward[1]), items(c, itemNo));
			// The award is paid once; a second claim is refused.
			assertEquals(eErrorCode.ACCEPT_REWARDS_FAILED, c.call(eCommand.GET_ACTIVITY_AWARD, first, FinishQuestAns.parser()).getErrCode());
		}
	}

	@Test
	public void loginStreakAward() throws Exception {
		boolean open = weekActivity() == 10008; // the login streak runs in the third week
		try (GameClient c = joined("sa")) {
			// joining in the window counts day 1; outside it nothing is achieved
			int before = items(c, 19001);
			NumPair day1 = NumPair.newBuilder().setM(10003).setN(1).build();
			assertEquals(open ? eErrorCode.OK : eErrorCode.ACCEPT_REWARDS_FAILED,
					c.call(eCommand.GET_ACTIVITY_AWARD, day1, FinishQuestAns.parser()).getErrCode());
			assertEquals(before + (open ? 2 : 0), items(c, 19001));
			NumPair day2 = NumPair.newBuilder().setM(10003).setN(2).build();
			// Only one day has been joined, so day 2 is never claimable, whether the window is
			// open or not.
			assertEquals(eErrorCode.ACCEPT_REWARDS_FAILED, c.call(eCommand.GET_ACTIVITY_AWARD, day2, FinishQuestAns.parser()).getErrCode());
		}
	}

	/** The monthly windows are week N of this month, or of next month once it is over; never another week. */
	@Test
	public void monthlyWindowsKeepTheirWeek() throws Exception {
		// Each entry names a range generator class and the week of the month its window should
		// start in.
		String[][] gens = { {"ActTime10003", "3"}, {"ActTime10006", "1"}, {"ActTime10007", "2"}, {"ActTime10008", "3"}, {"ActTime10009", "4"} };
		long now = System.currentTimeMillis();
		for (String[] g : gens) {
			// The constructors are reached by reflection and made accessible, so no public
			// constructor is needed.
			Constructor<?> ctor = Class.forName("com.belrilix.game.designer." + g[0]).getDeclaredConstructor();
			ctor.setAccessible(true);
			long[] range = ((IRangeGenerator) ctor.newInstance()).genNextRange();
			Calendar begin = Calendar.getInstance();
			begin.setTimeInMillis(range[0]);
			// The window starts on day 1 + 7 × (week − 1); for example, week 3 starts on day 15,
			// at midnight.
			assertEquals(g[0], 1 + 7 * (Integer.parseInt(g[1]) - 1), begin.get(Calendar.DAY_OF_MONTH));
			assertEquals(g[0], 0, begin.get(Calendar.HOUR_OF_DAY));
			assertTrue(g[0], range[1] >= now);
			Calendar end = (Calendar) begin.clone();
			end.add(Calendar.DAY_OF_MONTH, 7);
			// The window runs for exactly seven days and its end is inclusive, one millisecond
			// before the next week starts.
			assertEquals(g[0], end.getTimeInMillis() - 1, range[1]);
			Calendar thisMonth = Calendar.getInstance();
			// The month difference carries across the year. For example, December to January gives
			// 12 + 0 − 11 = 1.
			int months = (begin.get(Calendar.YEAR) - thisMonth.get(Calendar.YEAR)) * 12 + begin.get(Calendar.MONTH) - thisMonth.get(Calendar.MONTH);
			assertTrue(g[0], months == 0 || months == 1);
		}
	}
}
