/*
 * Tests that PlatformI4 accepts a token the local I4Stub HTTP service knows and rejects one it
 * doesn't. Also tests that GameServerInfo.reload reads the ServerConfig table into a list with the
 * higher serverId first. Class setup launches I4Stub as a separate java process on port 18080,
 * accepting only "good-token", and teardown kills it.
 */
package com.belrilix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.domain.basic.ServerConfigInfo;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.login.config.GameServerInfo;
import com.belrilix.login.server.AuthParam;
import com.belrilix.login.server.PlatformI4;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Token authentication (PlatformI4 against the stand-in of stubs/) and the server list. */
public class LoginSideTest {
	private static Process stub;

	@BeforeClass
	public static void startStub() throws Exception {
		// The port is the one config/login.properties names.
		stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/I4Stub.java", "18080", "good-token").inheritIO().start();
		// Polls up to 200 times at 100 ms intervals, about 20 seconds, returning on the first
		// successful connect; if none succeeds, setup still returns and the tests fail later.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", 18080)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	private static AuthParam token(String t) {
		AuthParam p = new AuthParam();
		p.setSessionId(t);
		return p;
	}

	@Test
	public void platformsAuthenticateTokens() {
		assertTrue(new PlatformI4().authenticate(token("good-token")));
		assertFalse(new PlatformI4().authenticate(token("forged")));
	}

	@Test
	public void reloadListsServersNewestFirst() throws Exception {
		Connection conn = DbConnPoolManager.getInst().getLoginDbConn();
		try (Statement st = conn.createStatement()) {
			// Clearing the table first makes the expected count exactly two, whatever rows earlier
			// runs left.
			st.executeUpdate("DELETE FROM ServerConfig");
			st.executeUpdate("INSERT INTO ServerConfig(serverId, name, ip, port, status) VALUES(1, 'one', '127.0.0.1', 7700, 1), (2, 'two', '127.0.0.1', 7701, 0)");
		} finally {
			DbConnPoolManager.close(conn);
		}
		assertTrue(GameServerInfo.getInst().reload());
		List<ServerConfigInfo> servers = GameServerInfo.getInst().getServersInfo();
		assertEquals(2, servers.size());
		// Server 2 was inserted second yet comes first, and its status 0 still gets it listed.
		assertEquals(2, servers.get(0).getServerId());
		assertEquals("one", servers.get(1).getName());
		assertEquals(7700, servers.get(1).getPort());
		assertEquals(0, servers.get(0).getStatus());
	}
}
