/*
 * Encrypts outgoing Cocoon messages and decrypts incoming ones with AES in ECB mode through the BC
 * provider, using the key held in a ChannelAttachment. Flag bit 1 on the message marks dat as
 * encrypted: fly sets it after encrypting, and emerge clears it after decrypting.
 */
package com.belrilix.common.net;

import com.belrilix.common.protocol.Cocoon;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class SecretHelper {
	private static final Logger logger = Logger.getLogger(SecretHelper.class);
	private static final String CIPHER_TRANSFORM = "AES/ECB/PKCS7Padding";
	private static final String CIPHER_ALGO = "AES";
	private static final String SECURITY_PROVIDER = "BC";

	/**
	 * Builds a new Cipher on each call. The BC provider must be registered or getInstance throws,
	 * and sk must be a valid AES key length.
	 */
	public static byte[] cipherOp(int mode, byte[] dat, byte[] sk) throws Exception {

		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM, SECURITY_PROVIDER);
		SecretKeySpec skp = new SecretKeySpec(sk, CIPHER_ALGO);
		cipher.init(mode, skp);

		return cipher.doFinal(dat);
	}

	public static void fly(Cocoon msg, Channel ch, boolean needEnc, ChannelAttachment chAtt) {
		try {
			if (needEnc) {
				if (chAtt == null) {
					return;
				}
				msg.dat = SecretHelper.cipherOp(Cipher.ENCRYPT_MODE, msg.dat, chAtt.getSecretKey());
				msg.setFlag((byte) 1);
			}
		} catch (Exception e) {
			logger.error("encrypt failed", e);
			return;
		}
		ch.write(msg);
	}

	public static boolean emerge(Cocoon msg, Channel ch, ChannelAttachment chAtt) {
		// Returns false only when decryption fails. Unflagged messages, and messages with no
		// attachment, pass through unchanged and return true.
		if (msg.hasFlag((byte) 1) && chAtt != null) {
			try {
				msg.dat = SecretHelper.cipherOp(Cipher.DECRYPT_MODE, msg.dat, chAtt.getSecretKey());
				msg.clearFlag((byte) 1);
				return true;
			} catch (Exception e) {
				logger.error("decrypt failed", e);
				return false;
			}
		}
		return true;
	}

}
