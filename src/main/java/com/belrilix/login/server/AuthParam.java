package com.belrilix.login.server;

/**
 * What a client logs in with: the platform's session id (token).
 */
public class AuthParam {
	private String sessionId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
