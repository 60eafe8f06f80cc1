package com.belrilix.common.protocol;

/**
 * One message on the wire: a command, the request id it answers, flags and a protobuf body.
 * Flag bit 1 means dat is encrypted (see SecretHelper).
 */
public class Cocoon {
	public int cmdType;
	public long cmdId;
	private byte flag;
	public byte[] dat;

	public Cocoon(int cmdType, long cmdId, byte flag, byte[] dat) {
		this.cmdType = cmdType;
		this.cmdId = cmdId;
		this.flag = flag;
		this.dat = dat;
	}

	public byte getFlag() {
		return flag;
	}

	public void setFlag(byte bits) {
		flag |= bits;
	}

	public boolean hasFlag(byte bits) {
		return (flag & bits) == bits;
	}

	public void clearFlag(byte bits) {
		flag &= ~bits;
	}
}
