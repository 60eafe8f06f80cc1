package com.belrilix.game.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.mail.MailInfo;
import com.belrilix.common.domain.mail.MailRecipient;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.FriendSystem;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.domain.manager.RankingSystem;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.MyVariant;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.CombatPowerRanking;
import com.belrilix.common.protocol.ProtoPlayer.eMakeFriendReply;
import com.belrilix.common.protocol.ProtoPlayer.eRankingType;
import com.belrilix.common.util.IdGen;
import com.belrilix.game.designer.ArenaRewards;
import com.belrilix.game.designer.GlobalDict;
import com.belrilix.game.persist.PlayerService;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.TLongList;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * Request handlers for rankings, arena rivals, reward mail and friendships. Each one parses the
 * request, checks that the channel is trusted, resolves the caller's PlayerInfo, and always
 * replies on the same channel.
 */
public class World{

	private static final Logger logger = Logger.getLogger(World.class);
	private IdGen uniIdGen;//用于生成唯一id

	/**
	 * Maps a player name to a player id, so friend requests can be made by name.
	 */
	private Map<String, Long> namingDict = new HashMap<>();
	private GameServer server;

	public void handleGetRanking(Channel ch, Cocoon co) throws InvalidProtocolBufferException
	{
		// Parsing runs before the trust check, so malformed data throws out of the handler and no
		// reply is sent.
		ProtoPlayer.GetRankingReq msg = ProtoPlayer.GetRankingReq.parseFrom(co.dat);
		ProtoPlayer.GetRankingAns.Builder ansB = ProtoPlayer.GetRankingAns.newBuilder().setErrCode(eErrorCode.OK);

		ChannelManager chMgr = ChannelManager.getInst();
		// An untrusted channel gets WARNING_PRIVACY_LEAK and nothing else. The player id is only
		// read after this check.
		if (!chMgr.isChannelTrusted(ch))
		{
			ansB.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else
		{
			long pid = chMgr.getPlayerId(ch);
			PlayerManager pMgr = PlayerManager.getInst();
			PlayerInfo self = pMgr.getPlayer(pid);
			// The channel is bound to an id that PlayerManager cannot resolve, and this is
			// reported as INTERNAL_ERROR.
			if (self == null)
			{
				ansB.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else
			{
				eRankingType tp = msg.getWhichRank();
				ansB.setWhichRank(tp);
				int topLimit = GlobalDict.getInst().getValAsInt(2, 30);
				if (tp == eRankingType.RK_ARENA)
				{
					TLongList top = RankingSystem.getInst().getTop();
					TLongIterator itr = top.iterator();
					int order = 1;
					while (itr.hasNext())
					{
						long uid = itr.next();
						PlayerInfo ek = pMgr.getPlayer(uid);
						if (ek == null)
						{
							continue;
						}

						// The order counter only advances on added rows, so players missing from
						// PlayerManager shift everyone below them up one place relative to
						// RankingSystem. This list is not capped by topLimit.
						ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(order++).setPlayerId(uid).setName(ek.getName())
								.setPlayerLevel(ek.getLevel()).setCombatPower(ek.getCombatPower()));
					}

					// An order of 0 means the caller is not ranked, and MyRanking is then left
					// unset.
					int se = RankingSystem.getInst().getOrder(pid);
					if (se != 0)
					{
						ansB.setMyRanking(CombatPowerRanking.newBuilder().setOrder(se).setPlayerId(pid).setName(self.getName())
								.setCombatPower(self.getCombatPower()).setPeakOrder(self.getPeakOrder()));
					}
				}
				else if (tp == eRankingType.RK_LEVEL)
				{
					int order = 1;
					List<PlayerInfo> rk = pMgr.getRankingByLevel();
					for (PlayerInfo ek : rk)
					{
						ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(order++).setPlayerId(ek.getId())
								.setName(ek.getName()).setPlayerLevel(ek.getLevel()));
						// The order is incremented before this test, so with topLimit 30 the loop
						// breaks after the 30th row. A topLimit of 0 or less still lets one row
						// through.
						if (order > topLimit)
						{
							break;
						}
					}

					ansB.setMyRanking(CombatPowerRanking.newBuilder().setOrder(pMgr.getMyLevelRank(self)).setPlayerId(pid)
							.setName(self.getName()).setPlayerLevel(self.getLevel()));
				}
				else if (tp == eRankingType.RK_COMBAT_POWER)
				{
					int order = 1;
					List<PlayerInfo> rk = pMgr.getRankingByCombatPower();
					for (PlayerInfo ek : rk)
					{
						ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(order++).setPlayerId(ek.getId())
								.setName(ek.getName()).setCombatPower(ek.getCombatPower()));
						if (order > topLimit)
						{
							break;
						}
					}

					ansB.setMyRanking(CombatPowerRanking.newBuilder().setOrder(pMgr.getMyCombatPowerRank(self)).setPlayerId(pid)
							.setName(self.getName()).setCombatPower(self.getCombatPower()));
				}
				else if (tp == eRankingType.RK_GROWTH)
				{
					int order = 1;
					List<PlayerInfo> rk = pMgr.getRankingByTotalGrowth();
					for (PlayerInfo ek : rk)
					{
						ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(order++).setPlayerId(ek.getId())
								.setName(ek.getName()).setTotalGrowth(ek.getTotalGrowth()));

						if (order > topLimit)
						{
							break;
						}
					}
					ansB.setMyRanking(CombatPowerRanking.newBuilder().setOrder(pMgr.getMyTotalGrowthRank(self)).setPlayerId(pid)
							.setName(self.getName()));
				}
			}
		}

		// A reply goes out for every outcome, error codes included, on the request's cmdType and
		// cmdId.
		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());
		server.fly(so, ch, true);

		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");
	}

	public void issueGiftGouponMail()
	{
		for (ArenaRewards.Row k : ArenaRewards.getInst().getContents())
		{
			// Each ArenaRewards row gets one mail with a fresh id. That same MailInfo object is
			// handed to every recipient of the row.
			MailInfo mail = new MailInfo();
			long mailId = uniIdGen.getId();
			mail.setId(mailId);
			mail.setMailType(13);
			mail.setSenderId(0L);
			mail.setSendTime(new Date());
			mail.setOriginal(ProtoPlayer.NetMail.newBuilder().setId(mailId)
					.addArgs(MyVariant.newBuilder().setName("gold").setValType("i4").setValI4(k.gold))
					.addArgs(MyVariant.newBuilder().setName("diamond").setValType("i4").setValI4(k.diamond))
					.addArgs(MyVariant.newBuilder().setName("glory").setValType("i4").setValI4(k.glory)).build());

			List<MailRecipient> recipients = new ArrayList<MailRecipient>();
			// rankRange is inclusive at both ends, so [4, 10] covers 7 ranks. Ranks with no player
			// are skipped.
			for (int i = k.rankRange[0]; i <= k.rankRange[1]; ++i)
			{
				Long pid = RankingSystem.getInst().getPlayerId(i);
				if (pid == null)
				{
					continue;
				}

				MailRecipient e = new MailRecipient();
				e.setMailId(mailId);
				e.setPlayerId(pid);
				e.setForwarderId(0L);
				e.setStatus(0);
				recipients.add(e);

				// Recipients not loaded in PlayerManager still get a persisted recipient row, but
				// nothing is added in memory.
				PlayerInfo retipient = PlayerManager.getInst().getPlayer(pid);
				if (retipient != null)
				{
					retipient.addMail(mail);

					/*
					 * 判断接收者是否在线，发送邮件
					 */
					retipient.sendMail(mail);
				}
			}

			// A row whose range matched nobody is never saved, although its id was already
			// consumed.
			if(!recipients.isEmpty())
				PlayerService.saveMail(mail, recipients);
		}
	}

	public void handleExchangeAwards(Channel ch, Cocoon co) throws InvalidProtocolBufferException
	{
		ProtoPlayer.MarkAsReadReq msg = ProtoPlayer.MarkAsReadReq.parseFrom(co.dat);
		ProtoPlayer.FinishQuestAns.Builder ansB = ProtoPlayer.FinishQuestAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager chMgr = ChannelManager.getInst();
		if (!chMgr.isChannelTrusted(ch))
		{
			ansB.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else
		{
			long pid = chMgr.getPlayerId(ch);
			PlayerManager pMgr = PlayerManager.getInst();
			PlayerInfo player = pMgr.getPlayer(pid);

			if (player == null)
			{
				ansB.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else
			{

				// In-memory state is updated first. The whole requested id list is then persisted,
				// whatever markMailAsRead did with each id.
				for(Long i: msg.getIdsList())
				{
					player.markMailAsRead(i);
				}

				/*
				 * 标记已读邮件
				 */
				PlayerService.updateMailAsRead(pid, msg.getIdsList());

			}
		}

		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());
		server.fly(so, ch, true);
		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");
	}

	/**
	 * 
	 * 1、请求竞技场对手
	 * 
	 */
	public void handleGetRivalGroup(Channel ch, Cocoon co)
	{
		ProtoPlayer.GetRankingAns.Builder ansB = ProtoPlayer.GetRankingAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager chMgr = ChannelManager.getInst();
		if (!chMgr.isChannelTrusted(ch))
		{
			ansB.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else
		{
			long pid = chMgr.getPlayerId(ch);
			PlayerManager pMgr = PlayerManager.getInst();
			PlayerInfo player = pMgr.getPlayer(pid);

			if (player == null)
			{
				ansB.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else
			{
				for (PlayerInfo i : recommendRivalsFor(player))
				{
					// Rivals with order 0 are left out of the list. The caller's own order at the
					// next step may still be 0.
					int k = RankingSystem.getInst().getOrder(i.getId());
					if (k == 0)
					{
						continue;
					}

					ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(k).setPlayerId(i.getId())
							.setCfgNo(i.getCfgNo()).setName(i.getName()).setCombatPower(i.getCombatPower())
							.setPlayerLevel(i.getLevel()).setPeakOrder(i.getPeakOrder()));
				}
				ansB.setMyRanking(CombatPowerRanking.newBuilder().setOrder(RankingSystem.getInst().getOrder(pid)).setPlayerId(pid)
						.setName(player.getName()).setCombatPower(player.getCombatPower()).setPlayerLevel(player.getLevel())
						.setPeakOrder(player.getPeakOrder()));

				// This runs before the remaining count is read, and its return value is not used
				// here.
				player.canArenaFightToday();
				ansB.setRemainNum(player.getArenaFightRemainNum());
			}
		}

		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());
		server.fly(so, ch, true);

		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");
	}

	/*
	 * 对手的名次范围和数量从全局配置中读取
	 */
	private List<PlayerInfo> recommendRivalsFor(PlayerInfo me)
	{
		// The last two config values become upperLimit and candidateNum of recommendPlayerFor.
		return recommendPlayerFor(me, GlobalDict.getInst().getValAsInt(3, 1000),
				GlobalDict.getInst().getValAsInt(4, 100), GlobalDict.getInst().getValAsInt(5, 6));
	}

	/**
	 * 从名次在我之前的玩家中随机挑选候选者，人数不足时全部返回
	 * 
	 * @param me
	 * @param arenaAmount
	 * @param upperLimit
	 * @param candidateNum
	 *            候选者数量
	 */
	private List<PlayerInfo> recommendPlayerFor(PlayerInfo me, int arenaAmount, int upperLimit, int candidateNum)
	{
		// The list is shuffled in place, so the order RankingSystem returned is lost.
		List<PlayerInfo> k = RankingSystem.getInst().getBeforeByOrder(me, upperLimit);
		Collections.shuffle(k);

		List<PlayerInfo> candidates = new ArrayList<PlayerInfo>();
		try
		{
			// When fewer players are available, the out-of-bounds exception ends the loop early.
			// The result size is the smaller of candidateNum and k.size(), so 3 players with
			// candidateNum 6 gives 3.
			for (int i = 0; i < candidateNum; ++i)
			{
				candidates.add(k.get(i));
			}
		}
		catch (IndexOutOfBoundsException e)
		{

		}
		return candidates;
	}

	/**
	 * 
	 * 1、加好友请求
	 * 
	 */
	public void handleMakeFriend(Channel ch, Cocoon co) throws InvalidProtocolBufferException
	{
		ProtoPlayer.MakeFriendReq msg = ProtoPlayer.MakeFriendReq.parseFrom(co.dat);
		ProtoBasis.CommonAns.Builder ansB = ProtoBasis.CommonAns.newBuilder().setErrCode(eErrorCode.OK);

		ChannelManager chMgr = ChannelManager.getInst();
		if (!chMgr.isChannelTrusted(ch))
		{
			ansB.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else
		{
			long pid = chMgr.getPlayerId(ch);
			PlayerManager pMgr = PlayerManager.getInst();
			PlayerInfo player = pMgr.getPlayer(pid);

			if (player == null)
			{
				ansB.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else
			{
				/*
				 * 把目标玩家的ID和昵称都取出来
				 */
				final TLongSet whom2MakeFriend = new TLongHashSet();
				for (Long i : msg.getFriendIdList())
				{
					whom2MakeFriend.add(i);
				}
				for (String i : msg.getFriendNameList())
				{
					// Names not in namingDict are ignored silently.
					if (namingDict.containsKey(i))
					{
						whom2MakeFriend.add(namingDict.get(i));
					}
				}

				whom2MakeFriend.forEach(new TLongProcedure()
				{
					@Override
					public boolean execute(long rv)
					{
						PlayerInfo rv1 = PlayerManager.getInst().getPlayer(rv);
						if (rv1 == null)
						{
							return true;
						}

						FriendSystem.getInst().requestMakeFriend(player, rv);
						return true;
					}
				});
			}
		}

		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());
		server.fly(so, ch, true);

		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");
	}

	/**
	 * 
	 * 1、请求对好友分手
	 * 
	 */
	public void handleDissolveFriendship(Channel ch, Cocoon co) throws InvalidProtocolBufferException
	{
		ProtoPlayer.DissolveFriendship msg = ProtoPlayer.DissolveFriendship.parseFrom(co.dat);
		// The reply reuses the request message type and carries only the error code.
		ProtoPlayer.DissolveFriendship.Builder ansB = ProtoPlayer.DissolveFriendship.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager chMgr = ChannelManager.getInst();
		if (!chMgr.isChannelTrusted(ch))
		{
			ansB.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else
		{
			long pid = chMgr.getPlayerId(ch);
			PlayerManager pMgr = PlayerManager.getInst();
			PlayerInfo player = pMgr.getPlayer(pid);

			if (player == null)
			{
				ansB.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else
			{
				for (Long i : msg.getFriendIdList())
				{
					long friend2Dissolve = i.longValue();
					PlayerInfo friend = PlayerManager.getInst().getPlayer(friend2Dissolve);
					if (friend == null)
					{
						continue;
					}

					FriendSystem.getInst().requestDissolve(player, friend);
				}
			}
		}

		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());
		server.fly(so, ch, true);
		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");
	}

	/**
	 * 
	 * 1、给我推荐潜在的好友吧
	 * 
	 */
	public void handleBlindSeek(Channel ch, Cocoon co) throws InvalidProtocolBufferException
	{
		ProtoPlayer.SeekBlindly msg = ProtoPlayer.SeekBlindly.parseFrom(co.dat);
		ProtoPlayer.RecommendedPlayers.Builder ansB = ProtoPlayer.RecommendedPlayers.newBuilder().setErrCode(eErrorCode.OK);

		ChannelManager chMgr = ChannelManager.getInst();
		if (!chMgr.isChannelTrusted(ch))
		{
			ansB.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else
		{
			long pid = chMgr.getPlayerId(ch);
			PlayerInfo player = PlayerManager.getInst().getPlayer(pid);
			if (player == null)
			{
				ansB.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else
			{
				int candidateNum = msg.getCount();
				// An unset count arrives as 0 and is replaced with 20.
				if (candidateNum == 0)
				{
					candidateNum = 20;
				}
				List<PlayerInfo> candidates = recommendFriendsFor(player, candidateNum);
				for (PlayerInfo i : candidates)
				{
					com.belrilix.common.protocol.ProtoPlayer.SimplePlayer.Builder simPlayer = ProtoPlayer.SimplePlayer.newBuilder()
							.setId(i.getId()).setLevel(i.getLevel()).setName(i.getName());
					for (ProtoPlayer.NetTitle.Builder tt : i.titlesToNet())
					{
						simPlayer.addTitles(tt);
					}
					ansB.addPlayers(simPlayer);
				}
			}
		}

		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());
		server.fly(so, ch, true);

		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");
	}

	private List<PlayerInfo> recommendFriendsFor(PlayerInfo me, int candidateNum)
	{
		// Friend suggestions use upperLimit 5 instead of the arena config values.
		return recommendPlayerFor(me, 500, 5, candidateNum);
	}

	/**
	 * 
	 * 1、自己被别人请求加好友
	 * 
	 */
	public void handleGetFriendRequests(Channel ch, Cocoon co) 
	{
		ProtoPlayer.RecommendedPlayers.Builder ansB = ProtoPlayer.RecommendedPlayers.newBuilder().setErrCode(eErrorCode.OK);

		ChannelManager chMgr = ChannelManager.getInst();
		if (!chMgr.isChannelTrusted(ch))
		{
			ansB.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else
		{
			long pid = chMgr.getPlayerId(ch);
			PlayerInfo player = PlayerManager.getInst().getPlayer(pid);
			if (player == null)
			{
				ansB.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else
			{
				TLongSet friendReqs = FriendSystem.getInst().getFriendReqs(player);
				// A null set means no pending requests, and the reply is then an empty list with
				// OK.
				if (friendReqs != null)
				{
					TLongIterator itr = friendReqs.iterator();
					while (itr.hasNext())
					{
						long sb = itr.next();
						PlayerInfo friend = PlayerManager.getInst().getPlayer(sb);
						if (friend == null)
						{
							continue;
						}

						com.belrilix.common.protocol.ProtoPlayer.SimplePlayer.Builder simPlayer = ProtoPlayer.SimplePlayer.newBuilder()
								.setId(friend.getId()).setLevel(friend.getLevel()).setName(friend.getName());
						for (ProtoPlayer.NetTitle.Builder tt : friend.titlesToNet())
						{
							simPlayer.addTitles(tt);
						}
						ansB.addPlayers(simPlayer);
					}

				}
			}
		}

		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());

		server.fly(so, ch, true);

		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");
	}

	/**
	 * 
	 * 1、同意/拒绝好友请求
	 * 
	 */
	public void handleReplyMakeFriend(Channel ch, Cocoon co) throws InvalidProtocolBufferException
	{
		ProtoPlayer.ReplyMakeFriend msg = ProtoPlayer.ReplyMakeFriend.parseFrom(co.dat);
		ProtoPlayer.ReplyMakeFriend.Builder ansB = ProtoPlayer.ReplyMakeFriend.newBuilder().setErrCode(eErrorCode.OK);

		ChannelManager chMgr = ChannelManager.getInst();
		if (!chMgr.isChannelTrusted(ch))
		{
			ansB.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
		}
		else
		{
			long pid = chMgr.getPlayerId(ch);
			PlayerInfo player = PlayerManager.getInst().getPlayer(pid);
			if (player == null)
			{
				ansB.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else
			{
				FriendSystem friendSystem = FriendSystem.getInst();
				/*
				 * 处理同意好友请求
				 */
				for (Long i : msg.getAccepteesList())
				{
					long agreeToBeFriend = i;
					PlayerInfo friend = PlayerManager.getInst().getPlayer(agreeToBeFriend);
					if (friend == null)
					{
						continue;
					}

					/*
					 * 告诉调用者，已经成功和其成为朋友了
					 */
					if (friendSystem.acceptFriendReq(player, agreeToBeFriend))
					{
						ansB.addAcceptees(agreeToBeFriend);

						pushReplyMakeFriend(player, friend, eMakeFriendReply.FR_AGREE);
					}
				}

				/*
				 * 处理拒绝好友请求
				 */
				for (Long i : msg.getRejecteesList())
				{
					long rejectFriendRequest = i;
					PlayerInfo friend = PlayerManager.getInst().getPlayer(rejectFriendRequest);
					if (friend == null)
					{
						continue;
					}

					// Rejections follow the same rule: unconfirmed ones produce no echo and no
					// push.
					if (friendSystem.rejectFriendReq(player, friend))
					{
						ansB.addRejectees(rejectFriendRequest);

						pushReplyMakeFriend(player, friend, eMakeFriendReply.FR_REJECT);
					}
				}
			}
		}

		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());

		server.fly(so, ch, true);

		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");

	}

}
