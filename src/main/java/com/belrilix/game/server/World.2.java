package com.belrilix.game.server;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.domain.battle.BattleInfo;
import com.belrilix.common.domain.battle.ScenePos;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.events.ArenaFightOverEvent;
import com.belrilix.common.events.BattleOverEvent;
import com.belrilix.common.events.EquipPutOnEvent;
import com.belrilix.common.events.FinishingQuestEvent;
import com.belrilix.common.events.HuntOverEvent;
import com.belrilix.common.events.QuestFinishedEvent;
import com.belrilix.common.events.UseItemEvent;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis.MyVariant;
import com.belrilix.common.protocol.ProtoBasis.NumPair;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.LineupPos;
import com.belrilix.common.protocol.ProtoPlayer.MilitaryStat;
import com.belrilix.common.protocol.ProtoPlayer.eBattleType;
import com.belrilix.common.protocol.ProtoPlayer.eFunctionModule;
import com.belrilix.common.protocol.ProtoPlayer.eModuleState;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.common.util.IdGen;
import com.belrilix.common.util.Utils;
import com.belrilix.game.designer.ItemAttrCfg;
import com.belrilix.game.designer.NpcCfg;
import com.belrilix.game.designer.SceneCfg;
import com.belrilix.game.designer.SceneDetailCfg;
import com.belrilix.game.persist.PlayerService;
import gnu.trove.iterator.TIntLongIterator;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class World {
	private static final Logger logger = Logger.getLogger(World.class);
	
	private GameServer server;

	private IdGen uniIdGen;
	
	/*
	 * To get a chance to score for current quest, set it to goal finished;
	 * 
	 * the eventhandler will handle event FinishingQuestEvent
	 */
	public void handleFinishQuest(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		ProtoPlayer.FinishQuest fq = ProtoPlayer.FinishQuest.parseFrom(cocoon.dat);
		
		ProtoPlayer.FinishQuestAns.Builder fqa = ProtoPlayer.FinishQuestAns.newBuilder();
		fqa.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			fqa.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			PlayerInfo player = pm.getPlayer(playerId);
			
			// TODO: handle the case of current quest has been changed!
			if (player == null) {
				fqa.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else if (player.getQuest(fq.getQuestId()) == null) {
				fqa.setErrCode(eErrorCode.UNKNOWN_QUEST);
			} else {
				FinishingQuestEvent evt = new FinishingQuestEvent(player, fq.getQuestId(), fqa);
				
				getEventBus().post(evt);
				
				if (evt.retVal != eErrorCode.OK) {
					fqa.setErrCode(evt.retVal);
				} else {
					getEventBus().post(new QuestFinishedEvent(player, fq.getQuestId()));
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, fqa.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + fqa.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	public void handleUseItem(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		ProtoPlayer.UseItemReq req = ProtoPlayer.UseItemReq.parseFrom(cocoon.dat);
		
		ProtoPlayer.UseItemAns.Builder uia = ProtoPlayer.UseItemAns.newBuilder();
		uia.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			uia.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			PlayerInfo player = pm.getPlayer(playerId);
			if (player == null) {
				uia.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				long itemId = req.getItemId();
				int itemCfgNo = req.getItemCfgNo();
				// stackable items are checked by config number, others by item id
				ItemAttrCfg.Row row = ItemAttrCfg.getInst().getAttr(itemCfgNo);
				if (row == null || (!row.stackable && !player.haveItemInBackpack(itemId))
						|| (row.stackable && !player.haveItemInBackpack(itemCfgNo, 1))) {
					uia.setErrCode(eErrorCode.NO_THIS_ITEM);
				} else {
					UseItemEvent evt = new UseItemEvent(player, req, uia);
					getEventBus().post(evt);

					if (evt.result.getErrCode() == eErrorCode.OK) {
						// currently only consume one item
						player.removeItem(itemId, itemCfgNo, 1);
					}
					uia.addUseEffects(MyVariant.newBuilder().setName("cfg_no_of_used_item").setValType("i4").setValI4(itemCfgNo));
				}
			}
		}

		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, uia.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + uia.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	// item interact
	public void handleItemInteract(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		ProtoPlayer.UseItemReq req = ProtoPlayer.UseItemReq.parseFrom(cocoon.dat);
		
		ProtoPlayer.UseItemAns.Builder uia = ProtoPlayer.UseItemAns.newBuilder();
		uia.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			uia.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			PlayerInfo player = pm.getPlayer(playerId);
			if (player == null) {
				uia.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				NumPair np = req.getLocation();
				if (player.hasPassed(np.getM(), np.getN())) {
					uia.setErrCode(eErrorCode.HAS_PASSED);
				} else {
					ScenePos pos = player.travel(np.getM(), np.getN(), 1);
					
					PlayerService.saveScene(player, np.getM(), np.getN(), pos);
				}
			}			
		}

		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, uia.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + uia.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	public void handleEquipPutOn(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		ProtoPlayer.UseItemReq req = ProtoPlayer.UseItemReq.parseFrom(cocoon.dat);
		
		ProtoPlayer.UseItemAns.Builder uia = ProtoPlayer.UseItemAns.newBuilder();
		uia.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			uia.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			PlayerInfo player = pm.getPlayer(playerId);
			if (player == null) {
				uia.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				eErrorCode ec = player.putOnItem(req.getItemId(), req.getWhichPet());
				if (ec != eErrorCode.OK) {
					uia.setErrCode(ec);
				} else {
					getEventBus().post(new EquipPutOnEvent(player, req.getItemId()));
				}
			}
		}

		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, uia.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + uia.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	public void handleEquipGetOff(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		ProtoPlayer.UseItemReq req = ProtoPlayer.UseItemReq.parseFrom(cocoon.dat);
		
		ProtoPlayer.UseItemAns.Builder uia = ProtoPlayer.UseItemAns.newBuilder();
		uia.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			uia.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			PlayerInfo player = pm.getPlayer(playerId);
			if (player == null) {
				uia.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				if (!player.getOffItem(req.getItemId(), req.getWhichPet())) {
					uia.setErrCode(eErrorCode.FAILED);
				}
			}
		}

		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, uia.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + uia.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	public void handleGetKnapsack(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		ProtoPlayer.UseItemAns.Builder uia = ProtoPlayer.UseItemAns.newBuilder();
		uia.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			uia.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			PlayerInfo player = pm.getPlayer(playerId);
			if (player == null) {
				uia.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				for (ProtoPlayer.NetItem.Builder ite : player.itemsToNet()) {
					uia.addItems(ite);
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, uia.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + uia.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	public void handleGetArmedItems(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		ProtoPlayer.GetArmedItemsAns.Builder soap = ProtoPlayer.GetArmedItemsAns.newBuilder();
		soap.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			soap.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			final PlayerInfo player = pm.getPlayer(playerId);
			if (player == null) {
				soap.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				player.petsArmedItemsToNet(soap);
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, soap.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + soap.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	public void handleChallenge(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
		ProtoPlayer.ChallengeReq req = ProtoPlayer.ChallengeReq.parseFrom(cocoon.dat);
		
		ProtoPlayer.ChallengeAns.Builder soap = ProtoPlayer.ChallengeAns.newBuilder();
		soap.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		do {
			if (!cm.isChannelTrusted(channel)) {
				soap.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			} else {
				long playerId = cm.getPlayerId(channel);
				PlayerManager pm = PlayerManager.getInst();
				PlayerInfo player = pm.getPlayer(playerId);
				if (player == null) {
					soap.setErrCode(eErrorCode.INTERNAL_ERROR);
				} else {
					BattleInfo lastBattle = player.getLastBattle();
					if (lastBattle != null) {
						MilitaryStat stat = lastBattle.getStat();
						if (System.currentTimeMillis() - stat.getEngageTime() < 5) {
							soap.setErrCode(eErrorCode.BATTLE_TOO_OFTEN);
							break;
						}
					}

					int m = req.getLocation().getM();
					int n = req.getLocation().getN();

					// check scene config
					SceneCfg.Row row = SceneCfg.getInst().getById(m);
					SceneDetailCfg.Row detailRow = SceneDetailCfg.getInst().get(m, n);
					if (row == null || detailRow == null) {
						soap.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
						break;
					}
					
					// check vigor constraints
					int vigorCost = detailRow.vigorCost;
					if (player.getVigor() < vigorCost) {
						soap.setErrCode(eErrorCode.NOT_ENOUGH_VIGOR);
						break;
					}
					
					// get rival to fight
					// TODO: check N constraints
					long rivalId = req.getDefender();
					PlayerInfo rival = null;
					if (req.getEtype() == eBattleType.BT_PVP) {
						rival = pm.getPlayer(rivalId);
						if (rival == null) {
							soap.setErrCode(eErrorCode.NO_THIS_PLAYER);
							break;
						}
						if (rival.hasShield()) {
							soap.setErrCode(eErrorCode.SHIELD_GUARDED);
							break;
						}
					} else {
						if(!player.canSceneFightToday(m, n)){
							soap.setErrCode(eErrorCode.CANNOT_CHALLENGE_ANYMORE_TODAY);
							break;
						}
						
						rivalId = detailRow.boss;
					}

					long battleId = uniIdGen.getId();
					MilitaryStat.Builder battleInfo = MilitaryStat.newBuilder()
							.setBattleId(battleId).setChallengerId(playerId).setDefenderId(rivalId)
							.setEngageTime(System.currentTimeMillis())
							.setLocation(req.getLocation())
							.setEtype(req.getEtype());

					battleInfo.addTroops1(player.toNet());
					TIntLongIterator ipp = player.getSelectedPets().iterator();
					while (ipp.hasNext()) {
						ipp.advance();
						long pp1 = ipp.value();
						Pet wp = player.getPet(pp1);
						if (wp == null)
							continue;

						battleInfo.addTroops1(wp.toNet());
						battleInfo.addLineup1(LineupPos.newBuilder().setPos(ipp.key()).setPetId(pp1));
					}

					if (req.getEtype() == eBattleType.BT_PVP) {
						battleInfo.addTroops2(rival.toNet());
						TIntLongIterator ip = rival.getSelectedPets().iterator();
						while (ip.hasNext()) {
							ip.advance();
							long pp = ip.value();
							Pet wp = rival.getPet(pp);
							if (wp == null)
								continue;

							battleInfo.addTroops2(wp.toNet());
							battleInfo.addLineup2(LineupPos.newBuilder().setPos(ip.key()).setPetId(pp));
						}
					} else {
						int prior = 1;
						for (int npc_no : detailRow.monsters.toArray()) {
							Pet npc = NpcCfg.getInst().getNpc(npc_no);
							if (npc == null)
								continue;

							battleInfo.addTroops2(npc.toNet());
							battleInfo.addLineup2(LineupPos.newBuilder().setPos(prior++).setPetId(npc.getId()));
						}
					}

					BattleInfo bi = new BattleInfo();
					bi.setId(battleId);
					bi.setSeed(Utils.rangedRand(10000, 99999));
					bi.setVigorCost(vigorCost);
					bi.setStat(battleInfo.build());
					player.addBattle(bi);

					PlayerService.saveBattle(bi);
					PlayerService.saveStartLineup(player);

					soap.setMilitary(battleInfo).setSeed(bi.getSeed());
				}
			}
		} while (false);
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, soap.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + soap.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	// called by the engaging player
	public void handleSubmitBattle(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		ProtoPlayer.BattleReport report = ProtoPlayer.BattleReport.parseFrom(cocoon.dat);
		
		ProtoPlayer.FinishQuestAns.Builder soap = ProtoPlayer.FinishQuestAns.newBuilder();
		soap.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(channel)) {
			soap.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		} else {
			long playerId = cm.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			PlayerInfo player = pm.getPlayer(playerId);
			if (player == null) {
				soap.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				BattleInfo bi = player.getBattle(report.getBattleId());
				if (bi == null) {
					soap.setErrCode(eErrorCode.NO_SUCH_BATTLE);
				} else {
					bi.setOutcome(report.getOutcome());
					bi.setGround(report.getGround());
					bi.setInputs(report.getInputs());

					PlayerService.updateBattle(bi);

					eBattleType etype = bi.getStat().getEtype(); 
					if (etype == eBattleType.BT_HUNT) {
						getEventBus().post(new HuntOverEvent(player, report.getBattleId()));
					} else if (etype == eBattleType.BT_ARENA) {
						getEventBus().post(new ArenaFightOverEvent(player, report.getBattleId()));
					} else {
						player.addVigor(-bi.getVigorCost());

						getEventBus().post(new BattleOverEvent(player, report.getBattleId(), soap));
					}
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, soap.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + soap.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	/* Invoker of this interface should fire an event to notify all stuff working with quest!
	 * This util interface isn't observable.
	 */
	public void pushQuestUpdate(long playerId, Quest quest, eQuestStatus new_status){
		ProtoPlayer.QuestChange.Builder skill = ProtoPlayer.QuestChange.newBuilder()
				.setQuest(quest.toNet());
		
		ChannelManager cm = ChannelManager.getInst();
		Channel channel = cm.getChannel(playerId);
		if (!cm.isChannelTrusted(channel)) {
			return;
		}
		
		Cocoon ans = new Cocoon(808, uniIdGen.getId(), (byte) 0, skill.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.PUSH_QUESTS_UPDATED + "]: quest[" + skill.getQuest().getCfgNo() + "] new status["
				+ skill.getQuest().getStatus() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	public void pushModuleStateChanged(long playerId, int mNo, int state){
		eFunctionModule mn = eFunctionModule.valueOf(mNo);
		if(mn == null)
			return;
		
		eModuleState ms = eModuleState.valueOf(state);
		if(ms == null)
			return;
		
		ChannelManager cm = ChannelManager.getInst();
		Channel channel = cm.getChannel(playerId);
		if (!cm.isChannelTrusted(channel)) {
			return;
		}
		
		ProtoPlayer.ModuleChange.Builder skill = ProtoPlayer.ModuleChange.newBuilder()
				.setModule(mn).setState(ms);
		
		Cocoon ans = new Cocoon(813, uniIdGen.getId(), (byte) 0, skill.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.PUSH_NEW_FUNCTION_UNLOCKED + "]: " + mn + " to [" + channel.getRemoteAddress() + "]");
	}
	
}
