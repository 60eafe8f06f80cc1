package com.belrilix.game.server;

import static org.junit.Assert.*;

import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.Creature;
import com.belrilix.common.protocol.ProtoPlayer.JoinGameReq;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.common.util.MyScheduler;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** DbSynchro write-back and World.load: a player's changes survive a restart; the timers' schedule. */
public class RestartJobsTest {

	@Test
	public void changesSurviveRestart() throws Exception {
		Process server = GameClient.startServer();
		int userId;
		long playerId;
		int gold;
		try (GameClient c = SignInActivityJobsTest.joined()) {
			userId = c.userId;
			playerId = c.playerId;
			assertEquals(eErrorCode.OK, SignInActivityJobsTest.test(c, eCommand.TEST_SET_LEVEL, 7));
			assertEquals(eErrorCode.OK, SignInActivityJobsTest.test(c, eCommand.TEST_ADD_GOLD, 321));
			assertEquals(eErrorCode.OK, SignInActivityJobsTest.test(c, eCommand.TEST_SET_VIP, 2));
			gold = VipRechargeJobsTest.res(SignInActivityJobsTest.me(c), eResType.RT_VIRTUAL_COIN);
		}
		GameClient.stopServer(server);

		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/belrilix_game", "root", "");
				PreparedStatement st = db.prepareStatement("SELECT p.level, p.vipLevel, r.res1 FROM Player p JOIN PlayerRes r ON r.playerId = p.id WHERE p.id=?")) {
			st.setLong(1, playerId);
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
			assertEquals(gold, rs.getInt(3));
		}

		server = GameClient.startServer();
		try (GameClient again = new GameClient()) {
			Field f = GameClient.class.getField("userId"); // the same user logs in again
			f.setAccessible(true);
			f.setInt(again, userId);
			assertEquals(eErrorCode.OK, again.checkId());
			eErrorCode joined;
			for (int i = 0; (joined = again.call(eCommand.JOIN_GAME, JoinGameReq.newBuilder().setPlayerId(playerId).build(),
					CommonAns.parser()).getErrCode()) == eErrorCode.SERVER_BUSY && i < 50; i++) {
				Thread.sleep(100); // loaded on demand
			}
			assertEquals(eErrorCode.OK, joined);
			Creature p = SignInActivityJobsTest.me(again);
			assertEquals(playerId, p.getId());
			assertEquals(7, p.getLevel());
			assertEquals(2, p.getVipLevel());
			assertEquals(gold, VipRechargeJobsTest.res(p, eResType.RT_VIRTUAL_COIN));
		} finally {
			GameClient.stopServer(server);
		}
	}

	/** scheduleTasks: daily(…, interval) fires at the next time point of the series and then every interval. */
	@Test
	public void dailyTimerRepeats() throws Exception {
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		try {
			AtomicInteger runs = new AtomicInteger();
			new MyScheduler(service).daily(runs::incrementAndGet, 0, 0, 0, 200);
			Thread.sleep(1100);
			assertTrue("runs " + runs.get(), runs.get() >= 4 && runs.get() <= 6);
		} finally {
			service.shutdownNow();
		}
	}
}
