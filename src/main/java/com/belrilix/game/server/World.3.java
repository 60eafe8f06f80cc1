package com.belrilix.game.server;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.events.PassZodiacEvent;
import com.belrilix.common.events.PlayerRechargeEvent;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoAdmin.SysCommonReq;
import com.belrilix.common.protocol.ProtoAdmin.SysRecharge;
import com.belrilix.common.protocol.ProtoAdmin.Warrant;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.MyVariant;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.AcceptQuest;
import com.belrilix.common.protocol.ProtoPlayer.AccountArrived;
import com.belrilix.common.protocol.ProtoPlayer.AscendZodiacReq;
import com.belrilix.common.protocol.ProtoPlayer.Creature;
import com.belrilix.common.protocol.ProtoPlayer.FinishQuestAns;
import com.belrilix.common.protocol.ProtoPlayer.GetPetsAns;
import com.belrilix.common.protocol.ProtoPlayer.NetCreature;
import com.belrilix.common.protocol.ProtoPlayer.PetAns;
import com.belrilix.common.protocol.ProtoPlayer.PetReq;
import com.belrilix.common.protocol.ProtoPlayer.QuestsAns;
import com.belrilix.common.protocol.ProtoPlayer.ResAmount;
import com.belrilix.common.protocol.ProtoPlayer.ScenarioAns;
import com.belrilix.common.protocol.ProtoPlayer.ScenarioReq;
import com.belrilix.common.protocol.ProtoPlayer.ScenePosition;
import com.belrilix.common.protocol.ProtoPlayer.SignInNumAns;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.common.protocol.ProtoPlayer.eZodiacSign;
import com.belrilix.common.util.IdGen;
import com.belrilix.common.util.Utils;
import com.belrilix.game.config.GameServerConfig;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.persist.TradeService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class World {
	private final static Logger logger = Logger.getLogger(World.class);
	
	/** the server of this game */
	private GameServer server;
	
	private IdGen uniIdGen;


	public void pushHandOutRewards(PlayerInfo player, int virtCoin, List<ItemInfo> materialRewards) {
	
		ChannelManager cm = ChannelManager.getInst();
		
		Channel channel = cm.getChannel(player.getId());
		
		if(!cm.isChannelTrusted(channel)) {
			return;
		}

		
		FinishQuestAns.Builder ansBuilder = FinishQuestAns.newBuilder()
				.setErrCode(eErrorCode.OK)
				.addResRewards(ResAmount.newBuilder()
					.setEtype(eResType.RT_VIRTUAL_COIN)
					.setAmount(virtCoin)
		);
		
		for(ItemInfo item : materialRewards) {
			ansBuilder.addMaterialRewards(item.toNet());
		}

		// command 800 pushes the rewards
		Cocoon cocoon = new Cocoon(800, uniIdGen.getId(), (byte)0, ansBuilder.build().toByteArray());
		
		server.fly(cocoon, channel, true);
		
		logger.debug("[" + eCommand.PUSH_REWARDS + "] to [" + channel.getRemoteAddress() + "]");			
	}


	public static MyVariant extract(List<MyVariant> params, String key) {
		for(MyVariant mv : params) {
			if(key.equals(mv.getName()))
				return mv;
		}
		
		
		return null;

	}



	private void scheduleTasks() {
		// replenish vigor every 6hours
		server.getMyScheduler().daily(new Runnable() {
			@Override
			public void run() {
				PlayerManager.getInst().replenishVigor();
			}
		}, 0, 0, 0,  6 * 3600 * 1000);
		
		
		//give gifts to players
		server.getMyScheduler().daily(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info(Utils.showThreadInfo("Issue Gift"));
					server.addMsg(new Parcel(new Runnable() {
						@Override
						public void run() {
							World.this.issueGiftGouponMail();
						}}));
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}, 11, 0, 0, 1 * 3600 * 1000);
		
	}


	public void handleReplenishVigor(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
		
		NetCreature.Builder ansBuilder = NetCreature.newBuilder()
			.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		
		if(!cm.isChannelTrusted(channel)) {
			ansBuilder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else {
			long playerId = cm.getPlayerId(channel);
			
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else {
				
				if(player.replenishVigor()) {
					ansBuilder.setErrCode(eErrorCode.OK)
						.setPlayer(Creature.newBuilder().setVigor(player.getVigor()));
				}
				else {
					ansBuilder.setErrCode(eErrorCode.NO_VIGOR_SUPPLY);
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}


	public void handlePetEvolve(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
		
		PetReq req = PetReq.parseFrom(cocoon.dat);
		
		PetAns.Builder ansBuilder = PetAns.newBuilder().setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		
		if(!cm.isChannelTrusted(channel)) {
			ansBuilder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else {
			long playerId = cm.getPlayerId(channel);
			
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else {
			
				Pet pet = player.getPet(req.getPetId());
				if(pet == null) {
					ansBuilder.setErrCode(eErrorCode.NO_THIS_PET);
				}
				else {
					ansBuilder.setErrCode(eErrorCode.NO_IMPLEMENTED);
				}
			}
		}
		
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}


	public void handlePetMutate(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
		
		PetReq req = PetReq.parseFrom(cocoon.dat);
		
		PetAns.Builder ansBuilder = PetAns.newBuilder().setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		
		if(!cm.isChannelTrusted(channel)) {
			ansBuilder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else {
			long playerId = cm.getPlayerId(channel);
			
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else {
				Pet pet = player.getPet(req.getPetId());
				if(pet == null) {
					ansBuilder.setErrCode(eErrorCode.NO_THIS_PET);
				}
				else {
					ansBuilder.setErrCode(eErrorCode.NO_IMPLEMENTED);
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}


	public void handleGetPets(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
		
		GetPetsAns.Builder ansBuilder = GetPetsAns.newBuilder().setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		
		if(!cm.isChannelTrusted(channel)) {
			ansBuilder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else {
			long playerId = cm.getPlayerId(channel);
			
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else {
				for(Pet pet : player.getPets()) {
					ansBuilder.addPets(pet.toNet());
				}
			}
		}
		
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}


	public void handleAcceptQuest(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
		
		// parsed only to validate the request
		AcceptQuest.parseFrom(cocoon.dat);
		
		QuestsAns.Builder ansBuilder = QuestsAns.newBuilder().setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		
		if(!cm.isChannelTrusted(channel)) {
			ansBuilder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else {
			long playerId = cm.getPlayerId(channel);
			
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else {
				if(player.haveAnyPendingDailyQuest()) {
					ansBuilder.setErrCode(eErrorCode.NO_QUEST_TO_YOU);
				}
				else {
					ansBuilder.addQuests(player.acquireDailyQuest().toNet());
				}
			}
		}
		
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}


	public void pushPlayerUpgrade(PlayerInfo player) {

		NetCreature.Builder ansB = NetCreature.newBuilder()
				.setPlayer(player.toNet());
		
		ChannelManager cm = ChannelManager.getInst();
		
		Channel channel = cm.getChannel(player.getId());
		
		if(!cm.isChannelTrusted(channel)) {
			return;
		}

		Cocoon cocoon = new Cocoon(809, uniIdGen.getId(), (byte)0, ansB.build().toByteArray());
		
		server.fly(cocoon, channel, true);
		
		logger.debug("[" + eCommand.PUSH_PLAYER_UPGRADED + "] to [" + channel.getRemoteAddress() + "]");			
	
	}


	public void handleSysRecharge(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
		SysRecharge req = SysRecharge.parseFrom(cocoon.dat);

		if(!isAddrLicit(channel, GameServerConfig.getInst().getRechargeIp())) return;


		CommonAns.Builder ansBuilder = CommonAns.newBuilder().setErrCode(eErrorCode.OK);

		long rechargeNo = req.getOrderId();

		String rechargeWay = req.getWhichChannel();
		if(rechargeWay == null || rechargeWay.isEmpty()) {
			ansBuilder.setErrCode(eErrorCode.UNKNOWN_SCHEME);
		}
		else {

			
			double orderMoney = req.getOrderMoney();
			long playerId = req.getPlayerId();

			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.NO_THIS_PLAYER);
			}
			else {

				int diamond = req.getGoodsCount();

				if(diamond <= 0) {
					// have you offered money which lesser than you should?
					logger.warn("what the hell? what are you doing?[" +
							orderMoney + "],[" +
							diamond + "]");
					ansBuilder.setErrCode(eErrorCode.FAILED);
				}
				else {
					
					eErrorCode ec = TradeService.updateRechargeOrder(diamond, rechargeNo);
					if(ec != eErrorCode.OK) {
						ansBuilder.setErrCode(ec);
					}
					else {
					
						player.addRes(2, diamond);
						
						getEventBus().post(new PlayerRechargeEvent(player, diamond));
						
						Channel playerChannel = ChannelManager.getInst().getChannel(playerId);
						if(null != playerChannel) {
							// push this 
							AccountArrived.Builder b = AccountArrived.newBuilder()
								.setAmountThisTime(diamond)
								.setCurDiamond(player.getRes(2));
						
							Cocoon pushC = new Cocoon(814, uniIdGen.getId(), (byte)0, b.build().toByteArray());
							server.fly(pushC, playerChannel, true);
						
							logger.info("[" + eCommand.PUSH_RECHARGE_SUCCESS + "]: to [" + playerChannel.getRemoteAddress() + "]");
						}
					}
				}
			}
		}
			
		logger.info("[" + eCommand.valueOf(cocoon.cmdType) + "]: send [" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}

	/** stops the server on an admin's request */ 
	public boolean handleSysExit(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{

		SysCommonReq req = SysCommonReq.parseFrom(cocoon.dat);
		
		if(!isAddrLicit(channel, GameServerConfig.getInst().getAdminIp())) return false;

		if(!isTheGuyReliable(req.getProof())) {
			channel.close();
			return false;
		}
		
		server.claimStop();

		logger.info("[" + req.getProof().getAdminName() + "] request server exit.");
		return true;
	}


	/* check if the socket address of (recharge/exit) command belongs to me (myself or admin) */
	private boolean isAddrLicit(Channel channel, InetAddress allowedAddr) {
		InetSocketAddress mine = (InetSocketAddress)channel.getLocalAddress();
		InetSocketAddress he = (InetSocketAddress)channel.getRemoteAddress();
		InetAddress local = mine.getAddress();
		InetAddress incoming = he.getAddress();

		/* myself own request */
		if(incoming.equals(local)) return true;
		/* 127.0.0.1 request */
		if(incoming.equals(InetAddress.getLoopbackAddress())) return true;
		/* the admin */
		if(incoming.equals(allowedAddr)) return true;

		logger.warn("is ip[" + incoming + "] illegal? expected addr [" + allowedAddr + "]");

		return false;
	}


	private boolean isTheGuyReliable(Warrant proof) {
		
		GameServerConfig cfg = GameServerConfig.getInst();
		
		if(cfg.getAdminName().equals(proof.getAdminName()) && 
				cfg.getAdminPwd().equals(proof.getCachet()))
			return true;
		
		logger.error("no unauthorized access");
		return false;
	}


	public void handleAscendZodiac(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		
		AscendZodiacReq req = AscendZodiacReq.parseFrom(cocoon.dat);

		CommonAns.Builder ansBuilder = CommonAns.newBuilder().setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
				
		if(!cm.isChannelTrusted(channel)) {
			ansBuilder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else {
			long playerId = cm.getPlayerId(channel);
			
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else {
				eZodiacSign zodiac = req.getZodiac();

				eErrorCode ec = player.ascendZodiac(zodiac);
				ansBuilder.setErrCode(ec);
				
				if(ec == eErrorCode.OK) {
					PlayerService.saveZodiac(player, zodiac);
					
					if(player.hasFinishZodiac(zodiac)) {
						getEventBus().post(new PassZodiacEvent(player, zodiac));
					}
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}


	public void handleGetScenario(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		ScenarioReq req = ScenarioReq.parseFrom(cocoon.dat);

		ScenarioAns.Builder ansBuilder = ScenarioAns.newBuilder().setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
				
		if(!cm.isChannelTrusted(channel)) {
			ansBuilder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else {
			long playerId = cm.getPlayerId(channel);
			
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else {
				List<ScenePosition.Builder> pos = player.sceneToNet(req.getSceneId());
				if(pos == null) {
					ansBuilder.setErrCode(eErrorCode.ILLEGAL_ARGUMENT);
				}
				else {
					for(ScenePosition.Builder b : pos) {
						ansBuilder.addPos(b);
					}
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");		
	}


	public void handleGetSignInNum(Channel channel, Cocoon cocoon) {
		
		SignInNumAns.Builder ansBuilder = SignInNumAns.newBuilder().setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
				
		if(!cm.isChannelTrusted(channel)) {
			ansBuilder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else {
			long playerId = cm.getPlayerId(channel);
			
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else {
				
				int accumDays = player.getAccumJoinGameDays();
				
				ansBuilder.setNum(accumDays);
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");		
	}


	public void handleSignIn(Channel channel, Cocoon cocoon) {
		CommonAns.Builder ansBuilder = CommonAns.newBuilder().setErrCode(eErrorCode.OK);

		ChannelManager cm = ChannelManager.getInst();
				
		if(!cm.isChannelTrusted(channel)) {
			ansBuilder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else {
			long playerId = cm.getPlayerId(channel);
			
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else {
				int accumDays = player.getAccumJoinGameDays();
				// already signed in as many times as days joined
				if(player.getSignInNum() >= accumDays) {
					ansBuilder.setErrCode(eErrorCode.ACCEPT_REWARDS_FAILED);
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");		

	}



}
