/*
 * Holds a "dh" modulus and base as a lazily created singleton. reload reads a properties file and
 * parses both values. It returns false and logs the error on any exception. The getters return
 * null until the first successful reload.
 */
package com.belrilix.login.config;

import com.belrilix.common.contract.IReloadable;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class CryptoConfig implements IReloadable {
	private final static Logger logger = Logger.getLogger(CryptoConfig.class);
	
	private final static String FILE_NAME = "config/crypto.properties";
	
	private BigInteger dhModulus;
	private BigInteger dhBase;
	
	/**
	 * The holder class is initialized on the first getInst call, so the instance is built once and
	 * lazily, with thread safety from class initialization.
	 */
	private static class LazyHolder {
		public static final CryptoConfig INSTANCE = new CryptoConfig();
	}
	
	public static CryptoConfig getInst() {
		return LazyHolder.INSTANCE;
	}
	
	private CryptoConfig() {
	}
	
	@Override
	public boolean reload() {
		try {
			parse(read());
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return false;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public String getName() {
		return "portal-crypto";
	}
	
	private Properties read() throws IOException {
		Properties properties = new Properties();
		
		FileInputStream input = null;
		try {
			// The relative path is resolved against the process working directory.
			input = new FileInputStream(FILE_NAME);
			properties.load(input);
		} finally {
			if (input != null) {
				input.close();
			}
		}
		
		return properties;
	}
	
	private void parse(Properties properties) {
		String modulus = properties.getProperty("dh.modulus");
		// The modulus is assigned before the base is parsed. If the base then fails, the new
		// modulus is kept alongside the old base.
		this.dhModulus = new BigInteger(modulus);
		
		String base = properties.getProperty("dh.base");
		this.dhBase = new BigInteger(base);
	}

	public BigInteger getDhModulus() {
		return dhModulus;
	}

	public BigInteger getDhBase() {
		return dhBase;
	}

	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		
		CryptoConfig config = CryptoConfig.getInst();
		if (!config.reload()) {
			System.out.println("cannot reload[" + config.getName() + "].");
			return;
		}
		
		System.out.println(config.getDhModulus());
		System.out.println(config.getDhBase());
	}
}
