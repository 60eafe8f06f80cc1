/*
 * Holds per-channel session state: Diffie-Hellman values, the derived AES key that SecretHelper
 * reads through getSecretKey, user and player ids, and a trust level. genKeys takes the peer's
 * public value and, in one step, derives both this side's public value and the shared key. Status
 * moves from unknown to agreed to trusted through agree and trust.
 */
package com.belrilix.common.net;

import com.belrilix.common.util.Utils;
import com.belrilix.login.config.CryptoConfig;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ChannelAttachment {
	private static final int UNKNOWN = 0;
	private static final int AGREED = 1;
	private static final int TRUSTFUL = 2;

	public static final int TYPE_CLIENT = 0;
	public static final int TYPE_SERVER = 1;
	public static final int TYPE_ADMIN = 2;

	private byte[] iv;
	private byte[] secretKey;
	private BigInteger priKey;
	private BigInteger pubKey;
	private BigInteger peerPubKey;
	private long openMoment;
	private long refreshMoment;
	private int userId;
	private long playerId;
	/**
	 * Status only moves forward through agree and trust, and isAgreed stays true once trusted
	 * because it tests with >=.
	 */
	private int status = UNKNOWN;
	/**
	 * Holds one of the TYPE_ constants; it defaults to 0, which equals TYPE_CLIENT, until setType
	 * is called.
	 */
	private int type;

	public ChannelAttachment() {
		iv = null;
		secretKey = null;
		priKey = null;
		pubKey = null;
		peerPubKey = null;
		// Unlike openMoment, refreshMoment stays 0 until refresh is first called.
		openMoment = System.currentTimeMillis();
	}

	public void genKeys(BigInteger peerPubKey) {
		BigInteger dhBase = CryptoConfig.getInst().getDhBase();
		BigInteger dhM = CryptoConfig.getInst().getDhModulus();

		// The exponent has one bit fewer than the modulus, so it is always below it; with a
		// 1024-bit modulus it is drawn uniformly from 0 to 2^1023 - 1.
		priKey = new BigInteger(dhM.bitLength() - 1, new SecureRandom());
		pubKey = dhBase.modPow(priKey, dhM);
		this.peerPubKey = peerPubKey;

		// shared DH secret, hashed with MD5 to form the AES key
		BigInteger scBI = this.peerPubKey.modPow(priKey, dhM);
		secretKey = Utils.hexStrToBytes2(Utils.md5(scBI.toString()));
	}

	public String getPubKey() {
		// pubKey is null until genKeys or setPubKey runs, so calling this first throws
		// NullPointerException.
		return pubKey.toString();
	}
	
	public void refresh() {
		refreshMoment = System.currentTimeMillis();
	}

	public long getRefreshMoment() {
		return refreshMoment;
	}

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public byte[] getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(byte[] secretKey) {
		this.secretKey = secretKey;
	}
	public BigInteger getPriKey() {
		return priKey;
	}
	public void setPriKey(BigInteger priKey) {
		this.priKey = priKey;
	}
	public BigInteger getPeerPubKey() {
		return peerPubKey;
	}
	public void setPeerPubKey(BigInteger peerPubKey) {
		this.peerPubKey = peerPubKey;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public long getPlayerId() {
		return playerId;
	}

	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}

	public void setPubKey(BigInteger pubKey) {
		this.pubKey = pubKey;
	}

	public void agree() {
		status = AGREED;
	}

	public boolean isAgreed() {
		return status >= AGREED;
	}

	public boolean isTrusted() {
		return status == TRUSTFUL;
	}
	
	public void trust() {
		status = TRUSTFUL;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
