package com.belrilix.game.server;

import static org.junit.Assert.assertEquals;

import com.belrilix.common.net.SecretHelper;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.MyCodec;
import com.belrilix.common.protocol.ProtoAdmin;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.SingleInt;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.Creature;
import com.belrilix.common.protocol.ProtoPlayer.NetItem;
import com.belrilix.common.protocol.ProtoPlayer.ResAmount;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.game.config.GameServerConfig;
import com.belrilix.login.persist.LoginRedis;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;

import redis.clients.jedis.Jedis;

/**
 * Test helper: starts the game server as its own process (as the README does) and talks to it
 * as a client would, with the session key and secret the login server would put into Redis.
 */
public class GameClient implements AutoCloseable {
	private static final AtomicInteger NEXT_USER = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000) * 100);
	private static final AtomicLong NEXT_CMD = new AtomicLong(1);

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public static int port() {
		return GameServerConfig.getInst().getPort();
	}

	/** Starts GameServer's main from the repository root and waits until it listens. */
	public static Process startServer() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), GameServer.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/game-server.log")).start();
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket("127.0.0.1", port())) {
				return p;
			} catch (IOException e) {
				if (!p.isAlive()) {
					throw new IllegalStateException("game server died, see target/game-server.log");
				}
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("game server did not start");
	}

	/** Asks the server to exit with the admin's warrant and waits for the process to end. */
	public static void stopServer(Process p) throws Exception {
		try (GameClient admin = new GameClient()) {
			admin.send(eCommand.SYS_EXIT, sysExit(GameServerConfig.getInst().getAdminPwd()));
		}
		p.waitFor();
	}

	public static ProtoAdmin.SysCommonReq sysExit(String cachet) {
		return ProtoAdmin.SysCommonReq.newBuilder().setProof(ProtoAdmin.Warrant.newBuilder()
				.setAdminName(GameServerConfig.getInst().getAdminName()).setCachet(cachet)).build();
	}

	private final Socket socket;
	private final InputStream in;
	private final DecoderEmbedder<Cocoon> decoder = new DecoderEmbedder<Cocoon>(new MyCodec.Decoder());
	private byte[] secret;
	private String hex;
	public final int userId;
	public long playerId;
	/** Pushes received while waiting for answers. */
	public final List<Cocoon> pushes = new ArrayList<Cocoon>();

	public GameClient() throws IOException {
		this(NEXT_USER.incrementAndGet());
	}

	/** A new connection for this user id, as when the same user logs in again. */
	public GameClient(int userId) throws IOException {
		this.userId = userId;
		socket = new Socket("127.0.0.1", port());
		socket.setSoTimeout(10000);
		in = socket.getInputStream();
	}

	/** Puts a session key and a secret into Redis as the login server would; returns the key. */
	public String putKeys() {
		String session = "s" + System.nanoTime();
		hex = String.format("%032x", System.nanoTime() * 31 + userId);
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		jedis.set(LoginRedis.toSessionHandler(userId), session);
		jedis.set(LoginRedis.toSecretHandler(userId), hex);
		jedis.disconnect();
		return session;
	}

	/** Check id with fresh keys; on success the channel's traffic is encrypted from here on. */
	public eErrorCode checkId() throws Exception {
		eErrorCode err = checkId(putKeys());
		if (err == eErrorCode.OK) {
			secret = new byte[16];
			for (int i = 0; i < 16; i++) {
				secret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		}
		return err;
	}

	public eErrorCode checkId(String session) throws Exception {
		return call(eCommand.CHECK_ID, ProtoPlayer.CheckIdReq.newBuilder().setUserId(userId).setSessionKey(session).build(),
				ProtoPlayer.CheckIdAns.parser()).getErrCode();
	}

	/** Check id, create a player with this name and first pet config 1, keep its id. */
	public ProtoPlayer.NetCreature create(String name) throws Exception {
		if (secret == null && checkId() != eErrorCode.OK) {
			throw new IllegalStateException("check id failed");
		}
		ProtoPlayer.NetCreature ans = call(eCommand.CREATE_PLAYER, ProtoPlayer.NetCreature.newBuilder()
				.setPlayer(ProtoPlayer.Creature.newBuilder().setName(name).setCfgNo(1)).build(), ProtoPlayer.NetCreature.parser());
		playerId = ans.getPlayer().getId();
		return ans;
	}

	/** A new client with a player named prefix + its user id; the creation must answer OK. */
	public static GameClient player(String prefix) throws Exception {
		GameClient c = new GameClient();
		assertEquals(eErrorCode.OK, c.create(prefix + c.userId).getErrCode());
		return c;
	}

	/** A new player who has joined the game (at the first request). */
	public static GameClient joined(String prefix) throws Exception {
		GameClient c = player(prefix);
		assertEquals(eErrorCode.OK, c.joinOnce());
		return c;
	}

	/** A new player whose welcome mail (10001, 19001-19005, 999 gold, 100 diamonds) has been read. */
	public static GameClient paidPlayer(String prefix) throws Exception {
		GameClient c = player(prefix);
		ProtoPlayer.GetMailListAns mails = c.call(eCommand.GET_MAIL_LIST, CommonAns.getDefaultInstance(), ProtoPlayer.GetMailListAns.parser());
		assertEquals(1, mails.getMailListCount());
		assertEquals(eErrorCode.OK, c.call(eCommand.MARK_AS_READ, ProtoPlayer.MarkAsReadReq.newBuilder()
				.addIds(mails.getMailList(0).getId()).build(), CommonAns.parser()).getErrCode());
		return c;
	}

	/** The same user logs in again on a new connection and joins as its existing player (loaded on demand). */
	public static GameClient relogin(int userId, long playerId) throws Exception {
		GameClient c = new GameClient(userId);
		assertEquals(eErrorCode.OK, c.checkId());
		c.playerId = playerId;
		assertEquals(eErrorCode.OK, c.join());
		return c;
	}

	/** Join game as playerId, asked once. */
	private eErrorCode joinOnce() throws Exception {
		return call(eCommand.JOIN_GAME, ProtoPlayer.JoinGameReq.newBuilder().setPlayerId(playerId).build(), CommonAns.parser()).getErrCode();
	}

	/** Join game as playerId, asking again while the server answers SERVER_BUSY (it loads the player meanwhile). */
	public eErrorCode join() throws Exception {
		eErrorCode err;
		for (int i = 0; (err = joinOnce()) == eErrorCode.SERVER_BUSY && i < 50; i++) {
			Thread.sleep(100);
		}
		return err;
	}

	/** A TEST_* command with its number. */
	public eErrorCode test(eCommand cmd, int num) throws Exception {
		return call(cmd, SingleInt.newBuilder().setNum(num).build(), CommonAns.parser()).getErrCode();
	}

	/** The player by GET_PLAYER (knapsack and resources included); the answer must be OK. */
	public Creature me() throws Exception {
		ProtoPlayer.NetCreature ans = call(eCommand.GET_PLAYER, CommonAns.getDefaultInstance(), ProtoPlayer.NetCreature.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		return ans.getPlayer();
	}

	/** Level, vigor, xp and resources by GET_RES; the answer must be OK. */
	public Creature res() throws Exception {
		ProtoPlayer.NetCreature ans = call(eCommand.GET_RES, CommonAns.getDefaultInstance(), ProtoPlayer.NetCreature.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		return ans.getPlayer();
	}

	/** The amount of a resource type (gold RT_VIRTUAL_COIN, diamonds RT_REAL_COIN) by GET_RES. */
	public int amount(eResType type) throws Exception {
		return amount(res(), type);
	}

	/** The amount of a resource type in a player's resources; fails when the type is not listed. */
	public static int amount(Creature p, eResType type) {
		for (ResAmount r : p.getResList()) {
			if (r.getEtype() == type) {
				return r.getAmount();
			}
		}
		throw new AssertionError("no " + type);
	}

	/** The knapsack by GET_KNAPSACK; the answer must be OK. */
	public List<NetItem> knapsack() throws Exception {
		ProtoPlayer.UseItemAns ans = call(eCommand.GET_KNAPSACK, CommonAns.getDefaultInstance(), ProtoPlayer.UseItemAns.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		return ans.getItemsList();
	}

	/** The first knapsack item of this config, or null. */
	public NetItem item(int cfgNo) throws Exception {
		for (NetItem i : knapsack()) {
			if (i.getCfgNo() == cfgNo) {
				return i;
			}
		}
		return null;
	}

	/** How many items of this config the knapsack holds. */
	public int items(int cfgNo) throws Exception {
		int n = 0;
		for (NetItem i : knapsack()) {
			n += i.getCfgNo() == cfgNo ? i.getAmount() : 0;
		}
		return n;
	}

	/** Buys Iron Ore (19001) until the knapsack is full; selling 99 of it frees one place again. */
	public void fillKnapsack() throws Exception {
		test(eCommand.TEST_ADD_GOLD, 100000);
		int space = call(eCommand.GET_KNAPSACK_SPACE, CommonAns.getDefaultInstance(), ProtoPlayer.ExploreInfoAns.parser()).getRemainNum();
		assertEquals(eErrorCode.OK, call(eCommand.BUY, ProtoPlayer.BuyReq.newBuilder().setCfgNo(19001).setQuantity(99 * space).build(),
				ProtoPlayer.BuyAns.parser()).getErrCode());
	}

	public void freeKnapsackPlace() throws Exception {
		call(eCommand.SELL, ProtoPlayer.SellReq.newBuilder().addGoods(NetItem.newBuilder().setCfgNo(19001).setAmount(99)).build(),
				ProtoPlayer.SellAns.parser());
	}

	public long send(eCommand command, MessageLite req) throws Exception {
		long cmdId = NEXT_CMD.incrementAndGet();
		Cocoon c = new Cocoon(command.getNumber(), cmdId, (byte) 0, req.toByteArray());
		if (secret != null) {
			c.dat = SecretHelper.cipherOp(Cipher.ENCRYPT_MODE, c.dat, secret);
			c.setFlag((byte) 1);
		}
		MyCodec.encode(c, socket.getOutputStream());
		return cmdId;
	}

	/** The next message from the server, decrypted; null when none comes within the timeout. */
	public Cocoon receive(int timeoutMillis) throws Exception {
		socket.setSoTimeout(timeoutMillis);
		byte[] buf = new byte[65536];
		Cocoon c;
		while ((c = decoder.poll()) == null) {
			int n;
			try {
				n = in.read(buf);
			} catch (SocketTimeoutException e) {
				return null;
			}
			if (n < 0) {
				return null;
			}
			decoder.offer(ChannelBuffers.wrappedBuffer(buf, 0, n));
		}
		if (c.hasFlag((byte) 1)) {
			c.dat = SecretHelper.cipherOp(Cipher.DECRYPT_MODE, c.dat, secret);
			c.clearFlag((byte) 1);
		}
		return c;
	}

	/** Sends a request and returns its answer; pushes that come first are kept in pushes. */
	public <T> T call(eCommand command, MessageLite req, Parser<T> parser) throws Exception {
		long cmdId = send(command, req);
		while (true) {
			Cocoon c = receive(10000);
			if (c == null) {
				throw new IllegalStateException("no answer to " + command);
			}
			if (c.cmdType == command.getNumber() && c.cmdId == cmdId) {
				return parser.parseFrom(c.dat);
			}
			pushes.add(c);
		}
	}

	/** The first push of this command, waiting for it if it has not come yet. */
	public Cocoon push(int cmdType) throws Exception {
		for (int i = 0; ; i++) {
			for (Cocoon c : pushes) {
				if (c.cmdType == cmdType) {
					pushes.remove(c);
					return c;
				}
			}
			Cocoon c = receive(i == 0 ? 3000 : 1000);
			if (c == null) {
				return null;
			}
			pushes.add(c);
		}
	}

	/** True when the server closes this connection within the time, with nothing more sent. */
	public boolean closedByServer(int timeoutMillis) throws IOException {
		socket.setSoTimeout(timeoutMillis);
		try {
			return in.read() < 0;
		} catch (SocketTimeoutException e) {
			return false;
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
