/*
 * Command-line tool that sends one limit-player-behavior request to a server over plain TCP. main
 * parses seven positional arguments and calls kickPlayer. kickPlayer connects, builds a protobuf
 * message holding the admin name and cachet, the player id and a ban window, wraps it in a Cocoon,
 * encodes it onto the socket and closes the socket. No reply is read.
 */
package com.belrilix.gmaster;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.MyCodec;
import com.belrilix.common.protocol.ProtoAdmin;
import com.belrilix.common.protocol.ProtoBasis.eCommand;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class KickPlayer {
	private final static Logger logger = Logger.getLogger(KickPlayer.class);
	
	public static void kickPlayer(String adminName, String cachet, String memo, 
			long playerId, long banTimeSpan,
			String ip, int port) throws IOException{
		
		Socket socket = new Socket();
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(60000);
		try {
			socket.connect(new InetSocketAddress(ip, port));
		
			// The ban window starts now and lasts banTimeSpan milliseconds; for example, 3600000
			// makes the end time one hour after the begin time.
			long curTime = System.currentTimeMillis();
			ProtoAdmin.SysLimitPlayerBehavior.Builder builder = ProtoAdmin.SysLimitPlayerBehavior.newBuilder()
					.setProof(ProtoAdmin.Warrant.newBuilder().setAdminName(adminName).setCachet(cachet))
					.setPlayerId(playerId)
					.setBeginBanTime(curTime)
					.setEndBanTime(curTime + banTimeSpan)
					.setMemo(memo)
					.setSupervisor(adminName);
			// 2010: limit player behavior request
			Cocoon cocoon = new Cocoon(eCommand.SYS_LIMIT_PLAYER_BEHAVIOR_VALUE, 0L, (byte) 0, builder.build().toByteArray());
			MyCodec.encode(cocoon, socket.getOutputStream());
		} finally {
			// The socket is closed in finally, so it is released even when connect or encode
			// throws.
			socket.close();
		}
	}
	
	public static void main(String[] args) {
		if (args.length < 7) {
			System.out.println("usage: KickPlayer name key player timespan memo ip port");
			return;
		}
		
		String name = args[0];
		String key = args[1];
		long playerId = Long.parseLong(args[2]);
		long banTimeSpan = Long.parseLong(args[3]);
		String memo = args[4];
		String ip = args[5];
		int port = Integer.parseInt(args[6]);
		
		try {
			// The success message is printed and logged only if kickPlayer returns without an
			// IOException.
			kickPlayer(name, key, memo, playerId, banTimeSpan, ip, port);
			
			String msg = "[" + name + "] kick the player[" + playerId + "].";
			System.out.println(msg);
			logger.info(msg);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	}
}
