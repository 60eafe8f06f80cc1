package com.belrilix.login.server;

/**
 * Authenticates a user's token with the platform that issued it.
 */
public interface LoginAuth {
	boolean authenticate(AuthParam param);
}
