package com.belrilix.gmaster;

import static org.junit.Assert.assertEquals;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.MyCodec;
import com.belrilix.common.protocol.ProtoAdmin;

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

public class GmToolsTest {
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
				try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
					ByteArrayOutputStream all = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						all.write(buf, 0, n);
					}
					DecoderEmbedder<Cocoon> decoder = new DecoderEmbedder<Cocoon>(new MyCodec.Decoder());
					decoder.offer(ChannelBuffers.wrappedBuffer(all.toByteArray()));
					return decoder.poll();
				}
			}
		});
	}

	@Test
	public void kickPlayerSendsLimitRequest() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Future<Cocoon> got = listen(server);
			long before = System.currentTimeMillis();
			KickPlayer.kickPlayer("admin", "key", "spam", 42L, 3600000L, "127.0.0.1", server.getLocalPort());

			Cocoon c = got.get(10, TimeUnit.SECONDS);
			assertEquals(2010, c.cmdType);
			ProtoAdmin.SysLimitPlayerBehavior req = ProtoAdmin.SysLimitPlayerBehavior.parseFrom(c.dat);
			assertEquals("admin", req.getProof().getAdminName());
			assertEquals("key", req.getProof().getCachet());
			assertEquals(42L, req.getPlayerId());
			assertEquals("spam", req.getMemo());
			assertEquals(3600000L, req.getEndBanTime() - req.getBeginBanTime());
			assertEquals(true, req.getBeginBanTime() >= before);
		}
	}

	@Test
	public void resetPasswordSendsResetRequest() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Future<Cocoon> got = listen(server);
			ResetPassword.reset("admin", "key", 7, 99L, "hero", "secret", "127.0.0.1", server.getLocalPort());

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
