package com.belrilix.game.server;

import com.google.common.eventbus.EventBus;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.antiseptic.DeadEventSubscriber;
import com.belrilix.common.contract.IReloadable;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.domain.manager.RankingSystem;
import com.belrilix.common.events.CreatePlayerEvent;
import com.belrilix.common.events.JoinGameEvent;
import com.belrilix.common.events.TalkEvent;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.IdGen;
import com.belrilix.common.util.Utils;
import com.belrilix.game.config.GameServerConfig;
import com.belrilix.game.designer.AccumJoin;
import com.belrilix.game.designer.ActivityRecharge;
import com.belrilix.game.designer.ArenaRewards;
import com.belrilix.game.designer.GiftPack;
import com.belrilix.game.designer.ItemAttrCfg;
import com.belrilix.game.designer.ItemTypeCfg;
import com.belrilix.game.designer.LegionStoreCfg;
import com.belrilix.game.designer.MessagePushCfg;
import com.belrilix.game.designer.PlayerAttrCfg;
import com.belrilix.game.designer.QuestsCfg;
import com.belrilix.game.designer.SceneCfg;
import com.belrilix.game.designer.ZodiacCondition;
import com.belrilix.game.persist.GameRedis;
import com.belrilix.game.persist.PetService;
import com.belrilix.game.persist.PlayerService;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.procedure.TLongProcedure;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * 游戏世界 => GameServer
 *
 * Life span: from program startup to end
 *
 * Thread safe: singleton, each handle is passed with param as ctx
 */
public class World {
    private static final Logger logger = Logger.getLogger(World.class);

    private GameServer server;

    private IdGen uniIdGen; ///< 全局id生成器(生成全局唯一业务id)

    private EventBus eventBus;          ///< 事件队列

    private Map<String, Long> namingDict;           ///< 命名字典

    private ThreadPoolExecutor onDemandExecutor;    ///< 按需线程池

    private static World world;

    private Set<IReloadable> reloadableFiles;       ///< 需要支持热加载的文件配置

    private DbSynchro synchro;

    static {
        // The single instance is built when the class loads, so getInst never returns null.
        world = new World();
    }

    public static World getInst() {
        return world;
    }

    private World() {
        eventBus = new EventBus();
        namingDict = new HashMap<String, Long>(); ///TODO: key是否应该是值小写化？
        // Core size is 0 and the queue is a SynchronousQueue, so nothing waits in a queue. A task
        // gets an idle thread or a new one, up to twice the processor count. When all are busy,
        // CallerRunsPolicy runs it on the submitting thread. Idle threads end after 60 seconds.
        onDemandExecutor =  new ThreadPoolExecutor(
                0, Runtime.getRuntime().availableProcessors() * 2,
                60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new ThreadPoolExecutor.CallerRunsPolicy());
        reloadableFiles = new HashSet<IReloadable>();
        synchro = new DbSynchro();
    }

    /**
     * 必须晚于reloadableFiles加载完成
     */
    public boolean init(GameServer server) {
        this.server = server;

        ///准备全局id生成器
        int theServerId = GameServerConfig.getInst().getTheServerId();
        // The server id is split in two: the bits above the low five, and the low five bits. For
        // example, server id 70 gives 70 >>> 5 = 2 and 70 & 0x1f = 6. Ids from two servers only
        // stay apart while their (high, low) pairs differ.
        uniIdGen = new IdGen(theServerId >>> 5, theServerId & 0x1f);

        // Registered so that events with no subscriber are handled by DeadEventSubscriber.
        eventBus.register(new DeadEventSubscriber());

        ///准备待加载的策划配置文件
        reloadableFiles.add(PlayerAttrCfg.getInst());
        reloadableFiles.add(ItemAttrCfg.getInst());
        reloadableFiles.add(ItemTypeCfg.getInst());
        reloadableFiles.add(QuestsCfg.getInst());
        reloadableFiles.add(AccumJoin.getInst());
        reloadableFiles.add(GiftPack.getInst());
        reloadableFiles.add(SceneCfg.getInst());
        reloadableFiles.add(LegionStoreCfg.getInst());
        reloadableFiles.add(ZodiacCondition.getInst());
        reloadableFiles.add(ArenaRewards.getInst());
        reloadableFiles.add(ActivityRecharge.getInst());
        reloadableFiles.add(MessagePushCfg.getInst());

        // Tasks are scheduled only after every config is in reloadableFiles. The set is a HashSet,
        // so adding the same instance twice keeps one entry.
        scheduleTasks();

        return true;
    }

    public void close() {
        // shutdown accepts no new tasks and lets running ones finish. Since the queue holds
        // nothing, no waiting tasks are left behind.
        onDemandExecutor.shutdown();
    }

    /**
     * Player names are loaded first, because LegionManager.load is given namingDict after it is
     * filled. Player ids are loaded before the lively players are queued for loading.
     */
    public boolean load() {
        // query players' naming, ranking, legions, load...
        PlayerService.queryAllPlayerNames(namingDict);
        PlayerManager.getInst().loadAllPlayerIds();
        loadLivelyPlayers();
        PlayerService.queryArenaRanking();
        LegionManager.getInst().load(namingDict);
        return true;
    }

    private void loadLivelyPlayers() {
        TLongList playerIds = new TLongArrayList();
        PlayerService.queryLivelyPlayerIds(playerIds);
        // Every lively player is loaded through deferredLoadPlayer with no callback, the same path
        // used on a cache miss.
        playerIds.forEach(new TLongProcedure() {
            @Override
            public boolean execute(long playerId) {
                World.this.deferredLoadPlayer(playerId, null);
                // Returning true keeps Trove iterating. Returning false would stop after the first
                // id.
                return true;
            }
        });
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * 校验玩家id
     *
     * @param ctx
     * @param cocoon
     */
    public void handleCheckId(Channel ctx, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.CheckIdReq req = ProtoPlayer.CheckIdReq.parseFrom(cocoon.dat);

        ProtoPlayer.CheckIdAns.Builder ans = ProtoPlayer.CheckIdAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        int userId = req.getUserId();
        // The do/while(false) lets each failed check break out to the single reply below, so every
        // request gets exactly one answer.
        do {
            String sessionKey = GameRedis.getInst().getSessionKey(userId);
            if (sessionKey == null || sessionKey.isEmpty()) {
                ans.setErrCode(ProtoBasis.eErrorCode.SESSION_KEY_EXPIRED);
                break;
            }
            if (!sessionKey.equals(req.getSessionKey())) {
                ans.setErrCode(ProtoBasis.eErrorCode.SESSION_KEY_ERR);
                break;
            }
            //请及时竞争使用
            GameRedis.getInst().invalidateSessionKey(userId);

            String secretKey = GameRedis.getInst().getSecretKey(userId);
            if (secretKey == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }
            try {
                ChannelManager.getInst().addChannel(ctx);
                byte[] secretBuf = Utils.hexStrToBytes(secretKey);
                // Agreeing binds the channel to userId and the decoded secret. Join, get-player
                // and create-player all require an agreed channel. A malformed hex secret or a
                // rejected agreement ends up as INTERNAL_ERROR.
                ChannelManager.getInst().agreeChannel(ctx, userId, secretBuf);
            } catch (IllegalArgumentException e) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }

            // If the user already has a player that is not cached, loading starts here so a
            // following join is less likely to meet SERVER_BUSY. The answer stays OK either way.
            if (PlayerManager.getInst().ifUserExist(userId)) {
                long playerId = PlayerManager.getInst().choosePlayerId(userId);
                assert playerId != 0;
                if (PlayerManager.getInst().isCacheMissed(playerId)) {
                    deferredLoadPlayer(playerId, null);
                }
            }
        } while (false);

        Cocoon ret = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ans.build().toByteArray());
        server.fly(ret, ctx, false);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: send["
                + ans.getErrCode() + "] to [" + ctx.getRemoteAddress() + "]");
    }

    private void join(Channel ctx, PlayerInfo player, ProtoBasis.CommonAns.Builder ans) {
        if (player == null) {
            ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PLAYER);
            return;
        }
        if (player.isKicked()) {
            ans.setErrCode(ProtoBasis.eErrorCode.FUCK_OFF);
            return;
        }
        // Trusting the channel attaches the player id to it. The handlers that need a trusted
        // channel read that id back via getPlayerId.
        if (!ChannelManager.getInst().trustChannel(ctx, player.getId())) {
            ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            return;
        }

        ///记录上线时间
        player.refreshAliveTime();
        // The alive time is refreshed, marked dirty and synced before the event is posted, so
        // subscribers see the new online time.
        getInst().getSynchro().makeDirty(player.DK_BASIC_INFO);
        getInst().getSynchro().syncIfNeed(player.DK_BASIC_INFO);

        getEventBus().post(new JoinGameEvent(player, new Date()));
    }

    /**
     * 进入游戏
     *
     * @param ctx
     * @param cocoon
     */
    public void handleJoinGame(Channel ctx, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.JoinGameReq req = ProtoPlayer.JoinGameReq.parseFrom(cocoon.dat);

        ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            if (!channelManager.isChannelAgreed(ctx)) {
                ans.setErrCode(ProtoBasis.eErrorCode.SUSPICIOUS_REQUEST);
                break;
            }
            int userId = channelManager.getAttachment(ctx).getUserId();
            // The user id comes from the agreement made in the check-id handler, so 0 here means
            // the attachment was never filled.
            if (userId == 0) { ///should not go this branch...
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }
            if (!PlayerManager.getInst().ifUserExist(userId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PLAYER);
                break;
            }

            long playerId = req.getPlayerId();
            // Only the id chosen for this user may join. Any other id is refused even if it
            // exists.
            if (playerId != PlayerManager.getInst().choosePlayerId(userId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                break;
            }

            logger.info("join with [" + playerId + "]");

            // On a cache miss the reply is SERVER_BUSY and a load is started, so a repeat of this
            // request can succeed once the player is cached.
            if (PlayerManager.getInst().isCacheMissed(playerId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.SERVER_BUSY);
                deferredLoadPlayer(playerId, null);
            } else {
                join(ctx, PlayerManager.getInst().getPlayer(playerId), ans);
            }
        } while (false);

        Cocoon ret = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ans.build().toByteArray());
        server.fly(ret, ctx, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: send["
                + ans.getErrCode() + "] to [" + ctx.getRemoteAddress() + "]");
    }

    /**
     * 获取自己的角色信息
     *
     * @param ctx
     * @param cocoon
     * @throws com.google.protobuf.InvalidProtocolBufferException
     */
    public void handleGetPlayer(Channel ctx, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.NetCreature.Builder ans = ProtoPlayer.NetCreature.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            if (!channelManager.isChannelAgreed(ctx)) {
                ans.setErrCode(ProtoBasis.eErrorCode.SUSPICIOUS_REQUEST);
                break;
            }
            int userId = channelManager.getAttachment(ctx).getUserId();
            if (userId == 0) { ///should not go this branch...
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }
            if (!PlayerManager.getInst().ifUserExist(userId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PLAYER);
                break;
            }

            long playerId = PlayerManager.getInst().choosePlayerId(userId);
            // ifUserExist was checked just above, so a player id is expected here.
            assert (playerId != 0);

            if (PlayerManager.getInst().isCacheMissed(playerId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.SERVER_BUSY);
                deferredLoadPlayer(playerId, null);
                break;
            } else {
                // The player is read from the cache only after the miss check above has passed.
                ans.setPlayer(PlayerManager.getInst().getPlayer(playerId).toNet());
            }
        } while (false);

        Cocoon ret = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ans.build().toByteArray());
        server.fly(ret, ctx, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: send["
                + ans.getErrCode() + "] to [" + ctx.getRemoteAddress() + "]");
    }

    /**
     * 创建角色信息
     *
     * @param ctx
     * @param cocoon
     */
    public void handleCreatePlayer(Channel ctx, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.NetCreature req = ProtoPlayer.NetCreature.parseFrom(cocoon.dat);

        ProtoPlayer.NetCreature.Builder ans = ProtoPlayer.NetCreature.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            if (!channelManager.isChannelAgreed(ctx)) {
                ans.setErrCode(ProtoBasis.eErrorCode.SUSPICIOUS_REQUEST);
                break;
            }
            int userId = channelManager.getAttachment(ctx).getUserId();
            if (userId == 0) { ///should not go this branch...
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }
            if (PlayerManager.getInst().ifUserExist(userId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_HAS_CREATED);
                break;
            }

            ProtoPlayer.Creature player = req.getPlayer();

            String name = player.getName();
            // An empty name is replaced by a generated one. It skips the illegal-character check
            // but still goes through the duplicate check below.
            if (name.isEmpty()) {
                name = Utils.genRandStr(12, 16);
            } else if (Utils.isIncludeIllegalChars(name)) {
                ans.setErrCode(ProtoBasis.eErrorCode.INVALID_NAME);
                break;
            }
            // The lookup is on the exact string, so names that differ only in letter case are both
            // accepted.
            if (namingDict.containsKey(name)) {
                ans.setErrCode(ProtoBasis.eErrorCode.NAME_DUPLICATED);
                break;
            }

            int cfgNo = player.getCfgNo();
            PlayerAttrCfg.Row theCfg = PlayerAttrCfg.getInst().getCfg(cfgNo);
            // An unknown cfgNo is treated as a forged request. Nothing has been created yet at
            // this point.
            if (theCfg == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.SUSPICIOUS_REQUEST);
                break;
            }
            long playerId = uniIdGen.getId();
            PlayerInfo thePlayer = new PlayerInfo(playerId);

            thePlayer.setUsersId(userId);
            thePlayer.setLevel(theCfg.initLevel);
            thePlayer.setName(name);
            thePlayer.setCfgNo(cfgNo);
            thePlayer.setGender(theCfg.gender);
            thePlayer.setXp(0);
            thePlayer.setVigor(theCfg.mostRestoreVigorDaily);
            // Resource type 2 receives the initial diamonds and type 1 the initial gold.
            thePlayer.addRes(2, theCfg.initDiamond);
            thePlayer.addRes(1, theCfg.initGold);
            thePlayer.addGlory(theCfg.initGlory);

            Date now = new Date();
            thePlayer.setRegTime(now);
            thePlayer.setLastAliveTime(now);

            // From here on the player is in PlayerManager, the user-to-player cache and
            // namingDict, before the pet, channel and save steps below.
            PlayerManager.getInst().addPlayer(thePlayer);
            PlayerManager.getInst().cacheUserId(userId, playerId);
            namingDict.put(name, playerId);

            Pet firstPet = Pet.spawn(thePlayer, theCfg.firstPet, 1);
            if (firstPet == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }

            if (!ChannelManager.getInst().trustChannel(ctx, playerId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }

            ///创建成功，监测
            getEventBus().post(new CreatePlayerEvent(thePlayer));

            PlayerService.savePlayer(thePlayer);
            PetService.savePet(firstPet);
            PetService.savePetSkills(firstPet);

            RankingSystem.getInst().participateIfAbsent(playerId);

            GameRedis.getInst().trackLastGameServer(userId, GameServerConfig.getInst().getTheServerId());

            ans.setPlayer(thePlayer.toNet());

            //欢迎邮件
            long mailId = uniIdGen.getId();
            ProtoPlayer.NetMail.Builder welcomeMail = ProtoPlayer.NetMail.newBuilder()
                    .setMailType(ProtoPlayer.eMailType.MT_SYSTEM_EVENT) ///系统邮件
                    .setId(mailId)
                    .setFrom("system")
                    .setTime(System.currentTimeMillis())
                    .setSubject("hello")
                    .setContent("welcome, warrior!")
                    .addTo(name)
                    .addArgs(ProtoBasis.MyVariant.newBuilder()
                            .setName("gold")
                            .setValType("i4")
                            .setValI4(999))
                    .addArgs(ProtoBasis.MyVariant.newBuilder()
                            .setName("diamond")
                            .setValType("i4")
                            .setValI4(100))
                    .addArgs(ProtoBasis.MyVariant.newBuilder()
                            .setName("items")
                            .setValType("np_seq")
                            .addValNpSeq(ProtoBasis.NumPair.newBuilder()
                                    .setM(10001).setN(1))
                            .addValNpSeq(ProtoBasis.NumPair.newBuilder()
                                    .setM(19001).setN(4))
                            .addValNpSeq(ProtoBasis.NumPair.newBuilder()
                                    .setM(19002).setN(5))
                            .addValNpSeq(ProtoBasis.NumPair.newBuilder()
                                    .setM(19003).setN(6))
                            .addValNpSeq(ProtoBasis.NumPair.newBuilder()
                                    .setM(19004).setN(7))
                            .addValNpSeq(ProtoBasis.NumPair.newBuilder()
                                    .setM(19005).setN(8))
                    );
            buildPlayerMail(ProtoPlayer.eMailType.MT_SYSTEM_EVENT, welcomeMail.build(), playerId, Arrays.asList(playerId), mailId);
        } while (false);

        Cocoon ret = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ans.build().toByteArray());
        server.fly(ret, ctx, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: send["
                + ans.getErrCode() + "] to [" + ctx.getRemoteAddress() + "]");
    }

    /**
     * 获取附近的人
     *
     * @param ctx
     * @param cocoon
     * @throws InvalidProtocolBufferException
     */
    public void handleGetAroundPeople(Channel ctx, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.RecommendedPlayers.Builder ans = ProtoPlayer.RecommendedPlayers.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            // A trusted channel is needed, not just an agreed one. Only join and create-player set
            // trust, so this requires a player to be bound to the channel.
            if (!channelManager.isChannelTrusted(ctx)) {
                ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }
            long selfId = channelManager.getPlayerId(ctx);

            PlayerInfo player = PlayerManager.getInst().getPlayer(selfId);
            // 10 is passed to getRecommendedPlayers. Each returned id is looked up again for
            // level, name and titles.
            for (long recommendedId : PlayerManager.getInst().getRecommendedPlayers(player, 10).toArray()) {
                PlayerInfo theRecommended = PlayerManager.getInst().getPlayer(recommendedId);
                ProtoPlayer.SimplePlayer.Builder worldP = ProtoPlayer.SimplePlayer.newBuilder()
                        .setId(recommendedId)
                        .setLevel(theRecommended.getLevel())
                        .setName(theRecommended.getName());
                for (ProtoPlayer.NetTitle.Builder t : theRecommended.titlesToNet()) {
                    worldP.addTitles(t);
                }
                ans.addPlayers(worldP);
            }
        } while (false);

        Cocoon ret = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ans.build().toByteArray());
        server.fly(ret, ctx, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: send["
                + ans.getErrCode() + "] to [" + ctx.getRemoteAddress() + "]");
    }

    /**
     * 同npc聊天
     *
     * @param ctx
     * @param cocoon
     * @throws com.google.protobuf.InvalidProtocolBufferException
     */
    public void handleTalkWithNpc(Channel ctx, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.FinishQuest req = ProtoPlayer.FinishQuest.parseFrom(cocoon.dat);

        ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            if (!channelManager.isChannelTrusted(ctx)) {
                ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }
            long selfId = channelManager.getPlayerId(ctx);

            PlayerInfo player = PlayerManager.getInst().getPlayer(selfId);
            ProtoBasis.MyVariant npc = extract(req.getArgsList(), "npc");
            TalkEvent e = new TalkEvent(
                    player,
                    req.getQuestCfgNo(),
                    npc == null ? 0 : npc.getValI4());
            getEventBus().post(e);
            // retVal is read right after post. The plain Guava EventBus runs subscribers on the
            // posting thread before post returns, so they have already set it, unless this post is
            // made from inside another subscriber.
            if (e.retVal != ProtoBasis.eErrorCode.OK) {
                ans.setErrCode(e.retVal);
            }
        } while (false);

        Cocoon ret = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ans.build().toByteArray());
        server.fly(ret, ctx, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: send["
                + ans.getErrCode() + "] to [" + ctx.getRemoteAddress() + "]");
    }

    /**
     * 任务表
     *
     * @param ctx
     * @param cocoon
     * @throws com.google.protobuf.InvalidProtocolBufferException
     */
    public void handleGetQuests(Channel ctx, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.QuestsAns.Builder ans = ProtoPlayer.QuestsAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            if (!channelManager.isChannelTrusted(ctx)) {
                ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }
            long selfId = channelManager.getPlayerId(ctx);

            for (ProtoPlayer.NetQuest.Builder quest : PlayerManager.getInst().getPlayer(selfId).questsToNet()) {
                ans.addQuests(quest);
            }
        } while (false);

        Cocoon ret = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ans.build().toByteArray());
        server.fly(ret, ctx, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: send["
                + ans.getErrCode() + "] to [" + ctx.getRemoteAddress() + "]");
    }

}
