package com.belrilix.game.server;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the server test classes: a game server process runs for the whole class (started and stopped by GameClient). */
public abstract class ServerTestBase {
	/** The running server, or null while it is stopped. */
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameClient.startServer();
	}

	/** Stops the running server, if any; a test that stops it must start it again with startServer. */
	@AfterClass
	public static void stopServer() throws Exception {
		Process p = server;
		server = null;
		if (p != null) {
			GameClient.stopServer(p);
		}
	}

	/** Stops the server and starts a new one, which loads the state from the database. */
	protected static void restartServer() throws Exception {
		stopServer();
		startServer();
	}
}
