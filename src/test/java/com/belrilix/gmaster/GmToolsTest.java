/*
 * Tests two admin tools: the kick command against the live game server, and the password reset
 * sent to a local socket the test opens. listen runs on the single-thread pool. It accepts one
 * connection, reads until the peer closes and decodes the bytes with MyCodec's decoder, so the
 * test can check the command type and payload. tearDown shuts the pool down after each test.
 */
package com.belrilix.gmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.MyCodec;
import com.belrilix.common.protocol.ProtoAdmin;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.game.config.GameServerConfig;
import com.belrilix.game.server.GameClient;
import com.belrilix.game.server.ServerTestBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.After;
import org.junit.Test;

public class GmToolsTest extends ServerTestBase {
	/**
	 * One thread is enough because each test listens for at most one connection.
	 */
	private final ExecutorService pool = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() {
		pool.shutdownNow();
	}

	/** Listens on a free loopback port and hands back the one Cocoon received. */
	private Future<Cocoon> listen(final ServerSocket server) {
		return pool.submit(new Callable<Cocoon>() {
			@Override
			public Cocoon call() throws Exception {
				// Reading stops only at end of stream, so the reset tool must close its socket
				// before decoding starts.
				try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
					ByteArrayOutputStream all = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						all.write(buf, 0, n);
					}
					// DecoderEmbedder runs the decoder without a channel; poll returns the first
					// decoded Cocoon, or null if no complete one was read.
					DecoderEmbedder<Cocoon> decoder = new DecoderEmbedder<Cocoon>(new MyCodec.Decoder());
					decoder.offer(ChannelBuffers.wrappedBuffer(all.toByteArray()));
					return decoder.poll();
				}
			}
		});
	}

	/** A kick with the admin's warrant closes the player's connection and bars the join; a wrong warrant changes nothing. */
	@Test
	public void kickPlayerThrowsPlayerOut() throws Exception {
		GameServerConfig cfg = GameServerConfig.getInst();
		int userId;
		long playerId;
		// Joins once only to learn the user and player ids, and the connection closes before any
		// kick.
		try (GameClient c = GameClient.joined("kick")) {
			userId = c.userId;
			playerId = c.playerId;
		}
		// A kick with a wrong warrant must leave the player able to log in again, which the
		// relogin below shows.
		KickPlayer.kickPlayer(cfg.getAdminName(), "wrong", "spam", playerId, 3600000L, "127.0.0.1", GameClient.port());
		try (GameClient c = GameClient.relogin(userId, playerId)) {
			// With the right warrant the server must close the live connection within 5000 ms.
			KickPlayer.kickPlayer(cfg.getAdminName(), cfg.getAdminPwd(), "spam", playerId, 3600000L, "127.0.0.1", GameClient.port());
			assertTrue(c.closedByServer(5000));
		}
		// A new connection still passes the id check, but joining that player is then refused with
		// FUCK_OFF.
		try (GameClient c = new GameClient(userId)) {
			assertEquals(eErrorCode.OK, c.checkId());
			c.playerId = playerId;
			assertEquals(eErrorCode.FUCK_OFF, c.join());
		}
	}

	@Test
	public void resetPasswordSendsResetRequest() throws Exception {
		// Port 0 picks a free port on loopback, and listening starts before reset so the tool's
		// connect finds it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Future<Cocoon> got = listen(server);
			ResetPassword.reset("admin", "key", 7, 99L, "hero", "secret", "127.0.0.1", server.getLocalPort());

			// Waits at most 10 seconds; the decoded message must carry command 2018 and every
			// field given to reset.
			Cocoon c = got.get(10, TimeUnit.SECONDS);
			assertEquals(2018, c.cmdType);
			ProtoAdmin.SysPwdReset req = ProtoAdmin.SysPwdReset.parseFrom(c.dat);
			assertEquals("admin", req.getProof().getAdminName());
			assertEquals(7, req.getUserId());
			assertEquals(99L, req.getPlayerId());
			assertEquals("hero", req.getPlayerName());
			assertEquals("secret", req.getNewPwd());
		}
	}
}
