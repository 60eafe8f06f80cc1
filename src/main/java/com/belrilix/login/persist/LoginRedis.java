package com.belrilix.login.persist;

/**
 * The names of the keys the login side writes in Redis for the game servers.
 */
public class LoginRedis {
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
