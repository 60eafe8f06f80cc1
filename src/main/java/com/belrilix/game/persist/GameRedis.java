package com.belrilix.game.persist;

import com.belrilix.common.persist.RedisTeamster;
import com.belrilix.game.config.GameRedisConfig;
import com.belrilix.login.persist.LoginRedis;

/**
 * One shared instance, created on the first getInst call.
 */
public class GameRedis extends RedisTeamster {
	private GameRedis(){
		super(new GameRedisConfig());
	}
	
	private static class LazyHolder {
		public static final GameRedis INSTANCE = new GameRedis();
	}
	
	public static GameRedis getInst() {return LazyHolder.INSTANCE;}
	
	/**
	 * Keys are built by LoginRedis, so these calls use the same entries as the login side; a
	 * missing key reads as null.
	 */
	public String getSessionKey(int player) {
		String key = LoginRedis.toSessionHandler(player);
		return getJedis().get(key);
	}
	
	public void invalidateSessionKey(int player) {
		String key = LoginRedis.toSessionHandler(player);
		getJedis().del(key);
	}
	
	public String getSecretKey(int playerId) {
		String key = LoginRedis.toSecretHandler(playerId);
		return getJedis().get(key);
	}
	
	public void trackLastGameServer(int playerId, int serverId) {
		String key = LoginRedis.toLastServerHandler(playerId);
		getJedis().set(key, "" + serverId);
	}
	
}
