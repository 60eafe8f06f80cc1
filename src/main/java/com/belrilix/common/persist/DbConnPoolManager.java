package com.belrilix.common.persist;

import com.belrilix.game.config.GameServerConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Two pools of plain JDBC connections: the game DB and the login DB (settings in GameServerConfig).
 * A connection is taken with getGameDbConn/getLoginDbConn and given back with close(conn).
 */
public class DbConnPoolManager {
	private static final Logger logger = Logger.getLogger(DbConnPoolManager.class);

	private static final int MAX_IDLE = 8;

	private static class Pool {
		final String url;
		final String user;
		final String pwd;
		final LinkedBlockingQueue<Connection> idle = new LinkedBlockingQueue<Connection>(MAX_IDLE);

		Pool(String url, String user, String pwd) {
			this.url = url;
			this.user = user;
			this.pwd = pwd;
		}

		Connection take() throws SQLException {
			Connection conn = idle.poll();
			if (conn != null) {
				return conn;
			}
			conn = DriverManager.getConnection(url, user, pwd);
			owners.put(conn, this);
			return conn;
		}
	}

	/** The pool each connection came from. */
	private static final Map<Connection, Pool> owners = new ConcurrentHashMap<Connection, Pool>();

	private static class LazyHolder {
		public static final DbConnPoolManager INSTANCE = new DbConnPoolManager();
	}

	public static DbConnPoolManager getInst() {
		return LazyHolder.INSTANCE;
	}

	private final Pool gamePool;
	private final Pool loginPool;

	private DbConnPoolManager() {
		GameServerConfig cfg = GameServerConfig.getInst();
		gamePool = new Pool(cfg.getGameDbUrl(), cfg.getGameDbUser(), cfg.getGameDbPwd());
		loginPool = new Pool(cfg.getLoginDbUrl(), cfg.getLoginDbUser(), cfg.getLoginDbPwd());
	}

	public Connection getGameDbConn() {
		try {
			return gamePool.take();
		} catch (SQLException e) {
			logger.error("game db connection failed", e);
			return null;
		}
	}

	public Connection getLoginDbConn() {
		try {
			return loginPool.take();
		} catch (SQLException e) {
			logger.error("login db connection failed", e);
			return null;
		}
	}

	/**
	 * Gives a connection back to its pool (null is ignored). Setting autocommit commits what the
	 * holder left open, so the next holder starts with a fresh transaction.
	 */
	public static void close(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			Pool pool = owners.get(conn);
			if (!conn.isClosed()) {
				conn.setAutoCommit(true);
				if (pool != null && pool.idle.offer(conn)) {
					return;
				}
			}
			owners.remove(conn);
			conn.close();
		} catch (SQLException e) {
			owners.remove(conn);
			logger.error(e.getMessage(), e);
		}
	}
}
