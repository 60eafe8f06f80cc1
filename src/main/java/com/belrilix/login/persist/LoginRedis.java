package com.belrilix.login.persist;

import com.belrilix.common.persist.RedisTeamster;
import com.belrilix.login.config.LoginRedisConfig;

/**
 * The login side's Redis, and the names of the keys it writes for the game servers.
 */
public class LoginRedis extends RedisTeamster {
	private LoginRedis() {
		super(new LoginRedisConfig());
	}

	private static class LazyHolder {
		public static final LoginRedis INSTANCE = new LoginRedis();
	}

	public static LoginRedis getInst() {
		return LazyHolder.INSTANCE;
	}

	/** The session key given to a user at login. */
	public static String toSessionHandler(int userId) {
		return "session:" + userId;
	}

	/** The user's AES secret key, as a hex string. */
	public static String toSecretHandler(int userId) {
		return "secret:" + userId;
	}

	/** The id of the game server the user joined last. */
	public static String toLastServerHandler(int userId) {
		return "lastserver:" + userId;
	}
}
