/*
 * Drives one real server process end to end with several GameClient connections: a create, join
 * and read round trip, two refused requests, an answer the server cannot encrypt, and an exit
 * request with the wrong argument. The test owns the process and stops it in the finally block
 * whatever the assertions do, so its exit code can still be checked afterwards.
 */
package com.belrilix.game.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.login.persist.LoginRedis;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The start, check id, create, join, get player and the admin exit, through the real server. */
public class GameServerTest {

	@Test
	public void clientCreatesJoinsAndReadsItsPlayerThenAdminStopsServer() throws Exception {
		Process server = GameClient.startServer();
		try {
			try (GameClient client = new GameClient()) {
				assertEquals(eErrorCode.OK, client.checkId());
				// Embedding the user id keeps the name distinct per client; GET_PLAYER later must
				// return this exact name.
				ProtoPlayer.NetCreature created = client.create("hero" + client.userId);
				assertEquals(eErrorCode.OK, created.getErrCode());
				assertTrue(created.getPlayer().getId() > 0);
				assertEquals(1, created.getPlayer().getPetsCount());

				// JOIN_GAME takes the player id the client kept from the create answer.
				ProtoBasis.CommonAns joined = client.call(eCommand.JOIN_GAME,
						ProtoPlayer.JoinGameReq.newBuilder().setPlayerId(client.playerId).build(), ProtoBasis.CommonAns.parser());
				assertEquals(eErrorCode.OK, joined.getErrCode());

				ProtoPlayer.NetCreature me = client.call(eCommand.GET_PLAYER, ProtoBasis.CommonAns.getDefaultInstance(),
						ProtoPlayer.NetCreature.parser());
				assertEquals(eErrorCode.OK, me.getErrCode());
				assertEquals("hero" + client.userId, me.getPlayer().getName());
				assertEquals(client.playerId, me.getPlayer().getId());
			}

			try (GameClient wrongKey = new GameClient(); GameClient badName = new GameClient()) {
				// putKeys stores a session for this client, but the check then sends a different
				// key, which the server must refuse.
				wrongKey.putKeys();
				assertEquals(eErrorCode.SESSION_KEY_ERR, wrongKey.checkId("guess"));
				// badName passes the check first, so the refused create comes from the name rule
				// and not from the session.
				badName.checkId();
				assertEquals(eErrorCode.INVALID_NAME, badName.create("bad name!").getErrCode());
			}

			try (GameClient shortSecret = new GameClient()) { // an answer that cannot be encrypted is not sent in the clear
				String session = shortSecret.putKeys();
				// Overwrites this user's stored secret in the local Redis with a short value
				// before the check, so the server cannot encrypt its later answers with it.
				Jedis jedis = new Jedis("127.0.0.1", 6379);
				jedis.set(LoginRedis.toSecretHandler(shortSecret.userId), "0011223344");
				jedis.disconnect();
				assertEquals(eErrorCode.OK, shortSecret.checkId(session));
				shortSecret.send(eCommand.CREATE_PLAYER, ProtoPlayer.NetCreature.newBuilder()
						.setPlayer(ProtoPlayer.Creature.newBuilder().setName("short" + shortSecret.userId).setCfgNo(1)).build());
				// receive returns null when nothing arrives within its wait of 2000.
				assertNull(shortSecret.receive(2000));
			}

			try (GameClient admin = new GameClient()) {
				// The exit command carries a wrong argument, so the server must keep running:
				// waitFor returning false means it had not exited after two seconds.
				admin.send(eCommand.SYS_EXIT, GameClient.sysExit("wrong"));
			}
			assertFalse(server.waitFor(2, TimeUnit.SECONDS));
		} finally {
			GameClient.stopServer(server);
		}
		// Expects exit code 0 from the process that stopServer ended; exitValue throws if the
		// process is still alive.
		assertEquals(0, server.exitValue());
	}
}
