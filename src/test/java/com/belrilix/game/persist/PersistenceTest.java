package com.belrilix.game.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.persist.DatVector;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.login.persist.LoginRedis;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The game DB writer, a player's round trip and the session keys, against the real MariaDB and Redis. */
public class PersistenceTest {

	@BeforeClass
	public static void start() {
		GameDbThread.getInst().start();
		GameRedis.getInst().init();
	}

	private static int count(String sql) throws Exception {
		Connection conn = DbConnPoolManager.getInst().getGameDbConn();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		} finally {
			DbConnPoolManager.close(conn);
		}
	}

	/** Waits until what is queued now is written: the writer keeps order, so a marker row comes last. */
	private static void drain() throws Exception {
		int marker = -(int) (System.nanoTime() & 0x3fffffff) - 1;
		DatVector vec = new DatVector();
		vec.setSql("INSERT INTO StatCommand(cmdType, counter, sumTime, sumSize) VALUES(?, 1, 0, 0)");
		vec.setObjects(new Object[] { marker });
		GameDbThread.getInst().addObject(vec);
		for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM StatCommand WHERE cmdType = " + marker) == 0; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void queuedVectorsAreWrittenInOrderWithTheirBatch() throws Exception {
		long mailId = System.nanoTime();
		DatVector vec = new DatVector();
		vec.setSql("INSERT INTO Mailbox(id, senderId, sendTime, title, content, mailType, mailBin) VALUES(?, ?, NOW(), ?, ?, ?, ?)");
		vec.setObjects(new Object[] { mailId, 0L, "t", "c", 2, new byte[0] });
		vec.setSql1("INSERT INTO MailRecipient(mailId, playerId, status, forwarderId) VALUES(?, ?, ?, ?)");
		List<Object[]> rows = new ArrayList<Object[]>();
		rows.add(new Object[] { mailId, 1L, 0, 0L });
		rows.add(new Object[] { mailId, 2L, 0, 0L });
		vec.setListObjects(rows);
		GameDbThread.getInst().addObject(vec);
		drain();

		assertEquals(1, count("SELECT COUNT(*) FROM Mailbox WHERE id = " + mailId));
		assertEquals(2, count("SELECT COUNT(*) FROM MailRecipient WHERE mailId = " + mailId));
	}

	@Test
	public void savedPlayerIsQueriedBack() throws Exception {
		long id = System.nanoTime();
		PlayerInfo player = new PlayerInfo(id);
		player.setUsersId(77);
		player.setName("saved" + id % 100000);
		player.setCfgNo(1);
		player.setLevel(3);
		player.addRes(1, 500);
		PlayerService.savePlayer(player);
		drain();

		PlayerInfo back = PlayerService.queryPlayer(id);
		assertNotNull(back);
		assertEquals(77, back.getUsersId());
		assertEquals(player.getName(), back.getName());
		assertEquals(3, back.getLevel());
		PlayerService.queryResForPlayer(back);
		assertEquals(500, back.getRes(1));
		assertNull(PlayerService.queryPlayer(id + 1));
	}

	@Test
	public void sessionKeyIsReadUnderLoginKeyName() {
		int userId = 900001;
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		jedis.set(LoginRedis.toSessionHandler(userId), "sess-1");
		jedis.set(LoginRedis.toSecretHandler(userId), "00112233445566778899aabbccddeeff");
		jedis.disconnect();
		assertEquals("sess-1", GameRedis.getInst().getSessionKey(userId));
		assertEquals("00112233445566778899aabbccddeeff", GameRedis.getInst().getSecretKey(userId));
		GameRedis.getInst().invalidateSessionKey(userId);
		assertNull(GameRedis.getInst().getSessionKey(userId));
	}
}
