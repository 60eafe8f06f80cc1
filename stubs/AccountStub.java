// Stand-in for the account (login) server that ResetPassword sends command 2018 to: not that server.
// Run: java -cp 'target/classes:target/lib/*' stubs/AccountStub.java PORT ; it listens on the loopback
// address, keeps each user's new password in memory and prints each reset (never the password).
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.MyCodec;
import com.belrilix.common.protocol.ProtoAdmin;
import com.belrilix.common.protocol.ProtoBasis.eCommand;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;

public class AccountStub {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Map<Integer, String> passwords = new HashMap<Integer, String>();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("account stand-in on 127.0.0.1:" + port);
		while (true) {
			Socket socket = server.accept();
			try {
				DecoderEmbedder<Cocoon> decoder = new DecoderEmbedder<Cocoon>(new MyCodec.Decoder());
				InputStream in = socket.getInputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					decoder.offer(ChannelBuffers.copiedBuffer(buf, 0, n));
					Cocoon c;
					while ((c = decoder.poll()) != null) {
						if (c.cmdType != eCommand.SYS_PWD_RESET_VALUE) {
							System.out.println("ignored command " + c.cmdType);
							continue;
						}
						ProtoAdmin.SysPwdReset req = ProtoAdmin.SysPwdReset.parseFrom(c.dat);
						boolean first = passwords.put(req.getUserId(), req.getNewPwd()) == null;
						System.out.println("[" + req.getProof().getAdminName() + "] " + (first ? "set" : "changed")
								+ " the password of user " + req.getUserId() + " (player " + req.getPlayerId()
								+ " " + req.getPlayerName() + ")");
					}
				}
			} catch (Exception e) {
				System.out.println("bad request: " + e);
			} finally {
				socket.close();
			}
		}
	}
}
