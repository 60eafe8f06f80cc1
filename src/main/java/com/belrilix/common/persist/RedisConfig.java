/*
 * Fixed Redis connection and pool settings: a local server on port 6379 with no password, a
 * 5-minute socket timeout and a 60-second pool wait in milliseconds, and a 10-day expiry in
 * seconds (864000).
 */
package com.belrilix.common.persist;

public class RedisConfig {

	public int getMaxActive() {
		return 10 * 86400000;
	}
	
	public int getMaxIdle() {
		return 10 * 86400000;
	}
	
	public long getMaxWait() {
		return 60 * 1000L;
	}
	
	public int getTimeout() {
		return 5 * 60 * 1000;
	}
	
	public int getExpireTime() {
		return 10 * 86400;
	}
	
	public String getRedisIp() {
		return "127.0.0.1";
	}
	
	public String getRedisPwd() {
		return "";
	}
	
	public int getRedisPort() {
		return 6379;
	}
	
	public int getRedisRetryNum() {
		return 3;
	}

}
