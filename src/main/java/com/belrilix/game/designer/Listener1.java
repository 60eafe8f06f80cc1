/*
 * Turns game events into world-wide system broadcasts. When a player joins, it announces the
 * player's arena order if it is 1 to 3. It then checks whether the player heads one of three
 * combat-power rankings, and whether the player leads the top-ranked legion. Each announcement
 * carries a message id plus named, typed arguments. Entering orders 4 to 10 of a top-ten ranking
 * produces a system-event mail pushed on the same broadcast channel. Every message takes a fresh
 * id from the world's unique id generator as its Cocoon request id.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.domain.manager.RankingSystem;
import com.belrilix.common.events.GetIntoTop10Event;
import com.belrilix.common.events.JoinGameEvent;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.server.World;

/**
 * 全服广播
 * 世界发言
 *
 */
class Listener1 {
	/**
	 * Builds a world-scope chat sent from 0 with two arguments, msg_id as i4 and player_name as
	 * str, and wraps its bytes in a Cocoon for the system broadcast command with flag byte 0.
	 */
	private void broadcastJoin(int code, String playerName) {
		long requestId = World.getInst().getUniIdGen().getId();
		ProtoPlayer.Chat.Builder builder = ProtoPlayer.Chat.newBuilder()
				.setScope(ProtoPlayer.eChatScope.CS_WORLD)
				.setFrom(0)
				.setTime(System.currentTimeMillis());
		builder.addArgs(ProtoBasis.MyVariant.newBuilder().setName("msg_id").setValType("i4").setValI4(code));
		builder.addArgs(ProtoBasis.MyVariant.newBuilder().setName("player_name").setValType("str").setValStr(playerName));

		Cocoon cocoon = new Cocoon(ProtoBasis.eCommand.PUSH_SYSTEM_BROADCAST_VALUE, requestId, (byte) 0, builder.build().toByteArray());
		World.getInst().pushSystemBroadcast(cocoon);
	}

	@Subscribe
	public void handlePlayerJoin(JoinGameEvent event) {
		// 骑士
		final int RANK_KNIGHT = 1;
		// 巫师
		final int RANK_SORCERER = 2;
		// 猎人
		final int RANK_HUNTER = 3;

		int order = event.player.getAneraOrder();
		if (order >= RANK_KNIGHT && order <= RANK_HUNTER) {
			// Maps order 1, 2 and 3 to messages 10001, 10002 and 10003; an order of 0 or 4 sends
			// nothing here.
			broadcastJoin(order == RANK_KNIGHT? 10001 : (order == RANK_SORCERER? 10002 : 10003), event.player.getName());
		} //end if

		for (int arenaType = 1; arenaType <= 3; arenaType++) {
			PlayerInfo player = RankingSystem.getInst().getCombatPowerOrder(arenaType);
			// Compares object identity, so the ranking must return the same PlayerInfo instance
			// the event holds; the break sends at most one of 10006 to 10008, for the lowest
			// matching ranking type.
			if (player == event.player) {
				broadcastJoin(arenaType == RANK_KNIGHT? 10006 : (arenaType == RANK_SORCERER? 10007 : 10008), event.player.getName());
				break;
			} //end if
		} //end for


		// 检查军团信息
		Legion legion = LegionManager.getInst().getLegionBelongTo(event.player.getId());
		if (legion == null) return;
		LegionManager.getInst().getRankedLegions();
		// Only a legion whose rank is 1 goes on to the chieftain check; a player with no legion
		// has already returned above.
		if (legion.getRank() != 1) return;

		if (event.player == legion.getChieftain().getPlayer()) {
			// 部落长
			int msgId = 10005;
			long requestId = World.getInst().getUniIdGen().getId();
			ProtoPlayer.Chat.Builder builder = ProtoPlayer.Chat.newBuilder()
					.setScope(ProtoPlayer.eChatScope.CS_WORLD)
					.setFrom(0)
					.setTime(System.currentTimeMillis());
			builder.addArgs(ProtoBasis.MyVariant.newBuilder().setName("msg_id").setValType("i4").setValI4(msgId));
			builder.addArgs(ProtoBasis.MyVariant.newBuilder().setName("player_name").setValType("str").setValStr(event.player.getName()));
			builder.addArgs(ProtoBasis.MyVariant.newBuilder().setName("legion_name").setValType("str").setValStr(legion.getName()));

			Cocoon cocoon = new Cocoon(ProtoBasis.eCommand.PUSH_SYSTEM_BROADCAST_VALUE, requestId, (byte) 0, builder.build().toByteArray());
			World.getInst().pushSystemBroadcast(cocoon);
		} //end if
	}

	@Subscribe
	public void handleGetIntoTop10(GetIntoTop10Event event) {
		// Orders 1 to 3 and anything above 10 are ignored, e.g. order 3 returns while order 4
		// sends message 10004 with 4 as its order argument.
		if (event.order < 4 || event.order > 10) return;

		PlayerInfo player = PlayerManager.getInst().getPlayer(event.playerId);
		if (player == null) return;

		int msgId = 10004;
		long requestId = World.getInst().getUniIdGen().getId();
		ProtoPlayer.NetMail.Builder builder = ProtoPlayer.NetMail.newBuilder()
				.setMailType(ProtoPlayer.eMailType.MT_SYSTEM_EVENT)
				.setId(requestId)
				.setTime(System.currentTimeMillis());

		builder.addArgs(ProtoBasis.MyVariant.newBuilder().setName("msg_id").setValType("i4").setValI4(msgId));
		builder.addArgs(ProtoBasis.MyVariant.newBuilder().setName("player_name").setValType("str").setValStr(player.getName()));
		builder.addArgs(ProtoBasis.MyVariant.newBuilder().setName("order").setValType("i4").setValI4(event.order));

		Cocoon cocoon = new Cocoon(ProtoBasis.eCommand.PUSH_SYSTEM_BROADCAST_VALUE, requestId, (byte) 0, builder.build().toByteArray());
		World.getInst().pushSystemBroadcast(cocoon);
	}
}
