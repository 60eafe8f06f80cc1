package com.belrilix.game.server;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.LegionMember;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.FriendSystem;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoLegion.AuditMember;
import com.belrilix.common.protocol.ProtoLegion.CreateLegionAns;
import com.belrilix.common.protocol.ProtoLegion.CreateLegionReq;
import com.belrilix.common.protocol.ProtoLegion.PushAuditResult;
import com.belrilix.common.protocol.ProtoLegion.eLegionPosition;
import com.belrilix.common.protocol.ProtoLegion.eLegionRelation;
import com.belrilix.common.protocol.ProtoPlayer.AccumJoinInfo;
import com.belrilix.common.protocol.ProtoPlayer.FindFriendReq;
import com.belrilix.common.protocol.ProtoPlayer.FinishQuestAns;
import com.belrilix.common.protocol.ProtoPlayer.NetTitle;
import com.belrilix.common.protocol.ProtoPlayer.PushReplyMakeFriend;
import com.belrilix.common.protocol.ProtoPlayer.RecommendedPlayers;
import com.belrilix.common.protocol.ProtoPlayer.SimplePlayer;
import com.belrilix.common.protocol.ProtoPlayer.eMakeFriendReply;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.common.util.IdGen;
import com.belrilix.common.util.Utils;
import com.belrilix.game.designer.AccumJoin;
import com.belrilix.game.designer.LegionLevelCfg;
import com.belrilix.game.persist.LegionService;
import com.belrilix.game.persist.PlayerService;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.set.TLongSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * Handles friend, accumulated-join and legion requests. Each handler answers on the calling
 * channel. An untrusted channel gets WARNING_PRIVACY_LEAK, and a channel whose player is not
 * loaded gets INTERNAL_ERROR, before any state is read or changed.
 */
public class World {

	private static final Logger logger = Logger.getLogger(World.class);
	
	private GameServer server;
	// 服务端主动推送消息的编号
	private IdGen uniIdGen;
	
	// 名字到id的反查表，玩家和军团共用
	private Map<String, Long> namingDict = new HashMap<String, Long>();

	/**
	 * Pushes to `you` a notice built from `me`'s id, level, name and titles; if `you` has no
	 * trusted channel, the notice is dropped without error.
	 */
	private void pushReplyMakeFriend(PlayerInfo me, PlayerInfo you, eMakeFriendReply reply) {
		PushReplyMakeFriend.Builder b = PushReplyMakeFriend.newBuilder()
				.setReply(reply);		
		SimplePlayer.Builder builder = SimplePlayer.newBuilder()
				.setId(me.getId())
				.setLevel(me.getLevel())
				.setName(me.getName());
		for (NetTitle.Builder title : me.titlesToNet()) {
			builder.addTitles(title);	
		}		
		b.setFriend(builder);
		ChannelManager cm = ChannelManager.getInst(); 
		Channel ch = cm.getChannel(you.getId());
		if (!cm.isChannelTrusted(ch)) {
			return;
		}
		// A push carries a fresh id from uniIdGen instead of a request id, since no request is
		// being answered.
		Cocoon c8on = new Cocoon(810, uniIdGen.getId(), (byte)0, b.build().toByteArray());
		server.fly(c8on, ch, true);
		logger.debug("["+eCommand.PUSH_REPLY_MAKE_FRIEND_REQ+"] to ["+ch.getRemoteAddress()+"]");  
	}
 
	public void handleGetFriends(Channel ch, Cocoon c8on) { 
		RecommendedPlayers.Builder b = RecommendedPlayers.newBuilder().setErrCode(eErrorCode.OK); 
		ChannelManager cm = ChannelManager.getInst(); 
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			// Every reply echoes the request's cmdType and cmdId, so the client can pair it with
			// the call it made.
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}			
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		TLongSet friends = FriendSystem.getInst().getFriends(pi);
		// With no friend set, the reply is still OK with an empty player list.
		if (friends == null) {
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true); 
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		for (TLongIterator iter = friends.iterator(); iter.hasNext();) {
			long id = iter.next();
			PlayerInfo fi = PlayerManager.getInst().getPlayer(id);
			// A friend id that does not resolve to a loaded player is skipped rather than failing
			// the whole list.
			if (fi == null) {
				continue;
			}
			SimplePlayer.Builder builder = SimplePlayer.newBuilder()
					.setId(fi.getId())
					.setLevel(fi.getLevel())
					.setName(fi.getName());
			for (NetTitle.Builder title : fi.titlesToNet()) {
				builder.addTitles(title);	
			}
			b.addPlayers(builder);
		}
		
		Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	} 
	
	public void handleFindFriend(Channel ch, Cocoon c8on) throws InvalidProtocolBufferException { 
		// The body is parsed before the trust check, so a malformed request throws
		// InvalidProtocolBufferException whatever the channel.
		FindFriendReq req = FindFriendReq.parseFrom(c8on.dat);
		RecommendedPlayers.Builder b = RecommendedPlayers.newBuilder().setErrCode(eErrorCode.OK); 
		ChannelManager cm = ChannelManager.getInst(); 
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}			
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		long fid = req.getPlayerId();
		// The id in the request wins; the name is looked up only when the id is 0.
		if (fid == 0 && namingDict.containsKey(req.getName())) {
			fid = namingDict.get(req.getName());
		}
		if (fid == 0) {
			b.setErrCode(eErrorCode.PLAYER_NOT_FOUND);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		PlayerInfo fi = PlayerManager.getInst().getPlayer(fid);
		if (fi == null) {
			b.setErrCode(eErrorCode.PLAYER_NOT_FOUND);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		
		SimplePlayer.Builder builder = SimplePlayer.newBuilder()
				.setId(fi.getId())
				.setLevel(fi.getLevel())
				.setName(fi.getName());
		for (NetTitle.Builder title : fi.titlesToNet()) {
			builder.addTitles(title);	
		}
		b.addPlayers(builder);
		
		Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	} 
	
	public void handleGetAccumJoinInfo(Channel ch, Cocoon c8on) {
		AccumJoinInfo.Builder b = AccumJoinInfo.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst(); 
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}			
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		// Module 0 gates both accumulated-join handlers; it is switched off once progress reaches
		// 7.
		if (!pi.isModuleEnabled(0)) {
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}
		// Only the first quest under this config number is read; an empty list means the feature
		// is unavailable.
		List<Quest> quests = pi.getQuestByCfgNo(1000000);  
		if (quests.isEmpty()) {
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}
		
		Quest quest = quests.get(0); 
		// The total is fixed at 7, which matches the progress value at which the award handler
		// closes the module.
		b.setTotalTimes(7)
			.setAchieveTimes(quest.getProgress())
			.setLastTime(quest.getLastTime().getTime()) //使用时间戳
			.setStatus(quest.getStatus());
			
		Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	}

	public void handleObtainAccumJoinAward(Channel ch, Cocoon c8on) {
		FinishQuestAns.Builder b = FinishQuestAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst(); 
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}			
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		if (!pi.isModuleEnabled(0)) {
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}
		List<Quest> quests = pi.getQuestByCfgNo(1000000);  
		if (quests.isEmpty()) {
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}
		
		Quest quest = quests.get(0);
		// Checks run in this order: a quest finished at progress 7 is closed for good, one
		// finished today is refused as GREED_IS_BAD, and anything else must be QS_ACHIEVED to pay
		// out.
		if (quest.getStatus() == eQuestStatus.QS_FINISHED && quest.getProgress() == 7) {  
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}		
		
		if (quest.getStatus() == eQuestStatus.QS_FINISHED 
				&& Utils.isSameDay(quest.getLastTime(), new Date())) {
			b.setErrCode(eErrorCode.GREED_IS_BAD);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		
		if (quest.getStatus() != eQuestStatus.QS_ACHIEVED) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		
		// 读取配置
		AccumJoin.Row row = AccumJoin.getInst().getCfg(quest.getProgress());
		if (row == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon((int)c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		} 
		List<ItemInfo> items = new ArrayList<ItemInfo>();
		// If the row has no rewards, or acceptRewards returns false, the reply carries no items,
		// yet the quest below is still marked finished.
		if (!row.rewards.isEmpty() && pi.acceptRewards(row.rewards, items)) {
			for (ItemInfo item : items) {
				b.addMaterialRewards(item.toNet());
			}  
		}
		quest.setStatus(eQuestStatus.QS_FINISHED);
		quest.setLastTime(new Date());
		// Reaching progress 7 closes the module for this player, and the disabled flag is
		// persisted right away so it survives a reload.
		if (quest.getProgress() == 7) { //模块禁用
			pi.disableMoudle(0);
			PlayerService.saveModule(pi, 0);
		}
		
		Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");		
	}
	
	public void handleCreateLegion(Channel ch, Cocoon c8on) throws InvalidProtocolBufferException {
		CreateLegionReq req = CreateLegionReq.parseFrom(c8on.dat);
		CreateLegionAns.Builder b = CreateLegionAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		String name = req.getName();
		// The name is checked against the table that players and legions share, so a legion cannot
		// take a name already held by either.
		if (namingDict.containsKey(name)) {
			b.setErrCode(eErrorCode.NAME_DUPLICATED);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;			
		}
		String poster = req.getPoster();
		// The poster must be shorter than 40 characters: 39 passes, 40 is refused with
		// TOO_MANY_WORDS.
		if (poster.length() >= 40) {
			b.setErrCode(eErrorCode.TOO_MANY_WORDS);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;			
		}
		if (LegionManager.getInst().hasJoinOrganiz(pi.getId())) {
			b.setErrCode(eErrorCode.CANNOT_JOIN_TWO_LEGION);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;						
		}
		
		// Level 1 config supplies both the diamond cost and the required player level for a new
		// legion.
		LegionLevelCfg.Row row = LegionLevelCfg.getInst().getCfg(1);
		
		if (!pi.isResEnough(2, row.diamond)) {
			b.setErrCode(eErrorCode.NOT_ENOUGH_DIAMOND);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;								
		}
		
		if (pi.getLevel() < row.requiredLevel) {
			b.setErrCode(eErrorCode.NEED_HIGHER_LEVEL);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;												
		}
		
		Map.Entry<eErrorCode, Legion> entry = LegionManager.getInst().createLegion(pi, req.getName(), poster);
		if (entry.getKey() != eErrorCode.OK) {
			b.setErrCode(entry.getKey());
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		Legion legion = entry.getValue();
		// The name is registered only after a successful create, so a rejected request leaves the
		// lookup table untouched.
		namingDict.put(name, legion.getId());
		
		b.setLegion(legion.toNet());
		
		// 立即扣除钻石
		pi.addRes(2, -row.diamond);
		
		Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	}
	
	/**
	 * 军团模式：只有军团长可以解散军团
	 */
	public void handleDissolveLegion(Channel ch, Cocoon c8on) { 
		CommonAns.Builder b = CommonAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		} 
		// A player who is not in any legion gets DO_NOT_BELONG_TO_ANY_LEGION; a legion without a
		// member entry for the player is reported as INTERNAL_ERROR.
		Legion legion = LegionManager.getInst().getLegionBelongTo(pi.getId());
		if (legion == null) {
			b.setErrCode(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		LegionMember member = legion.getMember(pi);
		if (member == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		// Only the chieftain may dissolve; the legion is dissolved in memory first, then
		// persisted.
		if (member.getPos() != eLegionPosition.LP_CHIEFTAIN) {
			b.setErrCode(eErrorCode.PERMISSION_DENIED);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		LegionManager.getInst().dissolve(legion);
		LegionService.updateLegion(legion);
		
		Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	}
	
	/**
	 * 军团模式：审核加入军团
	 */
	public void handleAuditMember(Channel ch, Cocoon c8on) throws InvalidProtocolBufferException {
		AuditMember req = AuditMember.parseFrom(c8on.dat);
		AuditMember.Builder b = AuditMember.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		} 
		Legion legion = LegionManager.getInst().getLegionBelongTo(pi.getId());
		if (legion == null) {
			b.setErrCode(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		LegionMember member = legion.getMember(pi);
		if (member == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		} 
		// Only the chieftain, the subchief and veterans may audit applications.
		if (member.getPos() != eLegionPosition.LP_CHIEFTAIN 
				&& member.getPos() != eLegionPosition.LP_SUBCHIEF
				&& member.getPos() != eLegionPosition.LP_VETERAN) {
			b.setErrCode(eErrorCode.PERMISSION_DENIED);
			Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;			
		}
		
		// An id that is not a loaded player, or not in the applicant set, is reported as a failure
		// without touching any state.
		for (Long accId : req.getAccepteesList()) {
			PlayerInfo tpi = PlayerManager.getInst().getPlayer(accId);
			if (tpi == null) {
				b.addFailures(accId);
				continue; 
			}
			if (!legion.inApplicantSet(accId)) {
				b.addFailures(accId);
				continue;
			}
			// An applicant who has since joined another organization is dropped from this legion's
			// applicant set, and a record is saved as independent with unknown relation; the reply
			// still lists them as a failure.
			if (LegionManager.getInst().hasJoinOrganiz(tpi.getId())) {
				legion.removeApplicant(accId);
				LegionMember oldMember = new LegionMember();
				oldMember.setPlayerId(tpi.getId());
				oldMember.setPos(eLegionPosition.LP_INDEPENDENT);
				oldMember.setRelation(eLegionRelation.LR_UNKNOWN);
				LegionService.saveLegionMember(legion, oldMember);
				b.addFailures(accId);
				continue;
			}
			LegionMember newMember = new LegionMember();
			newMember.setPlayerId(tpi.getId());
			newMember.setPos(eLegionPosition.LP_ORDINARY);
			newMember.setRelation(eLegionRelation.LR_AGREE);
			// Only a successful addMember removes the application and notifies the player. On
			// failure the application stays, and the record saved below is downgraded to
			// independent with unknown relation.
			if (legion.addMember(newMember) == eErrorCode.OK) {
				legion.removeApplicant(accId);
				b.addAcceptees(accId);
				pushLegionAuditResult(tpi, legion, eLegionRelation.LR_AGREE);
			} else {
				newMember.setPos(eLegionPosition.LP_INDEPENDENT);
				newMember.setRelation(eLegionRelation.LR_UNKNOWN);
				b.addFailures(accId);
			}
			// Runs for both outcomes of addMember, so the saved record always matches what
			// happened in memory.
			LegionService.saveLegionMember(legion, newMember);
		}
		
		for (Long rejId : req.getRejecteesList()) {
			PlayerInfo tpi = PlayerManager.getInst().getPlayer(rejId);
			if (tpi == null) {
				b.addFailures(rejId);
				continue;
			}
			if (!legion.inApplicantSet(rejId)) {
				b.addFailures(rejId);
				continue;
			}
			if (LegionManager.getInst().hasJoinOrganiz(tpi.getId())) {
				legion.removeApplicant(rejId);
				LegionMember oldMember = new LegionMember();
				oldMember.setPlayerId(tpi.getId());
				oldMember.setPos(eLegionPosition.LP_INDEPENDENT);
				oldMember.setRelation(eLegionRelation.LR_UNKNOWN);
				LegionService.saveLegionMember(legion, oldMember);
				b.addFailures(rejId);
				continue;
			}
			// A rejection removes the application, notifies the player, then saves a record with
			// LR_REJECT; the id goes into the acceptees field of the reply.
			legion.removeApplicant(rejId);
			b.addAcceptees(rejId);
			pushLegionAuditResult(tpi, legion, eLegionRelation.LR_REJECT);
			LegionMember newMember = new LegionMember();
			newMember.setPlayerId(tpi.getId());
			newMember.setPos(eLegionPosition.LP_INDEPENDENT);
			newMember.setRelation(eLegionRelation.LR_REJECT);
			LegionService.saveLegionMember(legion, newMember);
		}
		
		
		Cocoon relay = new Cocoon(c8on.cmdType, c8on.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(c8on.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	}
	
	/**
	 * Tells an applicant the audit outcome, with the legion's id and name.
	 */
	private void pushLegionAuditResult(PlayerInfo pi, Legion legion, eLegionRelation reply) {
		PushAuditResult.Builder b = PushAuditResult.newBuilder()
				.setAuditResult(reply)
				.setLegionId(legion.getId())
				.setLegionName(legion.getName()); 
		pushMsg(pi, eCommand.PUSH_AUDIT_RESULT, b.build().toByteArray());
	}
}
