/*
 * Supplies the Redis address, password, port and retry count by reading each value from the
 * GameServerConfig singleton on every call.
 */
package com.belrilix.game.config;

import com.belrilix.common.persist.RedisConfig;

public class GameRedisConfig extends RedisConfig {

	@Override
	public String getRedisIp() {
		return GameServerConfig.getInst().getRedisIp();
	}

	@Override
	public String getRedisPwd() {
		return GameServerConfig.getInst().getRedisPwd();
	}

	@Override
	public int getRedisPort() {
		return GameServerConfig.getInst().getRedisPort();
	}

	@Override
	public int getRedisRetryNum() {
		return GameServerConfig.getInst().getRedisRetryNum();
	}

}
