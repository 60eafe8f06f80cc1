package com.belrilix.game.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.HuntManager;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.events.PlayerRechargeEvent;
import com.belrilix.common.events.UpgradeEvent;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.NumPair;
import com.belrilix.common.protocol.ProtoBasis.SingleInt;
import com.belrilix.common.protocol.ProtoBasis.SingleLong;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoLegion.CreateLegionAns;
import com.belrilix.common.protocol.ProtoLegion.RankedLegions;
import com.belrilix.common.protocol.ProtoLegion.RankedLegions.SimpleLegion;
import com.belrilix.common.protocol.ProtoPlayer.AllAmuletSlotStates;
import com.belrilix.common.protocol.ProtoPlayer.CraftItemAns;
import com.belrilix.common.protocol.ProtoPlayer.CraftItemReq;
import com.belrilix.common.protocol.ProtoPlayer.Creature;
import com.belrilix.common.protocol.ProtoPlayer.ExploreInfoAns;
import com.belrilix.common.protocol.ProtoPlayer.GrowUpAns;
import com.belrilix.common.protocol.ProtoPlayer.HuntInfoAns;
import com.belrilix.common.protocol.ProtoPlayer.NetAttr;
import com.belrilix.common.protocol.ProtoPlayer.NetCreature;
import com.belrilix.common.protocol.ProtoPlayer.NetZodiac;
import com.belrilix.common.protocol.ProtoPlayer.ResAmount;
import com.belrilix.common.protocol.ProtoPlayer.StrengthenInfo;
import com.belrilix.common.protocol.ProtoPlayer.ZodiacInfoAns;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.common.util.IdGen;
import com.belrilix.common.util.Utils;
import com.belrilix.game.designer.ItemCraftCfg;
import com.belrilix.game.persist.PetService;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class World {
	private final static Logger logger = Logger.getLogger(World.class);

	private GameServer server;
	private IdGen uniIdGen;

	public IdGen getUniIdGen() {
		return uniIdGen;
	}

	public void handleGetRes(Channel channel, Cocoon cocoon) {
		NetCreature.Builder ans = NetCreature.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channelMgr = ChannelManager.getInst();
		if (!channelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long playerID = channelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(playerID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				ans.setPlayer(Creature.newBuilder()
						.setLevel(player.getLevel())
						.setVigor(player.getVigor())
						.setXp(player.getXp())
						.setCombatPower(player.getCombatPower())
						.setRemainNumGoldBuy(player.getBuyGoldRemainNum())
						.setRemainNumVigorBuy(player.getBuyVigorRemainNum())
						.addRes(ResAmount.newBuilder().setEtype(eResType.RT_REAL_COIN)
								.setAmount(player.getRes(2)))
						.addRes(ResAmount.newBuilder().setEtype(eResType.RT_VIRTUAL_COIN)
								.setAmount(player.getRes(1))));
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode() + "] to ["
				+ channel.getRemoteAddress() + "]");
	}

	public void handleStrengthenItemKind(Channel channel, Cocoon cocoon)
			throws InvalidProtocolBufferException {
		SingleInt req = SingleInt.parseFrom(cocoon.dat);

		StrengthenInfo.Builder ans = StrengthenInfo.newBuilder()
				.setErrCode(eErrorCode.OK);
		ChannelManager channelMgr = ChannelManager.getInst();
		if (!channelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long playerID = channelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(playerID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				int magicKind = req.getNum();
				eErrorCode result = player.strengthenItemKind(magicKind);
				if (result != eErrorCode.OK) {
					ans.setErrCode(result);
				} else { // strengthen success, collect then send
					ans.addKindLevel(NumPair.newBuilder().setM(magicKind)
							.setN(player.getStengthenLevel(magicKind)));
				}
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public void handleGetStrengthenInfo(Channel channel, Cocoon cocoon) {
		StrengthenInfo.Builder ans = StrengthenInfo.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channelMgr = ChannelManager.getInst();
		if (!channelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long playerID = channelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(playerID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				player.strengthenToNet(ans); // collect then send
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public TIntIntMap determineRewards(List<int[]> pool, int rolls) {
		TIntIntMap result = new TIntIntHashMap();
		for (int i = 0; i < rolls; ++i)
			for (int[] p : pool) { // p = {id, n, q}
				if (p.length != 3)
					continue;
				if (Utils.hitQ(p[2], 1000))
					result.put(p[0], p[1]);
			}
		return result;
	}

	public void handleGetKnapsackSpace(Channel channel, Cocoon cocoon) {
		ExploreInfoAns.Builder ans = ExploreInfoAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channnelMgr = ChannelManager.getInst();
		if (!channnelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long myID = channnelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(myID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				ans.setRemainNum(player.getBackpackSpace());
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public void handleCraftItem(Channel channel, Cocoon cocoon)
			throws InvalidProtocolBufferException {
		CraftItemReq req = CraftItemReq.parseFrom(cocoon.dat);

		CraftItemAns.Builder ans = CraftItemAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channnelMgr = ChannelManager.getInst();
		if (!channnelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long myID = channnelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(myID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				int tid = req.getToCratedItem();
				player.craftItem(tid, req.getRawItemId(), ans);

				if (ans.getErrCode() == eErrorCode.OK) {
					ItemCraftCfg.Row row = ItemCraftCfg.getInst().get(tid);
					TIntIntIterator iter = row.ingredients.iterator();
					while (iter.hasNext()) {
						iter.advance();
						int id = iter.key();

						ans.addStuffNum(NumPair.newBuilder().setM(id)
								.setN(player.getItemNum(id)));
					}
					ans.setRes(player.getRes(1))
							.setItemNum(player.getItemNum(row.equip));
				}
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public void handleGetRankedLegions(Channel channel, Cocoon cocoon)
			throws InvalidProtocolBufferException {
		NumPair req = NumPair.parseFrom(cocoon.dat);

		RankedLegions.Builder ans = RankedLegions.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channnelMgr = ChannelManager.getInst();
		if (!channnelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long myID = channnelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(myID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				int start = req.getM();
				int n = req.getN();
				if (start <= 0 || n <= 0) {
					ans.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
				} else {
					List<Legion> ranked = LegionManager.getInst().getRankedLegions();
					int nStop = start + n;
					int i = 1;
					for (Legion l : ranked) {
						if (i < start) {
							++i;
							continue;
						} else if (i >= nStop) {
							break;
						} else {
							ans.addLegions(SimpleLegion.newBuilder()
									.setLegionId(l.getId())
									.setRank(l.getRank())
									.setCombatPower(l.getTotalCombatPower())
									.setCurMemberNum(l.getMemberNum())
									.setMaxMemberNum(l.getCapacity())
									.setName(l.getName())
									.setChieftainName(
											l.getChieftain().getPlayer().getName()));
							++i;
						}
					}

					Legion ourLegion = LegionManager.getInst().getLegionBelongTo(
							player.getId());
					if (ourLegion != null) {
						ans.setOurRanking(SimpleLegion
								.newBuilder()
								.setLegionId(ourLegion.getId())
								.setRank(ourLegion.getRank())
								.setCombatPower(ourLegion.getTotalCombatPower())
								.setCurMemberNum(ourLegion.getMemberNum())
								.setMaxMemberNum(ourLegion.getCapacity())
								.setName(ourLegion.getName())
								.setChieftainName(
										ourLegion.getChieftain().getPlayer().getName()));
					}
				}
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public void handleGetLegion(Channel channel, Cocoon cocoon) {
		CreateLegionAns.Builder ans = CreateLegionAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channnelMgr = ChannelManager.getInst();
		if (!channnelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long myID = channnelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(myID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				Legion l = LegionManager.getInst().getLegionBelongTo(player.getId());
				if (l == null) {
					ans.setErrCode(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
				} else {
					ans.setLegion(l.toNet());
				}
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public void handleGetHuntInfo(Channel channel, Cocoon cocoon) {
		HuntInfoAns.Builder ans = HuntInfoAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channelMgr = ChannelManager.getInst();
		if (!channelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long playerID = channelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(playerID);
			if (player == null)
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			else {
				HuntManager hm = HuntManager.getInst();
				List<NumPair.Builder> data = hm.getHuntInfo(player);
				for (NumPair.Builder np : data)
					ans.addHuntRemainNum(np);
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public void handleGetEmbedStateBatch(Channel channel, Cocoon cocoon)
			throws InvalidProtocolBufferException {
		AllAmuletSlotStates.Builder ans = AllAmuletSlotStates.newBuilder()
				.setErrCode(eErrorCode.OK);
		ChannelManager channelMgr = ChannelManager.getInst();
		if (!channelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long playerID = channelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(playerID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				for (Pet pet : player.getPets()) {
					AllAmuletSlotStates.PetSlot.Builder slot = AllAmuletSlotStates.PetSlot
							.newBuilder().setPetId(pet.getId());
					for (NumPair.Builder np : pet.amuletsToNet())
						slot.addSlotState(np);
					ans.addSlots(slot);
				}
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public void handleGetZodiacInfo(Channel channel, Cocoon cocoon) {
		ZodiacInfoAns.Builder ans = ZodiacInfoAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channelMgr = ChannelManager.getInst();
		if (!channelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long playerID = channelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(playerID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				for (NetZodiac.Builder z : player.ZodiacToNet())
					ans.addZodiacs(z);
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public void handleTest(Channel channel, Cocoon cocoon, eCommand command)
			throws InvalidProtocolBufferException {
		SingleInt req = SingleInt.parseFrom(cocoon.dat);

		CommonAns.Builder ans = CommonAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channelMgr = ChannelManager.getInst();
		if (!channelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long playerID = channelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(playerID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				int num = req.getNum();
				if (command == eCommand.TEST_ADD_GOLD) {
					player.addRes(1, num);
				} else if (command == eCommand.TEST_RECHARGE) {
					player.addRes(2, num);
					getEventBus().post(new PlayerRechargeEvent(player, num));
				} else if (command == eCommand.TEST_SET_VIGOR) {
					player.addVigor(num);
				} else if (command == eCommand.TEST_SET_LEVEL) {
					player.setLevel(num);
					getEventBus().post(new UpgradeEvent(player, num));
				} else if (command == eCommand.TEST_SET_VIP) {
					player.setVipLevel(num);
				}
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}

	public void handleGrowUp(Channel channel, Cocoon cocoon)
			throws InvalidProtocolBufferException {
		SingleLong req = SingleLong.parseFrom(cocoon.dat);

		GrowUpAns.Builder ans = GrowUpAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager channelMgr = ChannelManager.getInst();
		if (!channelMgr.isChannelTrusted(channel))
			ans.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		else {
			PlayerInfo player = null;
			long playerID = channelMgr.getPlayerId(channel);
			PlayerManager pm = PlayerManager.getInst();
			player = pm.getPlayer(playerID);
			if (player == null) {
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
			} else {
				Pet pet = player.getPet(req.getNum());
				if (pet == null) {
					ans.setErrCode(eErrorCode.NO_THIS_PET);
				} else {
					eErrorCode result = pet.growUp();
					if (result != eErrorCode.OK) {
						ans.setErrCode(result);
					} else { // grown up, persist then send
						PetService.savePet(pet);
						ans.setGrowth(pet.getGrowth()).setCombatPower((int) pet.getCombatPower());
						for (NetAttr.Builder attr : pet.attrsToNet())
							ans.addAttrs(attr);
					}
				}
			}
		}

		Cocoon out = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build()
				.toByteArray());
		server.fly(out, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ans.getErrCode()
				+ "] to [" + channel.getRemoteAddress() + "]");
	}
}
