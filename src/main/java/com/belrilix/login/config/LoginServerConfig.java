/*
 * Holds the login side's Redis connection settings and the i4 token URL as one lazily built
 * instance, filled from a properties file on first access to getInst; reload can be called again
 * later to reread the file into the same fields.
 */
package com.belrilix.login.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The login side's settings, read from config/login.properties when first used.
 */
public class LoginServerConfig {
	private final static Logger logger = Logger.getLogger(LoginServerConfig.class);

	private final static String FILE_NAME = "config/login.properties";

	private String redisIp;
	private int redisPort;
	private String redisPwd;
	private int redisRetryNum;
	private String i4Url;

	/**
	 * The holder is initialized only when getInst first reads INSTANCE, so construction and the
	 * first reload run once, under the JVM's class-initialization locking; if that reload fails,
	 * the getters return null or 0.
	 */
	private static class LazyHolder {
		public static final LoginServerConfig INSTANCE = new LoginServerConfig();
		static {
			INSTANCE.reload();
		}
	}

	public static LoginServerConfig getInst() {
		return LazyHolder.INSTANCE;
	}

	private LoginServerConfig() {
	}

	/**
	 * Returns false on a read error, or on a RuntimeException such as a missing redis.port or
	 * redis.retry (getProperty gives null, so trim throws) or a non-numeric value; only
	 * redis.password has a default.
	 */
	public boolean reload() {
		Properties p = new Properties();
		FileInputStream input = null;
		try {
			try {
				input = new FileInputStream(FILE_NAME);
				p.load(input);
				redisIp = p.getProperty("redis.ip");
				redisPort = Integer.parseInt(p.getProperty("redis.port").trim());
				redisPwd = p.getProperty("redis.password", "");
				redisRetryNum = Integer.parseInt(p.getProperty("redis.retry").trim());
				i4Url = p.getProperty("i4.url");
			} finally {
				if (input != null) {
					input.close();
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return false;
		} catch (RuntimeException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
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

	/** Where PlatformI4 posts a token. */
	public String getI4Url() {
		return i4Url;
	}
}
