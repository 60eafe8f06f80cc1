/*
 * Supplies the Redis address, password, port and retry count by delegating each getter to the
 * LoginServerConfig singleton. Values are looked up on every call rather than copied.
 */
package com.belrilix.login.config;

import com.belrilix.common.persist.RedisConfig;

public class LoginRedisConfig extends RedisConfig {

	@Override
	public String getRedisIp() {
		return LoginServerConfig.getInst().getRedisIp();
	}

	@Override
	public String getRedisPwd() {
		return LoginServerConfig.getInst().getRedisPwd();
	}

	@Override
	public int getRedisPort() {
		return LoginServerConfig.getInst().getRedisPort();
	}

	@Override
	public int getRedisRetryNum() {
		return LoginServerConfig.getInst().getRedisRetryNum();
	}
}
