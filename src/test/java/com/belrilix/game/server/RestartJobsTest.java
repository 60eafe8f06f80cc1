package com.belrilix.game.server;

import static org.junit.Assert.*;

import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.Creature;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.common.util.MyScheduler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** DbSynchro write-back and World.load: a player's changes survive a restart; the timers' schedule. */
public class RestartJobsTest extends ServerJobs {

	@Test
	public void changesSurviveRestart() throws Exception {
		int userId;
		long playerId;
		int gold;
		try (GameClient c = GameClient.joined("sa")) {
			userId = c.userId;
			playerId = c.playerId;
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_LEVEL, 7));
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_ADD_GOLD, 321));
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_VIP, 2));
			gold = GameClient.amount(c.me(), eResType.RT_VIRTUAL_COIN);
		}
		stopServer();

		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/belrilix_game", "root", "");
				PreparedStatement st = db.prepareStatement("SELECT p.level, p.vipLevel, r.res1 FROM Player p JOIN PlayerRes r ON r.playerId = p.id WHERE p.id=?")) {
			st.setLong(1, playerId);
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
			assertEquals(gold, rs.getInt(3));
		}

		startServer();
		try (GameClient again = new GameClient(userId)) { // the same user logs in again
			assertEquals(eErrorCode.OK, again.checkId());
			again.playerId = playerId;
			assertEquals(eErrorCode.OK, again.join()); // loaded on demand
			Creature p = again.me();
			assertEquals(playerId, p.getId());
			assertEquals(7, p.getLevel());
			assertEquals(2, p.getVipLevel());
			assertEquals(gold, GameClient.amount(p, eResType.RT_VIRTUAL_COIN));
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
