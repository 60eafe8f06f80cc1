package com.belrilix.game.server;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.contract.IHollywood;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.events.BuyActivityItemEvent;
import com.belrilix.common.events.CountOffEvent;
import com.belrilix.common.events.FinishActivityEvent;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.NumPair;
import com.belrilix.common.protocol.ProtoBasis.SingleInt;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.ActivityInfo;
import com.belrilix.common.protocol.ProtoPlayer.BuyAns;
import com.belrilix.common.protocol.ProtoPlayer.BuyReq;
import com.belrilix.common.protocol.ProtoPlayer.Creature;
import com.belrilix.common.protocol.ProtoPlayer.FinishQuestAns;
import com.belrilix.common.protocol.ProtoPlayer.LineupAns;
import com.belrilix.common.protocol.ProtoPlayer.LineupPos;
import com.belrilix.common.protocol.ProtoPlayer.MyActivities;
import com.belrilix.common.protocol.ProtoPlayer.NetCreature;
import com.belrilix.common.protocol.ProtoPlayer.PetAns;
import com.belrilix.common.protocol.ProtoPlayer.PetReq;
import com.belrilix.common.protocol.ProtoPlayer.RechargeAns;
import com.belrilix.common.protocol.ProtoPlayer.RechargeReq;
import com.belrilix.common.protocol.ProtoPlayer.RecruitReq;
import com.belrilix.common.protocol.ProtoPlayer.ResAmount;
import com.belrilix.common.protocol.ProtoPlayer.VipRewardsInfo;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.game.config.GameServerConfig;
import com.belrilix.game.designer.BuyVigorCfg;
import com.belrilix.game.designer.VipCfg;
import com.belrilix.game.persist.PetService;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.persist.TradeService;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * Every request handler here follows one shape: it checks that the channel is trusted, resolves
 * the player bound to it, and replies exactly once on the same channel. The error code goes in the
 * response body and is OK only when every step passed.
 */
public class World {
    private static final Logger logger = Logger.getLogger(World.class);

    private GameServer server;

    /**
     * This single DbSynchro instance belongs to the world and is handed out by getSynchro, so all
     * callers share it.
     */
    private DbSynchro synchro = new DbSynchro();

    /**
     * 购买体力
     */
    public void handleBuyVigor(Channel channel, Cocoon wrapper) throws InvalidProtocolBufferException {
        // Parsing happens before the do-block, so a malformed payload throws
        // InvalidProtocolBufferException to the caller and no reply is sent for that request.
        BuyReq req = BuyReq.parseFrom(wrapper.dat);
        NetCreature.Builder builder = NetCreature.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        // The do/while(false) block exists only so that break can jump to the shared reply code
        // below. Each break leaves the error code already set.
        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerInfo player = PlayerManager.getInst().getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }

            //消耗钻石.
            int buyTimes = player.getBuyVigorNum() + 1;
            int quantity = req.getQuantity();
            // buyTimes is the 1-based number of this purchase, so a player with 3 purchases gets
            // 4. A value of 0 or less means the stored count was negative or the +1 overflowed,
            // and such requests are rejected like a non-positive quantity.
            if (buyTimes <= 0 || quantity <= 0) {
                builder.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                break;
            }
            // The daily limit is checked against the requested quantity before any price lookup,
            // so an over-limit request never reaches the config.
            if (!player.canBuyVigorToday(quantity)) {
                builder.setErrCode(eErrorCode.CANNOT_BUY_VIGOR_TODAY);
                break;
            }
            // index 0 is the diamond cost (resource 2) and index 1 is the vigor granted. Both
            // depend on the purchase ordinal and the quantity.
            int[] payAndRepay = null;
            try {
                // An ordinal/quantity pair with no config entry throws IllegalArgumentException,
                // and this is reported to the client as an unsatisfied request rather than an
                // internal error.
                payAndRepay = BuyVigorCfg.getInst().getPayAndRepay(buyTimes, quantity);
            } catch (IllegalArgumentException e) {
                // 恩, 找不到出价和补偿对应
                builder.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                break;
            }
            //剩余钻石是否足够.
            if (!player.isResEnough(2, payAndRepay[0])) {
                builder.setErrCode(eErrorCode.NOT_ENOUGH_DIAMOND);
                break;
            }
            // The player is changed only after every check has passed, so a rejected request
            // leaves vigor, diamonds and the purchase count untouched.
            player.addVigor(payAndRepay[1]);
            player.addRes(2, -payAndRepay[0]);
            // The count grows by quantity, not by one, so the next purchase ordinal skips ahead by
            // the amount just bought.
            player.addBuyVigorNum(quantity);
            // 设置规定的回应内容
            builder.setPlayer(Creature.newBuilder().setRemainNumGoldBuy(player.getBuyGoldRemainNum()).setRemainNumVigorBuy(player.getBuyVigorRemainNum()).setVigor(player.getVigor())
                    .addRes(ResAmount.newBuilder().setEtype(eResType.RT_VIRTUAL_COIN).setAmount(player.getRes(1)))
                    .addRes(ResAmount.newBuilder().setEtype(eResType.RT_REAL_COIN).setAmount(player.getRes(2))));
        } while (false);

        // The reply reuses the request's cmdType and cmdId, so the client can match it to the
        // request it sent.
        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);

        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * 获取活动信息
     */
    public void handleGetActivities(Channel channel, Cocoon wrapper) {
        MyActivities.Builder builder = MyActivities.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerInfo player = PlayerManager.getInst().getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }

            // 遍历所有的活动并处理. 产生足够的活动副本以供查询.
            HashMap acts = new HashMap();
            // Event subscribers fill acts for this player, using the time taken here. This must
            // run before activitiesToNet, which builds the reply from that map.
            getEventBus().post(new CountOffEvent(player, acts, new Date()));
            Collection<ActivityInfo.Builder> myActs = player.activitiesToNet(acts);
            for (ActivityInfo.Builder b : myActs)
                builder.addMyActs(b);
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * 购买物品
     */
    public void handleBuyActivityItem(Channel channel, Cocoon wrapper) throws InvalidProtocolBufferException {
        BuyReq req = BuyReq.parseFrom(wrapper.dat);
        BuyAns.Builder builder = BuyAns.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerInfo player = PlayerManager.getInst().getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }

            // 抛出事件
            getEventBus().post(new BuyActivityItemEvent(player, req.getCfgNo(), req.getQuantity(), builder));
        } while (false);

        // The builder was passed into the event, so whatever subscribers set on it during post,
        // including the error code, is serialized here. Anything set after post returns never
        // reaches the client.
        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * <pre>
     * 客户端主动通知, 领取活动成就的奖励
     * []: FinishQuestAns
     * C->S
     * []: NumPair
     * </pre>
     */
    public void handleGetActivityAward(Channel channel, Cocoon wrapper) throws InvalidProtocolBufferException {
        // m and n go to the event unchanged, and any range checking is left to its subscribers.
        NumPair np = NumPair.parseFrom(wrapper.dat);
        FinishQuestAns.Builder builder = FinishQuestAns.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerInfo player = PlayerManager.getInst().getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }

            // 抛出事件
            getEventBus().post(new FinishActivityEvent(player, np.getM(), np.getN(), builder));
        } while (false);

        // As with item purchases, the award result comes entirely from what subscribers wrote into
        // the builder while the event was posted.
        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * A heartbeat only validates the channel and player, and the reply carries nothing but the
     * error code.
     */
    public void handleHearBeat(Channel channel, Cocoon wrapper) {
        CommonAns.Builder builder = CommonAns.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerManager pmgr = PlayerManager.getInst();
            PlayerInfo player = pmgr.getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * The request is parsed as RecruitReq, and only its cfgNo is used to pick the pet.
     */
    public void handleFirePet(Channel channel, Cocoon wrapper) throws InvalidProtocolBufferException {
        RecruitReq req = RecruitReq.parseFrom(wrapper.dat);
        CommonAns.Builder builder = CommonAns.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerManager pmgr = PlayerManager.getInst();
            PlayerInfo player = pmgr.getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }
            // The pet is looked up by config number, not by pet id, so it names whichever pet of
            // that kind getPetByCfgNo returns.
            Pet p = player.getPetByCfgNo(req.getCfgNo());
            if (p == null) {
                builder.setErrCode(eErrorCode.NO_THIS_PET);
                break;
            }
            // The player-side state changes first, and then the pet itself is saved, so the stored
            // pet reflects the firing.
            player.firePet(p);
            PetService.savePet(p);
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleGetLineup(Channel channel, Cocoon wrapper) {
        LineupAns.Builder builder = LineupAns.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerManager pmgr = PlayerManager.getInst();
            PlayerInfo player = pmgr.getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }
            
            // An empty lineup gives an OK reply with no positions.
            for (LineupPos.Builder p : player.LineupToNet()) {
                builder.addLineup(p);
            }
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    public DbSynchro getSynchro() {
        return synchro;
    }

    /**
     * 系统派发
     */
    public void pushSystemBroadcast(final Cocoon wrapper) {
        // The same Cocoon is sent to every channel without checking trust, unlike the request
        // handlers, which all reply with true as the last argument to fly.
        ChannelManager.getInst().forEachChannel(new IHollywood<Channel>(){
            @Override
            public void call(Channel actor) {
                server.fly(wrapper, actor, false);
            }
        }, null);
    }

    /////////////////////////////VIP_BEGIN////////////////////////////////////
    /**
     * <pre>
     * 客户端获知 vip 奖励领取情况，包括哪些能领，哪些不能领.
     * []: Void
     * S->C
     * []: VipRewardsInfo
     * </pre>
     */
    public void handleGetVipAwardInfo(Channel channel, Cocoon wrapper) {
        VipRewardsInfo.Builder builder = VipRewardsInfo.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerInfo player = PlayerManager.getInst().getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }

            Collection<VipRewardsInfo.Reward.Builder> rewards = player.vipRewardsToNet();
            for (VipRewardsInfo.Reward.Builder b : rewards)
                builder.addRewards(b);
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);

        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * <pre>
     * 客户端领取一级 vip 的奖励
     * FinishQuestAns
     * C->S
     * []: SingleInt 领取第 n 级的vip奖励 -- n
     * </pre>
     */
    public void handleObtainVipAward(Channel channel, Cocoon wrapper) throws InvalidProtocolBufferException {
        SingleInt si = SingleInt.parseFrom(wrapper.dat);
        FinishQuestAns.Builder builder = FinishQuestAns.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerInfo player = PlayerManager.getInst().getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }

            int n = si.getNum();
            // A level whose reward was already taken is refused before the config is consulted, so
            // repeated requests grant nothing twice.
            if (player.hasReceiveVipRewards(n)) {
                builder.setErrCode(eErrorCode.GREED_IS_BAD);
                break;
            }

            // A level with no config row, such as a negative or out-of-table n, is rejected here.
            VipCfg.Row row = VipCfg.getInst().getVipCfg(n);
            if (row == null) {
                builder.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                break;
            }

            // receiveRewards reports failure through the builder's error code, and the code below
            // relies on that to decide whether to mark the reward.
            row.receiveRewards(player, builder);
            if (builder.getErrCode() != eErrorCode.OK) {
                break;
            }

            // The reward is marked and persisted only after it was granted successfully. If
            // granting failed, the level stays unclaimed and can be requested again.
            player.setVipRewards(n, true);
            PlayerService.saveVipReward(player, n);
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);

        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    //============================== VIP END ==================

    /**
     * <pre>
     * 客户端请求宠物的详细属性
     * PetReq
     * C->S
     * PetAns
     * S->C
     * </pre>
     */
    public void handleGetPetInfo(Channel channel, Cocoon wrapper) throws InvalidProtocolBufferException {
        PetReq req = PetReq.parseFrom(wrapper.dat);
        PetAns.Builder builder = PetAns.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerManager pmgr = PlayerManager.getInst();
            PlayerInfo player = pmgr.getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }

            Pet pet = player.getPet(req.getPetId());
            if (pet == null) {
                builder.setErrCode(eErrorCode.NO_THIS_PET);
                break;
            }
            
            builder.setPet(pet.toNet());
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * <pre>
     * 客户端请求支付的订单号.
     * []: RechargeReq
     * C->S
     * []: RechargeAns
     * S->C
     * </pre>
     */
    public void handleLongForRecharge(Channel channel, Cocoon wrapper) throws InvalidProtocolBufferException {
        RechargeReq req = RechargeReq.parseFrom(wrapper.dat);
        RechargeAns.Builder builder = RechargeAns.newBuilder().setErrCode(eErrorCode.OK);

        ChannelManager chnlMgr = ChannelManager.getInst();

        do {
            if (!chnlMgr.isChannelTrusted(channel)) {
                builder.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }

            long roleId = chnlMgr.getPlayerId(channel);
            PlayerInfo player = PlayerManager.getInst().getPlayer(roleId);
            if (player == null) {
                builder.setErrCode(eErrorCode.INTERNAL_ERROR);
                break;
            }

            // The entry's key tells whether an order was created, and its value is the order id.
            // The id of this game server is passed along with the client's payment fields and the
            // player.
            Map.Entry<Boolean, Long> res = TradeService.askForOrder(req.getDistChannel(), req.getHowMuchMoney(), req.getRechargeScheme(), req.getPhoneOs(), req.getMission(), player, GameServerConfig.getInst().getTheServerId());
            if (!res.getKey()) {
                builder.setErrCode(eErrorCode.FAILED);
                break;
            }
            
            // orderId is set only on success, so a FAILED reply carries no order id.
            builder.setOrderId(res.getValue());
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }
}
