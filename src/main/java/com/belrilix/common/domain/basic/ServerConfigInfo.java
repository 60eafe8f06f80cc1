/*
 * A plain mutable holder for one server-list entry: its id, display name, address as an ip string
 * plus port, and an open or closed status, all set and read through accessors with no checks.
 */
package com.belrilix.common.domain.basic;

/**
 * A game server in the login DB's server list (table ServerConfig).
 */
public class ServerConfigInfo {
	private int serverId;
	private String name;
	private String ip;
	private int port;
	/**
	 * Stored as given, so any int set here is what getStatus returns.
	 */
	private int status;

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** 0 closed, 1 open. */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
