/*
 * Accepts every login by returning true without reading the parameters.
 */
package com.belrilix.login.server;

public class PlatformOwn implements LoginAuth {

	@Override
	public boolean authenticate(AuthParam param) {
		return true;
	}
	
}
