/*
 * Command-line tool that sends one password-reset request to a server over plain TCP. main reads
 * positional arguments and calls reset. reset connects, builds a protobuf message holding the
 * admin name and cachet, the user id, player id, player name and new password, wraps it in a
 * Cocoon, encodes it onto the socket and closes the socket without reading a reply.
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

public class ResetPassword {
	private final static Logger logger = Logger.getLogger(ResetPassword.class);
	
	public static void reset(String adminName, String cachet, 
			int userId, long playerId, String playerName, 
			String newPwd, 
			String ip, int port) throws IOException{
		
		Socket socket = new Socket();
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(60000);
		try {
			socket.connect(new InetSocketAddress(ip, port));
		
			ProtoAdmin.SysPwdReset.Builder builder = ProtoAdmin.SysPwdReset.newBuilder()
					.setProof(ProtoAdmin.Warrant.newBuilder().setAdminName(adminName).setCachet(cachet))
					.setUserId(userId).setPlayerId(playerId).setPlayerName(playerName)
					.setNewPwd(newPwd);
		
			// 2018: password reset request
			Cocoon cocoon = new Cocoon(eCommand.SYS_PWD_RESET_VALUE, 0L, (byte) 0, builder.build().toByteArray());
			MyCodec.encode(cocoon, socket.getOutputStream());
		} finally {
			socket.close();
		}
	}
	
	public static void main(String[] args) {
		// Nine arguments are required, but args[2] is never read. The user id, player id and
		// player name come from args[3] to args[5].
		if (args.length < 9) {
			System.out.println("usage: ResetPassword admin key [-uid|-uname|-pid|-pname] newpwd ip port");
			return;
		}
		
		String name = args[0];
		String key = args[1];
		int userId = Integer.parseInt(args[3]);
		long playerId = Long.parseLong(args[4]);
		String playerName = args[5];
		String newPwd = args[6];
		String ip = args[7];
		int port = Integer.parseInt(args[8]);
		
		try {
			reset(name, key, userId, playerId, playerName, newPwd, ip, port);
			
			// This line is reached only when reset completes without an IOException. Unlike
			// KickPlayer, success is printed but not logged.
			System.out.println("[" + name + "] reset []'s password");
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	}
}
