/*
 * Holds the game server's settings in a lazily built singleton. On the first getInst call the
 * holder class is initialized: it builds the instance and runs reload once. reload reads the
 * properties file, and parse copies each key into a field in order. If a step throws, reload logs
 * the error and returns false, and the instance is still handed out; fields set before the failing
 * key keep their parsed values, and later ones stay 0 or null.
 */
package com.belrilix.game.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The game server's settings, read from config/game.properties when first used.
 */
public class GameServerConfig {
	private final static Logger logger = Logger.getLogger(GameServerConfig.class);

	private final static String FILE_NAME = "config/game.properties";

	private int theServerId;
	private int port;
	private String gameDbUrl;
	private String gameDbUser;
	private String gameDbPwd;
	private String loginDbUrl;
	private String loginDbUser;
	private String loginDbPwd;
	private String redisIp;
	private int redisPort;
	private String redisPwd;
	private int redisRetryNum;
	private String adminName;
	private String adminPwd;
	private InetAddress adminIp;
	private InetAddress rechargeIp;
	private int activePeriod;
	private int preloadNumOfPlayers;

	/**
	 * The JVM initializes this class once, on first use, and makes other threads wait until it is
	 * done, so no caller sees the instance before reload has run.
	 */
	private static class LazyHolder {
		public static final GameServerConfig INSTANCE = new GameServerConfig();
		static {
			INSTANCE.reload();
		}
	}

	public static GameServerConfig getInst() {
		return LazyHolder.INSTANCE;
	}

	private GameServerConfig() {
	}

	/**
	 * Returns false, after logging, if the file cannot be read or a key cannot be parsed.
	 */
	private boolean reload() {
		try {
			parse(read());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	private Properties read() throws IOException {
		Properties properties = new Properties();
		FileInputStream input = null;
		try {
			// A relative path, so it is resolved against the process's working directory.
			input = new FileInputStream(FILE_NAME);
			properties.load(input);
		} finally {
			// Closes the stream even when load throws; that IOException then reaches reload.
			if (input != null) {
				input.close();
			}
		}
		return properties;
	}

	private void parse(Properties p) throws IOException {
		// A missing key makes getProperty return null and trim throw NullPointerException. A value
		// that is not a number throws NumberFormatException. Either one stops parse at that key.
		theServerId = Integer.parseInt(p.getProperty("server.id").trim());
		port = Integer.parseInt(p.getProperty("server.port").trim());
		gameDbUrl = p.getProperty("game.db.url");
		gameDbUser = p.getProperty("game.db.user");
		// Each password defaults to the empty string when its key is absent. The URL and user keys
		// have no default, so a missing one stays null.
		gameDbPwd = p.getProperty("game.db.password", "");
		loginDbUrl = p.getProperty("login.db.url");
		loginDbUser = p.getProperty("login.db.user");
		loginDbPwd = p.getProperty("login.db.password", "");
		redisIp = p.getProperty("redis.ip");
		redisPort = Integer.parseInt(p.getProperty("redis.port").trim());
		redisPwd = p.getProperty("redis.password", "");
		redisRetryNum = Integer.parseInt(p.getProperty("redis.retry").trim());
		adminName = p.getProperty("admin.name");
		adminPwd = p.getProperty("admin.password");
		// getByName accepts a host name or a literal address. A name that cannot be resolved
		// throws UnknownHostException, which is an IOException, and so fits the throws clause.
		adminIp = InetAddress.getByName(p.getProperty("admin.ip"));
		rechargeIp = InetAddress.getByName(p.getProperty("recharge.ip"));
		activePeriod = Integer.parseInt(p.getProperty("player.active.days").trim());
		// Last key parsed, so it is also the first one left at 0 by an earlier failure.
		preloadNumOfPlayers = Integer.parseInt(p.getProperty("player.preload").trim());
	}

	public int getTheServerId() {
		return theServerId;
	}

	public int getPort() {
		return port;
	}

	public String getGameDbUrl() {
		return gameDbUrl;
	}

	public String getGameDbUser() {
		return gameDbUser;
	}

	public String getGameDbPwd() {
		return gameDbPwd;
	}

	public String getLoginDbUrl() {
		return loginDbUrl;
	}

	public String getLoginDbUser() {
		return loginDbUser;
	}

	public String getLoginDbPwd() {
		return loginDbPwd;
	}

	public String getRedisIp() {
		return redisIp;
	}

	public int getRedisPort() {
		return redisPort;
	}

	public String getRedisPwd() {
		return redisPwd;
	}

	public int getRedisRetryNum() {
		return redisRetryNum;
	}

	public String getAdminName() {
		return adminName;
	}

	public String getAdminPwd() {
		return adminPwd;
	}

	public InetAddress getAdminIp() {
		return adminIp;
	}

	public InetAddress getRechargeIp() {
		return rechargeIp;
	}

	/** Days since the last access within which a player counts as lively. */
	public int getActivePeriod() {
		return activePeriod;
	}

	public int getPreloadNumOfPlayers() {
		return preloadNumOfPlayers;
	}
}
