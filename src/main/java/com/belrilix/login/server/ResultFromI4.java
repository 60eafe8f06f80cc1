package com.belrilix.login.server;

/**
 * The i4 platform's answer to a token check; status 0 is success.
 */
public class ResultFromI4 {
	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
