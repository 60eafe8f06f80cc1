package com.belrilix.game.server;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.LegionMember;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.domain.trade.LegionStore;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoLegion;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.IdGen;
import com.belrilix.game.designer.LegionLevelCfg;
import com.belrilix.game.designer.LegionStoreCfg;
import com.belrilix.game.persist.LegionService;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * World answers legion requests from clients on the requesting channel, and may also push notices
 * to the players those requests affect.
 */
public class World {
	private static final Logger logger = Logger.getLogger(World.class);
	private GameServer server;
	private IdGen uniIdGen; // 用于需要唯一标识的地方

	/**
	 * Sends PUSH_APPOINT_DISMISS carrying the affected player's id and the kind of change; demise,
	 * appoint and expel all share this command.
	 */
	private void pushPersonnelChange(PlayerInfo info, ProtoLegion.ePersonnelChange change) {
		ProtoLegion.PushPersonnelChange.Builder push = ProtoLegion.PushPersonnelChange.newBuilder()
				.setPlayerId(info.getId()).setChange(change);
		pushMsg(info, ProtoBasis.eCommand.PUSH_APPOINT_DISMISS, push.build().toByteArray());
	}

	/**
	 * This is a push the server starts itself. If the target has no trusted channel, for example
	 * when offline, the message is dropped with no retry, so callers cannot count on delivery.
	 */
	private void pushMsg(PlayerInfo info, ProtoBasis.eCommand command, byte[] data) {
		ChannelManager cm = ChannelManager.getInst();
		Channel channel = cm.getChannel(info.getId());
		if (!cm.isChannelTrusted(channel)) {
			return;
		}
		// A push answers no request, so it takes a fresh id from uniIdGen rather than echoing a
		// client cmdId.
		Cocoon push = new Cocoon(command.getNumber(), uniIdGen.getId(), (byte) 0, data);
		server.fly(push, channel, true);
		logger.debug("[" + command + "] to [" + channel.getRemoteAddress() + "]");
	}

	/**
	 * Any member except the chieftain may leave. A chieftain must first hand the post to a
	 * subchief through handleDemise.
	 */
	public void handleQuitLegion(Channel channel, Cocoon read) {
		// Each handler starts at OK and every failed check overwrites the code. An answer goes out
		// on every path that returns normally.
		ProtoBasis.CommonAns.Builder ans = 
		ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if (player == null) {
				ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
			} else {
				Legion legion = LegionManager.getInst().getLegionBelongTo(player.getId());
				if(legion == null){
					ans.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
				} else {//一个内部错误的例子,若不能查到则说明内部出问题了
					LegionMember member = legion.getMember(player);
					if (member == null){
						ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
					} else {//开始退出
						if(member.getPos() == ProtoLegion.eLegionPosition.LP_CHIEFTAIN){
							ans.setErrCode(ProtoBasis.eErrorCode.CHIEFTAN_CANNOT_QUIT_LEGION);
						} else {
							// The relation is set before expelMember and the save, so the stored
							// row records a voluntary quit rather than a kick.
							member.setRelation(ProtoLegion.eLegionRelation.LR_QUIT);
							legion.expelMember(member);
							LegionService.saveLegionMember(legion, member);
						}
					}
				}	
			}
		}
		// Echoing cmdType and cmdId lets the client match this answer to its request.
		Cocoon feedback = new Cocoon(read.cmdType, read.cmdId, (byte) 0, ans.build().toByteArray());
		server.fly(feedback, channel, true);
		logger.debug("[" + ProtoBasis.eCommand.valueOf(read.cmdType) + "]: send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() +"]");
	}		
	
	public void handleDemise(Channel channel, Cocoon read) throws InvalidProtocolBufferException {
		// The payload is parsed before the trust check. A malformed payload throws out of the
		// handler, and no answer is sent.
		ProtoLegion.DemiseReq dreq = ProtoLegion.DemiseReq.parseFrom(read.dat);

		ProtoBasis.CommonAns.Builder ans = 
		ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if (player == null) {
				ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
			} else {
				Legion legion = LegionManager.getInst().getLegionBelongTo(player.getId());
				if(legion == null){
					ans.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
				} else {//一个内部错误的例子,若不能查到则说明内部出问题了
					LegionMember member = legion.getMember(player);
					if (member == null){
						ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
					} else {//开始传位
						if(member.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN){
							ans.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
						}else{
							PlayerInfo successor = PlayerManager.getInst().getPlayer(dreq.getSuccessorId());
							if(successor == null){
								ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_NOT_FOUND);
							} else {
								LegionMember suc = legion.getMember(successor);//传位对象
								if(suc == null){
									ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_NOT_FOUND);
								}else if((suc==member)||suc.getPos()!=ProtoLegion.eLegionPosition.LP_SUBCHIEF){
									ans.setErrCode(ProtoBasis.eErrorCode.DEMISE_TO_SUBCHIEF_ONLY);
								} else {//清除以前的最大领导
									// Both positions change in memory before swapPosition stores
									// the pair. Only the successor gets a push; the old chieftain
									// learns the outcome from this answer.
									suc.setPos(ProtoLegion.eLegionPosition.LP_CHIEFTAIN);
									member.setPos(ProtoLegion.eLegionPosition.LP_ORDINARY);
									LegionService.swapPosition(legion, member, suc);
									//服务器主动推送人员变更！
									pushPersonnelChange(successor, ProtoLegion.ePersonnelChange.PC_DEMISE);
								}
							}
						}
					}
				}
			}	
		}
		Cocoon feedback = new Cocoon(read.cmdType, read.cmdId, (byte) 0, ans.build().toByteArray());
		server.fly(feedback, channel, true);
		logger.debug("[" + ProtoBasis.eCommand.valueOf(read.cmdType) + "]: send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() +"]");
	}	
	
	public void handlePromote(Channel channel, Cocoon read) throws InvalidProtocolBufferException {
		ProtoLegion.PromoteReq req = ProtoLegion.PromoteReq.parseFrom(read.dat);

		ProtoBasis.CommonAns.Builder ans = 
		ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if (player == null) {
				ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
			} else {
				Legion legion = LegionManager.getInst().getLegionBelongTo(player.getId());
				if(legion == null){
					ans.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
				} else {//一个内部错误的例子,若不能查到则说明内部出问题了
					LegionMember member = legion.getMember(player);
					if (member == null){
						ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
					} else if(member.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN){
						ans.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
					} else {
						PlayerInfo tarPlayer = PlayerManager.getInst().getPlayer(req.getPlayerId());
						LegionMember tarMember = legion.getMember(tarPlayer);//人选
						if(tarMember == null){
							ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_NOT_FOUND);
						} else {

							ProtoLegion.eLegionPosition newPos = req.getPos();
							// Promotion never grants the chieftain post, which moves only through
							// demise. Appointing oneself is refused as well.
							if(tarMember == member || newPos == ProtoLegion.eLegionPosition.LP_CHIEFTAIN){
								ans.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
							} else{
								// Position caps depend on the legion's current level.
								LegionLevelCfg.Row cfg = LegionLevelCfg.getInst().getCfg(legion.getLevel());
								// A full post refuses any new holder. For example, with a cap of 2
								// and 2 current holders, a third appointment is refused.
								if(legion.getPosNum(newPos) >= cfg.getPosNum(newPos)){
									ans.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_POSITION_SUPPLIED);
								} else {
									tarMember.setPos(newPos);
									//服务器主动推送人员变更！
									pushPersonnelChange(tarPlayer, ProtoLegion.ePersonnelChange.PC_APPOINT);
								}
							}
						}
					}
				}
			}	
		}
		Cocoon feedback = new Cocoon(read.cmdType, read.cmdId, (byte) 0, ans.build().toByteArray());
		server.fly(feedback, channel, true);
		logger.debug("[" + ProtoBasis.eCommand.valueOf(read.cmdType) + "]: send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() +"]");
	}	
			
	public void handleExpel(Channel channel, Cocoon read) throws InvalidProtocolBufferException {
		ProtoLegion.ExpelMemberReq req = ProtoLegion.ExpelMemberReq.parseFrom(read.dat);

		ProtoBasis.CommonAns.Builder ans = 
		ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if (player == null) {
				ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
			} else {
				Legion legion = LegionManager.getInst().getLegionBelongTo(player.getId());
				if(legion == null){
					ans.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
				} else {//一个内部错误的例子,若不能查到则说明内部出问题了
					LegionMember member = legion.getMember(player);
					if (member == null){
						ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
					} else if(member.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN
							&&member.getPos() != ProtoLegion.eLegionPosition.LP_SUBCHIEF){
						ans.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
					} else {
						PlayerInfo tarPlayer = PlayerManager.getInst().getPlayer(req.getMemberId());
						LegionMember tarMember = legion.getMember(tarPlayer);//踢出谁的信息
						if(tarMember == null){
							ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_NOT_FOUND);
						} else {
							// Nobody may expel the chieftain. A subchief may not expel another
							// subchief or himself, while a chieftain may expel any other member.
							if(tarMember.getPos() == ProtoLegion.eLegionPosition.LP_CHIEFTAIN
									||(member.getPos() == ProtoLegion.eLegionPosition.LP_SUBCHIEF
									&&tarMember.getPos() == ProtoLegion.eLegionPosition.LP_SUBCHIEF)){
								ans.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
							} else{//踢出联盟
								// LR_KICK is set before the save, so the stored row tells a kick
								// apart from a quit.
								tarMember.setRelation(ProtoLegion.eLegionRelation.LR_KICK);
								legion.expelMember(tarMember);
								LegionService.saveLegionMember(legion, tarMember);
								//服务器主动推送人员变更！
								pushPersonnelChange(tarPlayer, ProtoLegion.ePersonnelChange.PC_EXPEL);
								
							}
						}
					}
				}
			}	
		}
		Cocoon feedback = new Cocoon(read.cmdType, read.cmdId, (byte) 0, ans.build().toByteArray());
		server.fly(feedback, channel, true);
		logger.debug("[" + ProtoBasis.eCommand.valueOf(read.cmdType) + "]: send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() +"]");
	}		

	public void handleSetMinCombatPower(Channel channel, Cocoon read) throws InvalidProtocolBufferException {
		ProtoLegion.SetMinCombatPowerReq req = ProtoLegion.SetMinCombatPowerReq.parseFrom(read.dat);

		ProtoBasis.CommonAns.Builder ans = 
		ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if (player == null) {
				ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
			} else {
				Legion legion = LegionManager.getInst().getLegionBelongTo(player.getId());
				if(legion == null){
					ans.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
				} else {//一个内部错误的例子,若不能查到则说明内部出问题了
					LegionMember member = legion.getMember(player);
					if (member == null){
						ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
					} else if(member.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN
							&&member.getPos() != ProtoLegion.eLegionPosition.LP_SUBCHIEF){
						ans.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
					} else {//修改最小战斗力
						// The value is stored exactly as sent. handleApplyJoinLegion compares
						// applicants against it.
						legion.setRequiredMinCombatPower(req.getMinCombatPower());
					}
				}
			}	
		}
		Cocoon feedback = new Cocoon(read.cmdType, read.cmdId, (byte) 0, ans.build().toByteArray());
		server.fly(feedback, channel, true);
		logger.debug("[" + ProtoBasis.eCommand.valueOf(read.cmdType) + "]: send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() +"]");
	}		
	
	public void handleGetCommodities(Channel channel, Cocoon read) throws InvalidProtocolBufferException {
		ProtoPlayer.GoodsAns.Builder ans = ProtoPlayer.GoodsAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if (player == null) {
				ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
			} else {
				Legion legion = LegionManager.getInst().getLegionBelongTo(player.getId());
				if(legion == null){
					ans.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
				} else {
					int legionLv = legion.getLevel();
					// A level with no goods row in LegionStoreCfg answers INTERNAL_ERROR and lists
					// no goods.
					if (LegionStoreCfg.getInst().getGoods(legionLv) == null){
						ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
					} else {
						LegionStore store = LegionManager.getInst().getLegionStore(legion);
						// If the store has nothing for this level, the answer is OK with an empty
						// goods list.
						for(ProtoPlayer.Commodity.Builder com : store.toNet(legionLv))
							ans.addGoods(com);
					}
				}
			}	
		}
		Cocoon feedback = new Cocoon(read.cmdType, read.cmdId, (byte) 0, ans.build().toByteArray());
		server.fly(feedback, channel, true);
		logger.debug("[" + ProtoBasis.eCommand.valueOf(read.cmdType) + "]: send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() +"]");
	}	


	public void handleBuyInLegion(Channel channel, Cocoon read) throws InvalidProtocolBufferException {
		ProtoPlayer.BuyReq req = ProtoPlayer.BuyReq.parseFrom(read.dat);
		ProtoPlayer.BuyAns.Builder ans = ProtoPlayer.BuyAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if (player == null) {
				ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
			} else {
				Legion legion = LegionManager.getInst().getLegionBelongTo(player.getId());
				if(legion == null){
					ans.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
				} else {
					LegionMember member = legion.getMember(player);
					if (member == null){
						ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
					} else {
						LegionStore store = LegionManager.getInst().getLegionStore(legion);
						// Stock is checked first so that a shortage reports SELL_OUT. Otherwise
						// the code returned by sell becomes the answer as it stands.
						if(!store.isQuantityEnough(req.getCfgNo(), req.getQuantity())){
							ans.setErrCode(ProtoBasis.eErrorCode.SELL_OUT);
						} else {
							ans.setErrCode(store.sell(member, req.getCfgNo(), req.getQuantity()));
						}
					}
				}
			}	
		}
		Cocoon feedback = new Cocoon(read.cmdType, read.cmdId, (byte) 0, ans.build().toByteArray());
		server.fly(feedback, channel, true);
		logger.debug("[" + ProtoBasis.eCommand.valueOf(read.cmdType) + "]: send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() +"]");
	}	

	// 返回名为name的变量的整数值, 找不到时返回defaultVal
	public static int extractInt(List<ProtoBasis.MyVariant> variants, String name, int defaultVal){
		Iterator<ProtoBasis.MyVariant> it = variants.iterator();
		while(it.hasNext()){
			ProtoBasis.MyVariant v = it.next();
			if(v.getName().equals(name)){
				return v.getValI4();
			}
		}
		return defaultVal;
	}

	public void handleApplyJoinLegion(Channel channel, Cocoon read) throws InvalidProtocolBufferException {
		ProtoLegion.ApplyJoinLegionReq req = ProtoLegion.ApplyJoinLegionReq.parseFrom(read.dat);
		ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if (player == null) {
				ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
			} else {
				LegionManager lm = LegionManager.getInst();
				//一个玩家仅能加入一个联盟
				if (lm.hasJoinOrganiz(player.getId())) {
					ans.setErrCode(ProtoBasis.eErrorCode.CANNOT_JOIN_TWO_LEGION);
				} else {
					long legionId = req.getLegionId();
					Legion legion = lm.getLegion(legionId);
					if (legion == null) {
						ans.setErrCode(ProtoBasis.eErrorCode.NO_SUCH_LEGION);
					} else {
						LegionLevelCfg.Row cfg = LegionLevelCfg.getInst().getCfg(legion.getLevel());
						// The applicant cap comes from the level row. For example, with
						// applicantsNum 10 and 10 pending applicants, the eleventh is refused.
						if(legion.getApplicantNum() >= cfg.applicantsNum){
							ans.setErrCode(ProtoBasis.eErrorCode.TOO_MANY_APPLICANTS);
						} else if (player.getCombatPower() < legion.getRequiredMinCombatPower()) {
							ans.setErrCode(ProtoBasis.eErrorCode.TOO_WEAK_TO_JOIN);
						} else {//合法申请
							// The player is recorded only as an applicant. The stored row holds
							// LP_INDEPENDENT and LR_PENDING rather than a member position.
							legion.addApplicant(player.getId());
							LegionMember member = new LegionMember();
							member.setPlayerId(player.getId());
							member.setPos(ProtoLegion.eLegionPosition.LP_INDEPENDENT);
							member.setRelation(ProtoLegion.eLegionRelation.LR_PENDING);
							LegionService.saveLegionMember(legion, member);
						}
					}
				}
			}	
		}
		Cocoon feedback = new Cocoon(read.cmdType, read.cmdId, (byte) 0, ans.build().toByteArray());
		server.fly(feedback, channel, true);
		logger.debug("[" + ProtoBasis.eCommand.valueOf(read.cmdType) + "]: send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() +"]");
	}		
}
