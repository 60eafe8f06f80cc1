package com.belrilix.game.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.contract.IHollywood;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.LegionMember;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.battle.ScenePos;
import com.belrilix.common.domain.mail.MailInfo;
import com.belrilix.common.domain.mail.MailRecipient;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.ItemManager;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.IdGen;
import com.belrilix.game.designer.SceneCfg;
import com.belrilix.game.designer.SceneDetailCfg;
import com.belrilix.game.designer.StoreCfg;
import com.belrilix.game.persist.PlayerService;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class World {

    private static final Logger                                     logger       = Logger.getLogger(World.class);
    private GameServer                                              server;
    private IdGen                                                   uniIdGen;
    /**
     * Maps a player name to a player id. It is used to resolve mail recipients by name.
     */
    private Map<String, Long>                                       namingDict   = new HashMap<>();
    /**
     * The pool has no core threads and a SynchronousQueue, so nothing is ever queued. Each task
     * gets an idle thread, or a new one up to twice the processor count. When all threads are
     * busy, CallerRunsPolicy runs the task on the submitting thread, which then blocks for the
     * whole load. Idle threads exit after 60 seconds.
     */
    private ThreadPoolExecutor                                      onDemandExecutor  = new ThreadPoolExecutor(0, 2 * Runtime.getRuntime().availableProcessors(), 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());;

    public void handleMopUp(final Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.MopUpReq req = ProtoPlayer.MopUpReq.parseFrom(cocoon.dat);
        ProtoPlayer.FinishQuestAns.Builder ans = ProtoPlayer.FinishQuestAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        // Only a trusted channel has a player id, so every handler checks this first and answers
        // WARNING_PRIVACY_LEAK otherwise.
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = channelManager.getPlayerId(channel);
            PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                int m = req.getLocation().getM();
                int n = req.getLocation().getN();
                SceneCfg.Row sceneRow = SceneCfg.getInst().getById(m);
                SceneDetailCfg.Row detailRow = SceneDetailCfg.getInst().get(m, n);
                if (sceneRow == null || detailRow == null) {
                    ans.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                } else {
                    // Mop-up needs the stage to have been passed with full stars. A missing scene
                    // or stage row is reported first, with its own code.
                    if (!player.hasPassedWithFullStars(m, n)) {
                        ans.setErrCode(ProtoBasis.eErrorCode.CANNOT_MOP_UP);
                    } else {
                        int times = req.getNum();
                        // A count of zero or below, including an unset field, counts as one run.
                        if (times <= 0) {
                            times = 1;
                        }
                        // The product is computed in long so a huge requested count cannot wrap
                        // around in int. Casting back and comparing catches the overflow: a cost
                        // of 10 with 300,000,000 runs gives 3,000,000,000, which does not fit in
                        // an int, so the request is refused as NOT_ENOUGH_VIGOR instead of passing
                        // the vigor check with a negative cost.
                        long totalVigorCost = (long) detailRow.vigorCost * times;
                        int vigorCost = (int) totalVigorCost;
                        if (vigorCost != totalVigorCost || player.getVigor() < vigorCost) {
                            ans.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_VIGOR);
                        } else {
                            ScenePos scenePos = player.getScenePos(m, n);
                            // The per-stage remaining count is checked only after vigor, so a
                            // player short on both gets NOT_ENOUGH_VIGOR.
                            if (scenePos.getRemainNum() < times) {
                                ans.setErrCode(ProtoBasis.eErrorCode.CANNOT_MOP_UP);
                            } else {
                                // Every check above passes before any state changes, so a refused
                                // mop-up leaves remaining runs, vigor, items, gold and xp
                                // untouched. Keep new checks above this point.
                                scenePos.addRemainNum(-times);
                                scenePos.setLastFightTime(new Date());
                                player.addVigor(-vigorCost);
                                getRewards(player, detailRow.rewards1, times, ans);
                                getRewards(player, detailRow.rewards2, times, ans);
                                getRewards(player, detailRow.rewards3, times, ans);
                                getRewards(player, detailRow.rewards4, times, ans);
                                int gold = detailRow.goldReward * times;
                                int xp = detailRow.xpReward * times;
                                player.addRes(1, gold);
                                player.addXp(xp);
                                ans.setXpReward(xp).addResRewards(ProtoPlayer.ResAmount.newBuilder().setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN).setAmount(gold));
                            }
                        }
                    }
                }
            }
        }
        // A reply is always sent on the request's own command type and id, and errCode carries the
        // outcome of every branch above.
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Expands one reward formula list for the given number of runs and grants the result.
     * acceptRewards fills rewardList. Items go into the answer only when it returns true, and an
     * empty reward map is skipped entirely.
     */
    public void getRewards(PlayerInfo player, List<int[]> rewardFormulaList, int times, ProtoPlayer.FinishQuestAns.Builder ans) {
        List<ItemInfo> rewardList = new ArrayList<>();
        World inst = World.getInst();
        TIntIntMap objMap = inst.determineRewards(rewardFormulaList, times);
        if (!objMap.isEmpty()) {
            if (player.acceptRewards(objMap, rewardList)) {
                for (ItemInfo m : rewardList) {
                    ans.addMaterialRewards(m.toNet());
                }
            }
        }
    }

    public void handleChat(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.Chat req = ProtoPlayer.Chat.parseFrom(cocoon.dat);
        ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        Cocoon wrapper;
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long from = channelManager.getPlayerId(channel);
            PlayerInfo fromPlayer = PlayerManager.getInst().getPlayer(from);
            if (fromPlayer == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else if (fromPlayer.isBanned()) {
                ans.setErrCode(ProtoBasis.eErrorCode.SHUT_UP);
            } else {
                // String.length counts UTF-16 units, so 60 is a limit on characters as Java counts
                // them, not on bytes.
                if (req.getMsg().length() > 60) {
                    ans.setErrCode(ProtoBasis.eErrorCode.TOO_MANY_WORDS);
                } else {
                    ProtoPlayer.eChatScope scope = req.getScope();
                    // Time, sender id, name, level and cfgNo are overwritten on the server, so
                    // whatever the client put in those fields is discarded.
                    ProtoPlayer.Chat.Builder builder = req.toBuilder().
                            setTime(System.currentTimeMillis()).
                            setFrom(from).
                            setFromName(fromPlayer.getName()).
                            setFromLevel(fromPlayer.getLevel()).
                            setFromCfgNo(fromPlayer.getCfgNo()).
                            setScope(scope);
                    Legion leg = LegionManager.getInst().getLegionBelongTo(fromPlayer.getId());
                    if (leg != null) {
                        builder.setFromLegion(leg.getName());
                    }
                    // Private chat reaches the target only while they are online. An unknown id
                    // and an offline player get different error codes, and nothing is stored for
                    // later delivery.
                    if (scope == ProtoPlayer.eChatScope.CS_PRIVATE) {
                        PlayerInfo to = PlayerManager.getInst().getPlayer(req.getTo());
                        if (to == null) {
                            ans.setErrCode(ProtoBasis.eErrorCode.WHOM_TO_SAY);
                        } else {
                            Channel toChannel = channelManager.getChannel(to.getId());
                            if (toChannel == null) {
                                ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_IS_NOT_ONLINE);
                            } else {
                                builder.setToName(to.getName()).setToLevel(to.getLevel());
                                Legion logicalLegion = LegionManager.getInst().getLegionBelongTo(to.getId());
                                if (logicalLegion != null) {
                                    builder.setFromLegion(logicalLegion.getName());
                                }
                                wrapper = new Cocoon(802, uniIdGen.getId(), (byte) 0, builder.build().toByteArray());
                                server.fly(wrapper, toChannel, false);
                                logger.debug("[802] to [" + toChannel.getRemoteAddress() + "]");
                            }
                        }
                    } else if (scope == ProtoPlayer.eChatScope.CS_LEGION) {
                        if (leg == null) {
                            ans.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                        } else {
                            // The wrapper is built once and the same instance is sent to every
                            // online member except the sender. Offline members are skipped.
                            wrapper = new Cocoon(802, uniIdGen.getId(), (byte) 0, builder.build().toByteArray());
                            for (LegionMember lm : leg.getMembers()) {
                                long targetId = lm.getPlayerId();
                                if (targetId == from) {
                                    continue;
                                }
                                Channel legionChannel = channelManager.getChannel(targetId);
                                if (legionChannel != null) {
                                    server.fly(wrapper, legionChannel, false);
                                    logger.debug("[802] to [" + legionChannel.getRemoteAddress() + "]");
                                }
                            }
                        }
                    } else {
                        // Any scope other than private or legion falls through to this broadcast
                        // over all channels.
                        wrapper = new Cocoon(802, uniIdGen.getId(), (byte) 0, builder.build().toByteArray());
                        channelManager.forEachChannel(new IHollywood<Channel>() {
                            @Override
                            public void call(Channel chl) {
                                server.fly(wrapper, chl, false);
                            }
                        }, channel);
                    }
                }
            }
        }
        // This acknowledgement goes to the sender separately from any chat delivered to others. It
        // reports OK even when no other player was online to receive it.
        Cocoon wwrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wwrapper, channel, false);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleSendMail(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.NetMail req = ProtoPlayer.NetMail.parseFrom(cocoon.dat);
        ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long from = channelManager.getPlayerId(channel);
            PlayerInfo fromPlayer = PlayerManager.getInst().getPlayer(from);
            if (fromPlayer == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                List<Long> recipients = new ArrayList<>();
                // Names missing from namingDict are dropped silently. The answer stays OK even if
                // no name resolves, and the mail is still saved with an empty recipient list.
                for(String toName : req.getToList()){
                    Long to = namingDict.get(toName);
                    if(to == null){
                        continue;
                    }
                    recipients.add(to);
                }
                buildPlayerMail(ProtoPlayer.eMailType.MT_PLAYER_MESSAGE,req,from,recipients,uniIdGen.getId());
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * A single MailInfo is shared by every recipient. A recipient row is built for every resolved
     * id, so the save covers players who are not in memory. Only players found in PlayerManager
     * get the mail added and pushed now. The save runs once, after the loop, with all rows.
     */
    private void buildPlayerMail(ProtoPlayer.eMailType mailType,ProtoPlayer.NetMail m,long fromId,List<Long> toIds,long mailId){
        MailInfo info = new MailInfo();
        info.setId(mailId);
        info.setMailType(mailType.getNumber());
        info.setSenderId(fromId);
        info.setSendTime(new Date());
        info.setOriginal(m);
        List<MailRecipient> recipients = new ArrayList<>();
        for(Long toId : toIds){
            MailRecipient recipient = new MailRecipient();
            recipient.setMailId(mailId);
            recipient.setPlayerId(toId);
            recipient.setForwarderId(0L);
            recipient.setStatus(0);
            recipients.add(recipient);
            PlayerInfo to = PlayerManager.getInst().getPlayer(toId);
            if(to == null){
                continue;
            }
            to.addMail(info);
            to.sendMail(info);
        }
        PlayerService.saveMail(info,recipients);
    }

    /**
     * Loads a player on the pool. The callback runs only if loadPlayer reports success, and proc
     * may be null. The callback runs on a pool thread, or on the caller's own thread when the pool
     * is saturated.
     */
    public void deferredLoadPlayer(final long playerId, final IHollywood<Long> proc) {
        onDemandExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (PlayerManager.getInst().loadPlayer(playerId)) {
                    if (proc != null) {
                        proc.call(playerId);
                    }
                }
            }
        });
    }

    public void handleGetMailList(Channel channel, Cocoon cocoon){
        ProtoPlayer.GetMailListAns.Builder ans = ProtoPlayer.GetMailListAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long from = channelManager.getPlayerId(channel);
            PlayerInfo fromPlayer = PlayerManager.getInst().getPlayer(from);
            if (fromPlayer == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                ans.addAllMailList(fromPlayer.mailToNet());
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleMarkAsRead(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.MarkAsReadReq req = ProtoPlayer.MarkAsReadReq.parseFrom(cocoon.dat);
        ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long from = channelManager.getPlayerId(channel);
            PlayerInfo fromPlayer = PlayerManager.getInst().getPlayer(from);
            if (fromPlayer == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // Each id is marked in memory, then the whole list is persisted in one call,
                // whether or not any mail matched.
                for (Long mailId : req.getIdsList()) {
                    fromPlayer.markMailAsRead(mailId);
                }
                PlayerService.updateMailAsRead(from, req.getIdsList());
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleGetGoods(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
        ProtoPlayer.GoodsReq req = ProtoPlayer.GoodsReq.parseFrom(cocoon.dat);
        ProtoPlayer.GoodsAns.Builder ans = ProtoPlayer.GoodsAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long from = channelManager.getPlayerId(channel);
            PlayerInfo fromPlayer = PlayerManager.getInst().getPlayer(from);
            if (fromPlayer == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                int curPage = req.getPageNo();
                if(curPage <= 0){
                    curPage = 1;
                }
                int maxCount = req.getMaxCount();
                if(maxCount <= 0){
                    maxCount = 30;
                }
                // Pages are 1-based, and page 0 or below is read as page 1. With page 3 and 30 per
                // page, s is 60 and entries 60 to 89 are scanned. Entries with no store row are
                // skipped, so a page can hold fewer than maxCount goods.
                int s = maxCount * (curPage - 1);
                TIntArrayList allGoodsCfgNo = StoreCfg.getInst().getAllGoodsCfgNo();
                int totalGoods = allGoodsCfgNo.size();
                int i = s;
                for(;i < totalGoods && (i - s) < maxCount;i++){
                    int cfgNo = allGoodsCfgNo.get(i);
                    StoreCfg.Row row = StoreCfg.getInst().getCommodity(cfgNo);
                    if(row != null){
                        ProtoPlayer.Commodity.Builder builder = ProtoPlayer.Commodity.newBuilder();
                        builder.setCfgNo(cfgNo).setCurrency(row.getPayCurrency()).setBuyPrice(row.price);
                        ans.addGoods(builder);
                    }
                }
                // haveNext compares the total against the end of this page. With 100 goods, page 3
                // of 30 ends at 90, so haveNext is true. Page 4 ends at 120, so it is false.
                ans.setCurPage(curPage).setHaveNext(totalGoods > curPage * maxCount).setTotalPages(totalGoods);
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleBuy(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
        ProtoPlayer.BuyReq req = ProtoPlayer.BuyReq.parseFrom(cocoon.dat);
        ProtoPlayer.BuyAns.Builder ans = ProtoPlayer.BuyAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long from = channelManager.getPlayerId(channel);
            PlayerInfo fromPlayer = PlayerManager.getInst().getPlayer(from);
            if (fromPlayer == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                ItemManager im = ItemManager.getInst();
                // The buy outcome, including any failure, is passed straight through as the
                // answer's error code.
                ProtoBasis.eErrorCode ec = im.buy(fromPlayer, req.getCfgNo(), req.getQuantity());
                ans.setErrCode(ec);
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleSell(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
        ProtoPlayer.SellReq req = ProtoPlayer.SellReq.parseFrom(cocoon.dat);
        ProtoPlayer.SellAns.Builder ans = ProtoPlayer.SellAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long from = channelManager.getPlayerId(channel);
            PlayerInfo fromPlayer = PlayerManager.getInst().getPlayer(from);
            if (fromPlayer == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                int totalRes = 0;
                ItemManager im = ItemManager.getInst();
                for(ProtoPlayer.NetItem item : req.getGoodsList()){
                    // The coin values returned by each sell call are summed and reported as one
                    // virtual-coin total.
                    totalRes += ((Integer) im.sell(fromPlayer,item.getId(),item.getCfgNo(),item.getAmount()).getValue()).intValue();
                }
                ans.addRes(ProtoPlayer.ResAmount.newBuilder().setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN).setAmount(totalRes));
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleIdentifyItem(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
        ProtoPlayer.IdentifyReq req = ProtoPlayer.IdentifyReq.parseFrom(cocoon.dat);
        ProtoPlayer.IdentifyAns.Builder ans = ProtoPlayer.IdentifyAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long from = channelManager.getPlayerId(channel);
            PlayerInfo fromPlayer = PlayerManager.getInst().getPlayer(from);
            if (fromPlayer == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // identifyItem writes its result, including any error code, directly into ans.
                fromPlayer.identifyItem(req,ans);
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }
}
