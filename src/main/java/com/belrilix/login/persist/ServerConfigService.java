/*
 * Reads the game server list from the login database's ServerConfig table into ServerConfigInfo
 * objects, one per row in serverId order, borrowing a pooled connection for the single query.
 */
package com.belrilix.login.persist;

import com.belrilix.common.domain.basic.ServerConfigInfo;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.common.persist.DbHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ServerConfigService {
	private static final Logger logger = Logger.getLogger(ServerConfigService.class);

	/**
	 * The game servers of the login DB, by server id; empty when the DB cannot be read.
	 */
	public static List<ServerConfigInfo> queryServerList() {
		List<ServerConfigInfo> servers = new ArrayList<ServerConfigInfo>();
		Connection conn = DbConnPoolManager.getInst().getLoginDbConn();
		// Getting no connection from the pool yields an empty list rather than an error.
		if (conn == null) {
			return servers;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement("SELECT serverId, name, ip, port, status FROM ServerConfig ORDER BY serverId");
			rs = stmt.executeQuery();
			while (rs.next()) {
				ServerConfigInfo info = new ServerConfigInfo();
				info.setServerId(rs.getInt("serverId"));
				info.setName(rs.getString("name"));
				info.setIp(rs.getString("ip"));
				info.setPort(rs.getInt("port"));
				info.setStatus(rs.getInt("status"));
				servers.add(info);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			DbHelper.close(rs);
			DbHelper.close(stmt);
			DbConnPoolManager.close(conn);
		}
		return servers;
	}
}
