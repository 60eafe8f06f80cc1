/*
 * Reads and writes the per-user session, secret and last-server entries in Redis, using key names
 * built by LoginRedis so both sides use the same keys. A single instance is created lazily with
 * the game Redis configuration.
 */
package com.belrilix.game.persist;

import com.belrilix.common.persist.RedisTeamster;
import com.belrilix.game.config.GameRedisConfig;
import com.belrilix.login.persist.LoginRedis;

public class GameRedis extends RedisTeamster {
	private GameRedis(){
		super(new GameRedisConfig());
	}
	
	private static class LazyHolder {
		public static final GameRedis INSTANCE = new GameRedis();
	}
	
	public static GameRedis getInst() {return LazyHolder.INSTANCE;}
	
	public String getSessionKey(int userId) {
		String key = LoginRedis.toSessionHandler(userId);
		// Returns null when no session is stored for the user.
		return getJedis().get(key);
	}
	
	public void invalidateSessionKey(int userId) {
		String key = LoginRedis.toSessionHandler(userId);
		getJedis().del(key);
	}
	
	public String getSecretKey(int userId) {
		String key = LoginRedis.toSecretHandler(userId);
		return getJedis().get(key);
	}
	
	public void trackLastGameServer(int userId, int serverId) {
		String key = LoginRedis.toLastServerHandler(userId);
		// The server id is stored as its decimal string.
		getJedis().set(key, "" + serverId);
	}
	
}
