/*
 * Wraps a Jedis connection pool built from a RedisConfig for subclasses, which borrow connections
 * through getJedis. init must run before getJedis or destroy, since both use the pool it creates;
 * init returns false when there is no config.
 */
package com.belrilix.common.persist;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisTeamster {
	/** 日志对象 */
	private static final Logger logger = Logger.getLogger(RedisTeamster.class);
	/** jedis连接池 */
	private JedisPool pool;
	/** 配置对象 */
	protected RedisConfig config;

	protected RedisTeamster(RedisConfig conf) {
		config = conf;
	}

	public boolean init() {
		if (config == null) {
			return false;
		}
		initPool();
		return pool != null;
	}

	/**
	 * Jedis线程池配置
	 */
	private void initPool() {
		// 设置相关配置
		JedisPoolConfig cfg = new JedisPoolConfig();
		cfg.setMaxActive(config.getMaxActive());
		cfg.setMaxIdle(config.getMaxIdle());
		cfg.setMaxWait(config.getMaxWait());
		// Each connection is validated both when it is borrowed and when it is returned.
		cfg.setTestOnBorrow(true);
		cfg.setTestOnReturn(true);
		// 创建JedisPool对象
		pool = new JedisPool(cfg, config.getRedisIp(), config.getRedisPort(), config.getTimeout(),
				config.getRedisPwd().isEmpty() ? null : config.getRedisPwd());
	}

	/**
	 * 获取Jedis对象
	 * 
	 * @return Jedis对象
	 */
	protected Jedis getJedis() {
		Jedis jedis = null;
		int num = 0;
		// Tries up to getRedisRetryNum times (3 with RedisConfig), with no pause between tries,
		// and returns null if every attempt fails.
		do {
			try {
				jedis = pool.getResource();
			} catch (Exception e) {
				logger.error("get redis failed!", e);
				pool.returnBrokenResource(jedis);
			}
			num++;
		} while (null == jedis && num < config.getRedisRetryNum());
		return jedis;
	}

	public void destroy() {
		pool.destroy();
	}
}
