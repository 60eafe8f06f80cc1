package com.belrilix.login.config;

import com.belrilix.common.contract.IReloadable;
import com.belrilix.common.domain.basic.ServerConfigInfo;
import com.belrilix.login.persist.ServerConfigService;

import java.util.Collections;
import java.util.List;

/**
 * Singleton that caches the server config list. reload replaces it with a fresh query result in
 * reversed order.
 */
public class GameServerInfo implements IReloadable {
	private List<ServerConfigInfo> serversInfo;
	
	@Override
	public boolean reload() {
		if (serversInfo != null) {
			// Clearing empties the same list object that earlier getServersInfo callers still
			// hold.
			serversInfo.clear();
		}
		
		serversInfo = ServerConfigService.queryServerList();
		// The reversal is done in place, so the queried list must be mutable.
		Collections.reverse(serversInfo);
		
		return true;
	}

	@Override
	public String getName() {
		return "game-server-monitor";
	}
	
	private static class LazyHolder {
		public static final GameServerInfo INSTANCE = new GameServerInfo();
	}
	
	public static GameServerInfo getInst() {
		return LazyHolder.INSTANCE;
	}
	
	private GameServerInfo() {
	}
	
	public List<ServerConfigInfo> getServersInfo() {
		return this.serversInfo;
	}
}
