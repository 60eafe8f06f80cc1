/*
 * Handles game-server requests through one singleton. Each handleX method decodes a protobuf
 * request from a Cocoon and checks the channel with ChannelManager. It then finds the player in
 * PlayerManager and applies the change through domain objects, designer configs and persist
 * services. The reply is a Cocoon that repeats the request's cmdType and cmdId and is passed to
 * server.fly. A client first passes handleCheckId, which marks the channel agreed, then
 * handleCreatePlayer or handleJoinGame, which bind a player id to it; almost every other handler
 * refuses a channel for which isChannelTrusted is false. Checks and rewards kept elsewhere are
 * reached by posting events on the shared Guava EventBus and reading back what subscribers set,
 * and init must run before any request because it sets server and the id generator.
 */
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
import com.belrilix.game.designer.PlotCfg;
import com.belrilix.game.designer.QuestsCfg;
import com.belrilix.game.designer.SceneCfg;
import com.belrilix.game.designer.ZodiacCondition;
import com.belrilix.game.persist.GameRedis;
import com.belrilix.game.persist.ItemService;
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
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.domain.battle.BattleInfo;
import com.belrilix.common.domain.battle.ScenePos;
import com.belrilix.common.events.ArenaFightOverEvent;
import com.belrilix.common.events.BattleOverEvent;
import com.belrilix.common.events.EquipPutOnEvent;
import com.belrilix.common.events.FinishingQuestEvent;
import com.belrilix.common.events.HuntOverEvent;
import com.belrilix.common.events.QuestFinishedEvent;
import com.belrilix.common.events.UseItemEvent;
import com.belrilix.common.protocol.ProtoBasis.MyVariant;
import com.belrilix.common.protocol.ProtoBasis.NumPair;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.LineupPos;
import com.belrilix.common.protocol.ProtoPlayer.MilitaryStat;
import com.belrilix.common.protocol.ProtoPlayer.eBattleType;
import com.belrilix.common.protocol.ProtoPlayer.eFunctionModule;
import com.belrilix.common.protocol.ProtoPlayer.eModuleState;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.game.designer.NpcCfg;
import com.belrilix.game.designer.SceneDetailCfg;
import gnu.trove.iterator.TIntLongIterator;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.events.PassZodiacEvent;
import com.belrilix.common.events.PlayerRechargeEvent;
import com.belrilix.common.protocol.ProtoAdmin.SysCommonReq;
import com.belrilix.common.protocol.ProtoAdmin.SysLimitPlayerBehavior;
import com.belrilix.common.protocol.ProtoAdmin.SysRecharge;
import com.belrilix.common.protocol.ProtoAdmin.Warrant;
import com.belrilix.common.protocol.ProtoBasis.CommonAns;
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
import com.belrilix.game.persist.TradeService;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import com.belrilix.common.contract.IHollywood;
import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.LegionMember;
import com.belrilix.common.domain.mail.MailInfo;
import com.belrilix.common.domain.mail.MailRecipient;
import com.belrilix.common.domain.manager.ItemManager;
import com.belrilix.game.designer.StoreCfg;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import java.util.ArrayList;
import com.belrilix.common.domain.manager.HuntManager;
import com.belrilix.game.designer.HuntKillCfg;
import com.belrilix.common.domain.manager.FriendSystem;
import com.belrilix.common.protocol.ProtoPlayer.CombatPowerRanking;
import com.belrilix.common.protocol.ProtoPlayer.eMakeFriendReply;
import com.belrilix.common.protocol.ProtoPlayer.eRankingType;
import com.belrilix.game.designer.GlobalDict;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;
import java.util.Collections;
import com.belrilix.common.protocol.ProtoLegion.AuditMember;
import com.belrilix.common.protocol.ProtoLegion.CreateLegionAns;
import com.belrilix.common.protocol.ProtoLegion.CreateLegionReq;
import com.belrilix.common.protocol.ProtoLegion.PushAuditResult;
import com.belrilix.common.protocol.ProtoLegion.eLegionPosition;
import com.belrilix.common.protocol.ProtoLegion.eLegionRelation;
import com.belrilix.common.protocol.ProtoPlayer.AccumJoinInfo;
import com.belrilix.common.protocol.ProtoPlayer.FindFriendReq;
import com.belrilix.common.protocol.ProtoPlayer.NetTitle;
import com.belrilix.common.protocol.ProtoPlayer.PushReplyMakeFriend;
import com.belrilix.common.protocol.ProtoPlayer.RecommendedPlayers;
import com.belrilix.common.protocol.ProtoPlayer.SimplePlayer;
import com.belrilix.game.designer.LegionLevelCfg;
import com.belrilix.game.persist.LegionService;
import com.belrilix.common.domain.trade.LegionStore;
import com.belrilix.common.protocol.ProtoLegion;
import java.util.Iterator;
import com.belrilix.common.events.UpgradeEvent;
import com.belrilix.common.protocol.ProtoBasis.SingleInt;
import com.belrilix.common.protocol.ProtoBasis.SingleLong;
import com.belrilix.common.protocol.ProtoLegion.RankedLegions;
import com.belrilix.common.protocol.ProtoLegion.RankedLegions.SimpleLegion;
import com.belrilix.common.protocol.ProtoPlayer.AllAmuletSlotStates;
import com.belrilix.common.protocol.ProtoPlayer.CraftItemAns;
import com.belrilix.common.protocol.ProtoPlayer.CraftItemReq;
import com.belrilix.common.protocol.ProtoPlayer.ExploreInfoAns;
import com.belrilix.common.protocol.ProtoPlayer.GrowUpAns;
import com.belrilix.common.protocol.ProtoPlayer.HuntInfoAns;
import com.belrilix.common.protocol.ProtoPlayer.NetAttr;
import com.belrilix.common.protocol.ProtoPlayer.NetZodiac;
import com.belrilix.common.protocol.ProtoPlayer.StrengthenInfo;
import com.belrilix.common.protocol.ProtoPlayer.ZodiacInfoAns;
import com.belrilix.game.designer.ItemCraftCfg;
import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.hash.TIntIntHashMap;
import com.belrilix.common.events.LegionUpgradedEvent;
import com.belrilix.game.designer.BuyGoldCfg;
import com.belrilix.common.events.BuyActivityItemEvent;
import com.belrilix.common.events.CountOffEvent;
import com.belrilix.common.events.FinishActivityEvent;
import com.belrilix.common.protocol.ProtoPlayer.ActivityInfo;
import com.belrilix.common.protocol.ProtoPlayer.BuyAns;
import com.belrilix.common.protocol.ProtoPlayer.BuyReq;
import com.belrilix.common.protocol.ProtoPlayer.LineupAns;
import com.belrilix.common.protocol.ProtoPlayer.MyActivities;
import com.belrilix.common.protocol.ProtoPlayer.RechargeAns;
import com.belrilix.common.protocol.ProtoPlayer.RechargeReq;
import com.belrilix.common.protocol.ProtoPlayer.RecruitReq;
import com.belrilix.common.protocol.ProtoPlayer.VipRewardsInfo;
import com.belrilix.game.designer.BuyVigorCfg;
import com.belrilix.game.designer.VipCfg;
import java.util.Collection;

/**
 * 游戏世界 => GameServer
 *
 * Life span: from program startup to end
 *
 * Thread safe: singleton, each handle is passed with param as ctx
 */
public class World {
    private static final Logger logger = Logger.getLogger(World.class);

    /**
     * Set once in init. Every reply and push goes through server.fly, and scheduleTasks reads
     * server.getMyScheduler, so any handler called before init would fail on this null field.
     */
    private GameServer server;

    // 用于需要唯一标识的地方
    private IdGen uniIdGen; ///< 全局id生成器(生成全局唯一业务id)

    /**
     * Guava EventBus created in the constructor. When post is called outside a subscriber, Guava
     * runs every matching subscriber on the posting thread before post returns. That is why
     * handlers read retVal, result or builder fields straight after posting and treat them as
     * final.
     */
    private EventBus eventBus;          ///< 事件队列

    /**
     * Maps a name to an id for players and legions alike. handleCreatePlayer and changePlayerName
     * put player ids; handleCreateLegion and LegionManager.load put legion ids. Because both kinds
     * share one map, a legion cannot take a player's name and a player cannot take a legion's.
     * handleSendMail, handleMakeFriend and handleFindFriend resolve names through it.
     */
    private Map<String, Long> namingDict;           ///< 命名字典

    /**
     * Pool that deferredLoadPlayer uses to load players off the request thread. It is configured
     * once in the constructor and stopped by close.
     */
    private ThreadPoolExecutor onDemandExecutor;    ///< 按需线程池

    /**
     * The only instance. The static initializer creates it when the class is first loaded, and
     * getInst returns it.
     */
    private static World world;

    /**
     * Designer config singletons that init registers as IReloadable. Because this is a HashSet,
     * adding the same singleton twice keeps a single entry.
     */
    private Set<IReloadable> reloadableFiles;       ///< 需要支持热加载的文件配置

    /**
     * Shared DbSynchro. join marks a player's basic-info key dirty on it and then asks it to sync;
     * getSynchro exposes it to other code.
     */
    private DbSynchro synchro;

    static {
        // Creating the instance here means the EventBus, executor, dictionary and synchro exist as
        // soon as World is loaded, before init supplies the server.
        world = new World();
    }

    /**
     * Returns the singleton made in the static initializer. It is non-null once the class has
     * loaded, whether or not init has run.
     */
    public static World getInst() {
        return world;
    }

    /**
     * Private, so the static initializer's instance is the only one. server and uniIdGen stay null
     * until init.
     */
    private World() {
        eventBus = new EventBus();
        namingDict = new HashMap<String, Long>(); ///TODO: key是否应该是值小写化？
        // Core size 0 with a SynchronousQueue means no task waits in a queue. Each submit either
        // goes to an idle thread or starts a new one, up to twice the processor count, and idle
        // threads end after 60 seconds. With CallerRunsPolicy, a submit beyond that limit runs on
        // the submitting thread: on 4 processors, a ninth concurrent load runs inline in the
        // caller.
        onDemandExecutor =  new ThreadPoolExecutor(
                0, Runtime.getRuntime().availableProcessors() * 2,
                60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new ThreadPoolExecutor.CallerRunsPolicy());
        reloadableFiles = new HashSet<IReloadable>();
        // Created here, so getSynchro returns a usable object even before init.
        synchro = new DbSynchro();
    }

    /**
     * 必须晚于reloadableFiles加载完成
     */
    public boolean init(GameServer server) {
        // Stored first because scheduleTasks, called at the end of init, reads the scheduler from
        // this server.
        this.server = server;

        ///准备全局id生成器
        int theServerId = GameServerConfig.getInst().getTheServerId();
        // Splits the configured server id into the value above its low five bits and the low five
        // bits. Server id 70 gives IdGen(2, 6), since 70 >>> 5 is 2 and 70 & 0x1f is 6. Ids from
        // uniIdGen become player, mail and battle ids, and the cmdIds of pushes.
        uniIdGen = new IdGen(theServerId >>> 5, theServerId & 0x1f);

        // Registered on the bus before load runs and before any handler posts an event.
        eventBus.register(new DeadEventSubscriber());

        ///准备待加载的策划配置文件
        reloadableFiles.add(PlayerAttrCfg.getInst());
        // Each designer config singleton joins the reloadable set. The order of these adds has no
        // effect because the target is a HashSet.
        reloadableFiles.add(ItemAttrCfg.getInst());
        reloadableFiles.add(ItemTypeCfg.getInst());
        reloadableFiles.add(QuestsCfg.getInst());
        reloadableFiles.add(PlotCfg.getInst());
        reloadableFiles.add(AccumJoin.getInst());
        reloadableFiles.add(GiftPack.getInst());
        reloadableFiles.add(SceneCfg.getInst());
        reloadableFiles.add(LegionStoreCfg.getInst());
        reloadableFiles.add(ZodiacCondition.getInst());
        reloadableFiles.add(ArenaRewards.getInst());
        reloadableFiles.add(ActivityRecharge.getInst());
        reloadableFiles.add(VipCfg.getInst());
        reloadableFiles.add(MessagePushCfg.getInst());
        reloadableFiles.add(HuntKillCfg.getInst());

        // Registers the vigor and gift jobs. It must come after server is assigned above, because
        // it calls server.getMyScheduler.
        scheduleTasks();

        return true;
    }

    /**
     * Stops the load pool. Loads already running finish, and any later submit from
     * deferredLoadPlayer is dropped: CallerRunsPolicy discards a rejected task once its executor
     * has been shut down.
     */
    public void close() {
        onDemandExecutor.shutdown();
    }

    /**
     * Fills in-memory state from storage in a fixed order: player names into namingDict, all
     * player ids, background loads of lively players, arena ranking, then legions. Legions receive
     * namingDict so their names join the same dictionary. Always returns true.
     */
    public boolean load() {
        // query players' naming, ranking, legions, load...
        PlayerService.queryAllPlayerNames(namingDict);
        // Loads every player id, so PlayerManager knows which users have players even when the
        // players themselves are not cached.
        PlayerManager.getInst().loadAllPlayerIds();
        // Returns before those players finish loading, since each load is only submitted to the
        // pool.
        loadLivelyPlayers();
        PlayerService.queryArenaRanking();
        // Runs after the player names are loaded, so legion names are added to a dictionary that
        // already holds them.
        LegionManager.getInst().load(namingDict);
        return true;
    }

    /**
     * Queues one background load, with no callback, for each id that PlayerService reports as
     * lively.
     */
    private void loadLivelyPlayers() {
        TLongList playerIds = new TLongArrayList();
        PlayerService.queryLivelyPlayerIds(playerIds);
        playerIds.forEach(new TLongProcedure() {
            @Override
            public boolean execute(long playerId) {
                // Returning true from execute keeps Trove's forEach going through every id in the
                // list.
                World.this.deferredLoadPlayer(playerId, null);
                return true;
            }
        });
    }

    /**
     * Exposes the shared bus so other code can post events and register subscribers.
     */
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
        // First step of a session. It checks the user's session key and, if it matches, marks the
        // channel agreed with the user id and a secret. handleJoinGame, handleGetPlayer and
        // handleCreatePlayer require that agreed state. The do-while(false) lets each failed check
        // break straight to the single reply at the end.
        ProtoPlayer.CheckIdReq req = ProtoPlayer.CheckIdReq.parseFrom(cocoon.dat);

        ProtoPlayer.CheckIdAns.Builder ans = ProtoPlayer.CheckIdAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        int userId = req.getUserId();
        do {
            String sessionKey = GameRedis.getInst().getSessionKey(userId);
            // A missing or empty key in GameRedis is reported as SESSION_KEY_EXPIRED. A key that
            // exists but differs from the request's is reported separately, as SESSION_KEY_ERR.
            if (sessionKey == null || sessionKey.isEmpty()) {
                ans.setErrCode(ProtoBasis.eErrorCode.SESSION_KEY_EXPIRED);
                break;
            }
            // Only an exact string match with the stored key goes on.
            if (!sessionKey.equals(req.getSessionKey())) {
                ans.setErrCode(ProtoBasis.eErrorCode.SESSION_KEY_ERR);
                break;
            }
            //请及时竞争使用
            GameRedis.getInst().invalidateSessionKey(userId);

            // The session key is already invalidated at this point. A failure below still leaves
            // the user without a usable session key, and they need a fresh one before retrying.
            String secretKey = GameRedis.getInst().getSecretKey(userId);
            if (secretKey == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }
            // An IllegalArgumentException from any of the three calls inside the try ends the
            // check with INTERNAL_ERROR.
            try {
                // The channel is registered first; agreeChannel then links it to the user id and
                // to the secret decoded from the stored hex string.
                ChannelManager.getInst().addChannel(ctx);
                byte[] secretBuf = Utils.hexStrToBytes(secretKey);
                ChannelManager.getInst().agreeChannel(ctx, userId, secretBuf);
            } catch (IllegalArgumentException e) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }

            // If the user already has a player, that player is loaded into the cache in the
            // background when it is missing. The join that follows can then find it. The answer
            // stays OK either way.
            if (PlayerManager.getInst().ifUserExist(userId)) {
                long playerId = PlayerManager.getInst().choosePlayerId(userId);
                assert playerId != 0;
                if (PlayerManager.getInst().isCacheMissed(playerId)) {
                    deferredLoadPlayer(playerId, null);
                }
            }
        } while (false);

        // The reply repeats the request's cmdType and cmdId so the client can match it to its
        // request.
        Cocoon ret = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ans.build().toByteArray());
        server.fly(ret, ctx, false);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: send["
                + ans.getErrCode() + "] to [" + ctx.getRemoteAddress() + "]");
    }

    /**
     * Completes a join for a cached player. It refuses a missing or kicked player and binds the
     * player id to the channel with trustChannel. It then refreshes the alive time, persists basic
     * info through the synchro and posts JoinGameEvent. Errors go into the caller's answer
     * builder, and nothing after the first failure runs.
     */
    private void join(Channel ctx, PlayerInfo player, ProtoBasis.CommonAns.Builder ans) {
        // A null player is reported as NO_THIS_PLAYER before any state changes.
        if (player == null) {
            ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PLAYER);
            return;
        }
        // A kicked player is refused before the channel is bound, so the channel never passes
        // isChannelTrusted.
        if (player.isKicked()) {
            ans.setErrCode(ProtoBasis.eErrorCode.FUCK_OFF);
            return;
        }
        // Once this succeeds, the channel passes isChannelTrusted, which every gameplay handler
        // checks.
        if (!ChannelManager.getInst().trustChannel(ctx, player.getId())) {
            ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            return;
        }

        ///记录上线时间
        player.refreshAliveTime();
        // Marking the basic-info key dirty before syncIfNeed makes the new alive time part of the
        // sync that follows.
        getInst().getSynchro().makeDirty(player.DK_BASIC_INFO);
        getInst().getSynchro().syncIfNeed(player.DK_BASIC_INFO);

        // Subscribers run before post returns. The event carries the join time as a new Date.
        getEventBus().post(new JoinGameEvent(player, new Date()));
    }

    /**
     * 进入游戏
     *
     * @param ctx
     * @param cocoon
     */
    public void handleJoinGame(Channel ctx, Cocoon cocoon) throws InvalidProtocolBufferException {
        // Joining needs an agreed channel from handleCheckId, and a requested player id equal to
        // the one PlayerManager chooses for that user.
        ProtoPlayer.JoinGameReq req = ProtoPlayer.JoinGameReq.parseFrom(cocoon.dat);

        ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            // isChannelAgreed reflects the agreeChannel call made in handleCheckId. Without it the
            // request is SUSPICIOUS_REQUEST.
            if (!channelManager.isChannelAgreed(ctx)) {
                ans.setErrCode(ProtoBasis.eErrorCode.SUSPICIOUS_REQUEST);
                break;
            }
            // The user id was attached to the channel by agreeChannel in handleCheckId.
            int userId = channelManager.getAttachment(ctx).getUserId();
            if (userId == 0) { ///should not go this branch...
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }
            // A user without a player must create one first, so the answer is NO_THIS_PLAYER.
            if (!PlayerManager.getInst().ifUserExist(userId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PLAYER);
                break;
            }

            long playerId = req.getPlayerId();
            // Any player id other than the one choosePlayerId returns is refused, so a client
            // cannot join as a player that belongs to another user.
            if (playerId != PlayerManager.getInst().choosePlayerId(userId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                break;
            }

            logger.info("join with [" + playerId + "]");

            // On a cache miss the client gets SERVER_BUSY and a background load starts. Repeating
            // the request after the load completes can then succeed.
            if (PlayerManager.getInst().isCacheMissed(playerId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.SERVER_BUSY);
                deferredLoadPlayer(playerId, null);
            } else {
                // Reached only when the player is cached; join sets any further error.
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
        // Returns the full view of the user's own player. The player id comes from choosePlayerId;
        // nothing is read from the request body.
        ProtoPlayer.NetCreature.Builder ans = ProtoPlayer.NetCreature.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            // Same agreed-channel requirement as handleJoinGame; this handler does not need the
            // player to have joined.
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
            assert (playerId != 0);

            // Same cache-miss handling as handleJoinGame: answer SERVER_BUSY now, load in the
            // background, and let the client retry.
            if (PlayerManager.getInst().isCacheMissed(playerId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.SERVER_BUSY);
                deferredLoadPlayer(playerId, null);
                break;
            } else {
                // Reached only when isCacheMissed is false for this id; the player's toNet view
                // becomes the answer.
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
        // Creates the one player a user may have. Checks run in order: agreed channel, user id
        // set, no existing player, a name that is legal or generated, a name not yet used, and a
        // known config number. Only after all of them pass are ids assigned and state changed.
        ProtoPlayer.NetCreature req = ProtoPlayer.NetCreature.parseFrom(cocoon.dat);

        ProtoPlayer.NetCreature.Builder ans = ProtoPlayer.NetCreature.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            // An unagreed channel is refused before the request's contents are looked at.
            if (!channelManager.isChannelAgreed(ctx)) {
                ans.setErrCode(ProtoBasis.eErrorCode.SUSPICIOUS_REQUEST);
                break;
            }
            int userId = channelManager.getAttachment(ctx).getUserId();
            if (userId == 0) { ///should not go this branch...
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }
            // A user who already has a player gets PLAYER_HAS_CREATED. This keeps one player per
            // user, which the choosePlayerId checks in handleJoinGame rely on.
            if (PlayerManager.getInst().ifUserExist(userId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_HAS_CREATED);
                break;
            }

            ProtoPlayer.Creature player = req.getPlayer();

            String name = player.getName();
            // An empty name is replaced by a random one from Utils.genRandStr(12, 16). A generated
            // name skips the illegal-character test but still goes through the duplicate check
            // below.
            if (name.isEmpty()) {
                name = Utils.genRandStr(12, 16);
            } else if (Utils.isIncludeIllegalChars(name)) {
                ans.setErrCode(ProtoBasis.eErrorCode.INVALID_NAME);
                break;
            }
            // namingDict also holds legion names, so a player name equal to a legion's name is
            // refused as NAME_DUPLICATED.
            if (namingDict.containsKey(name)) {
                ans.setErrCode(ProtoBasis.eErrorCode.NAME_DUPLICATED);
                break;
            }

            int cfgNo = player.getCfgNo();
            // An unknown config number is answered as SUSPICIOUS_REQUEST. Every starting value
            // below comes from this row.
            PlayerAttrCfg.Row theCfg = PlayerAttrCfg.getInst().getCfg(cfgNo);
            if (theCfg == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.SUSPICIOUS_REQUEST);
                break;
            }
            // Player ids come from the same global generator as mail and battle ids, so they never
            // collide with them.
            long playerId = uniIdGen.getId();
            PlayerInfo thePlayer = new PlayerInfo(playerId);

            thePlayer.setUsersId(userId);
            thePlayer.setLevel(theCfg.initLevel);
            thePlayer.setName(name);
            thePlayer.setCfgNo(cfgNo);
            thePlayer.setGender(theCfg.gender);
            thePlayer.setXp(0);
            // A new player starts with the row's daily vigor maximum as current vigor.
            thePlayer.setVigor(theCfg.mostRestoreVigorDaily);
            // Resource 2 is credited with the row's diamond amount and resource 1 with its gold
            // amount. handleGetRes later reports these two as real coin and virtual coin.
            thePlayer.addRes(2, theCfg.initDiamond);
            thePlayer.addRes(1, theCfg.initGold);
            thePlayer.addGlory(theCfg.initGlory);

            // Registration time and last alive time share one timestamp.
            Date now = new Date();
            thePlayer.setRegTime(now);
            thePlayer.setLastAliveTime(now);

            // The player joins the in-memory manager, the user-to-player cache and the name
            // dictionary before the first pet is made. From here on, lookups by id, user or name
            // find the player.
            PlayerManager.getInst().addPlayer(thePlayer);
            PlayerManager.getInst().cacheUserId(userId, playerId);
            namingDict.put(name, playerId);

            // The first pet comes from the row's firstPet config. A null from Pet.spawn is
            // answered as INTERNAL_ERROR.
            Pet firstPet = Pet.spawn(thePlayer, theCfg.firstPet, 1);
            if (firstPet == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }

            // Binding the new player id to the channel lets it pass isChannelTrusted right away,
            // with no separate join call.
            if (!ChannelManager.getInst().trustChannel(ctx, playerId)) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                break;
            }

            ///创建成功，监测
            getEventBus().post(new CreatePlayerEvent(thePlayer));

            // Saving happens after the event post: the player first, then its first pet, then that
            // pet's skills.
            PlayerService.savePlayer(thePlayer);
            PetService.savePet(firstPet);
            PetService.savePetSkills(firstPet);

            // Enters the player into the ranking unless it is already there.
            RankingSystem.getInst().participateIfAbsent(playerId);

            // Stores the configured server id as the last game server for this user.
            GameRedis.getInst().trackLastGameServer(userId, GameServerConfig.getInst().getTheServerId());

            // The answer carries the newly created player in its network form.
            ans.setPlayer(thePlayer.toNet());

            //欢迎邮件
            long mailId = uniIdGen.getId();
            // The welcome mail is a system mail addressed by name. Its arguments are gold and
            // diamond amounts and a list of number pairs. Its id is the generated mailId, which
            // buildPlayerMail also uses for storage.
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
            // Sender and sole recipient are both the new player. buildPlayerMail stores the mail
            // and delivers it to the player now in memory.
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
        // Lists players that PlayerManager recommends for the caller, each with id, level, name
        // and titles.
        ProtoPlayer.RecommendedPlayers.Builder ans = ProtoPlayer.RecommendedPlayers.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelManager = ChannelManager.getInst();
        do {
            // An unbound channel is refused with WARNING_PRIVACY_LEAK, the code every gameplay
            // handler uses for this case.
            if (!channelManager.isChannelTrusted(ctx)) {
                ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
                break;
            }
            // The player id was bound to the channel by trustChannel in join or in
            // handleCreatePlayer.
            long selfId = channelManager.getPlayerId(ctx);

            PlayerInfo player = PlayerManager.getInst().getPlayer(selfId);
            // The argument 10 is passed to getRecommendedPlayers with the caller; each returned id
            // is expanded into a SimplePlayer.
            for (long recommendedId : PlayerManager.getInst().getRecommendedPlayers(player, 10).toArray()) {
                PlayerInfo theRecommended = PlayerManager.getInst().getPlayer(recommendedId);
                ProtoPlayer.SimplePlayer.Builder worldP = ProtoPlayer.SimplePlayer.newBuilder()
                        .setId(recommendedId)
                        .setLevel(theRecommended.getLevel())
                        .setName(theRecommended.getName());
                // Titles are copied one by one from the recommended player's titlesToNet list.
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
        // NPC talk reuses the FinishQuest message. Its questCfgNo names the quest, and an optional
        // variant named npc carries the NPC number.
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
            // extract returns null when no variant is named npc, and the event then gets NPC
            // number 0.
            ProtoBasis.MyVariant npc = extract(req.getArgsList(), "npc");
            TalkEvent e = new TalkEvent(
                    player,
                    req.getQuestCfgNo(),
                    npc == null ? 0 : npc.getValI4());
            // TalkEvent subscribers decide the outcome by setting retVal, which is read back once
            // post returns.
            getEventBus().post(e);
            // Only a non-OK retVal changes the answer; OK leaves the default in place.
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
        // Returns the caller's quests as PlayerInfo.questsToNet reports them.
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

	
	/*
	 * To get a chance to score for current quest, set it to goal finished;
	 * 
	 * the eventhandler will handle event FinishingQuestEvent
	 */
	public void handleFinishQuest(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		// Asks subscribers to finish a quest the player holds. FinishingQuestEvent receives the
		// answer builder so subscribers can add to it. QuestFinishedEvent is posted only when the
		// first event's retVal stays OK, so its listeners see only quests that passed the first
		// step.
		ProtoPlayer.FinishQuest fq = ProtoPlayer.FinishQuest.parseFrom(cocoon.dat);
		
		ProtoPlayer.FinishQuestAns.Builder fqa = ProtoPlayer.FinishQuestAns.newBuilder();
		fqa.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		// Unlike the do-while handlers, this one nests if/else; either way the reply is built once
		// at the end.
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
				// A quest id the player does not hold is refused before any event is posted.
				fqa.setErrCode(eErrorCode.UNKNOWN_QUEST);
			} else {
				FinishingQuestEvent evt = new FinishingQuestEvent(player, fq.getQuestId(), fqa);
				
				getEventBus().post(evt);
				
				if (evt.retVal != eErrorCode.OK) {
					fqa.setErrCode(evt.retVal);
				} else {
					// Posted only after a successful first step, with the same player and quest
					// id.
					getEventBus().post(new QuestFinishedEvent(player, fq.getQuestId()));
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, fqa.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + fqa.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	/**
	 * Uses one item through UseItemEvent subscribers. When they report OK, a single unit is
	 * removed from the backpack and the item is saved.
	 */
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
				// Stackable items are found by config number and need at least one unit of
				// itemCfgNo; others need the exact itemId. A config number missing from
				// ItemAttrCfg fails in both cases.
				if (row == null || (!row.stackable && !player.haveItemInBackpack(itemId))
						|| (row.stackable && !player.haveItemInBackpack(itemCfgNo, 1))) {
					uia.setErrCode(eErrorCode.NO_THIS_ITEM);
				} else {
					// Subscribers receive the request and the answer builder and report through
					// evt.result.
					UseItemEvent evt = new UseItemEvent(player, req, uia);
					getEventBus().post(evt);

					// The item is consumed only after subscribers accept, so a refused use leaves
					// the backpack untouched.
					if (evt.result.getErrCode() == eErrorCode.OK) {
						// currently only consume one item
						ItemInfo used = player.getItem(itemId, itemCfgNo);
						// The record was fetched just before this removal; it is then saved with
						// the owner's id.
						player.removeItem(itemId, itemCfgNo, 1);
						ItemService.saveItem(used, playerId);
					}
					// The config number of the item is added to the effects even when subscribers
					// refused the use.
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
		// Item interaction moves the player to the scene location in the request. If that location
		// is already passed, the answer is HAS_PASSED; otherwise travel runs and the resulting
		// position is saved.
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
					// The third argument to travel is 1, and the ScenePos returned is what
					// saveScene stores for this location pair.
					ScenePos pos = player.travel(np.getM(), np.getN(), 1);
					
					PlayerService.saveScene(player, np.getM(), np.getN(), pos);
				}
			}			
		}

		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, uia.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + uia.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	/**
	 * PlayerInfo.putOnItem checks and equips the item on the chosen pet. Only an OK result posts
	 * EquipPutOnEvent with the item id.
	 */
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
	
	/**
	 * Taking equipment off posts no event. A false from getOffItem becomes FAILED.
	 */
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
	
	/**
	 * Lists every backpack item via itemsToNet, reusing the UseItemAns message as the answer.
	 */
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
	
	/**
	 * petsArmedItemsToNet writes each pet's armed items straight into the answer builder.
	 */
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
	
	/**
	 * Sets up a scene or PvP battle and records it on the player. The fight itself is reported
	 * later through handleSubmitBattle, which is where vigor is charged. The do-while(false) wraps
	 * the nested checks so each break jumps to the single reply.
	 */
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
					// Throttle: a new challenge that comes fewer than 5 milliseconds after the
					// last battle's engage time is refused with BATTLE_TOO_OFTEN.
					BattleInfo lastBattle = player.getLastBattle();
					if (lastBattle != null) {
						MilitaryStat stat = lastBattle.getStat();
						if (System.currentTimeMillis() - stat.getEngageTime() < 5) {
							soap.setErrCode(eErrorCode.BATTLE_TOO_OFTEN);
							break;
						}
					}

					// The location pair's M is looked up as the SceneCfg id, and the whole pair as
					// the SceneDetailCfg key. Both rows must exist.
					int m = req.getLocation().getM();
					int n = req.getLocation().getN();

					// check scene config
					SceneCfg.Row row = SceneCfg.getInst().getById(m);
					// Uses the same pair lookup as handleMopUp and handleResetChallengeNum.
					SceneDetailCfg.Row detailRow = SceneDetailCfg.getInst().get(m, n);
					if (row == null || detailRow == null) {
						soap.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
						break;
					}
					
					// check vigor constraints
					int vigorCost = detailRow.vigorCost;
					// Vigor is only checked here. The cost is stored in BattleInfo and subtracted
					// in handleSubmitBattle.
					if (player.getVigor() < vigorCost) {
						soap.setErrCode(eErrorCode.NOT_ENOUGH_VIGOR);
						break;
					}
					
					// get rival to fight
					// TODO: check N constraints
					long rivalId = req.getDefender();
					// Stays null outside PvP; only the PvP branches below read it.
					PlayerInfo rival = null;
					// For PvP, the defender is another player who must be in memory and not
					// shielded. For other types, the daily fight limit at this location is checked
					// and the defender id becomes the scene's boss.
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
						
						// The request's defender field is overwritten here, so outside PvP only
						// the location matters.
						rivalId = detailRow.boss;
					}

					// The battle id is also the BattleInfo id; the player stores the battle under
					// it and handleSubmitBattle looks it up by it.
					long battleId = uniIdGen.getId();
					// The stat records battle id, both sides' ids, engage time, location and
					// battle type. Troops and lineups are added below.
					MilitaryStat.Builder battleInfo = MilitaryStat.newBuilder()
							.setBattleId(battleId).setChallengerId(playerId).setDefenderId(rivalId)
							.setEngageTime(System.currentTimeMillis())
							.setLocation(req.getLocation())
							.setEtype(req.getEtype());

					// Side one starts with the challenger's own creature, then each selected pet.
					// Each lineup entry takes its position from the selected-pets map key.
					battleInfo.addTroops1(player.toNet());
					TIntLongIterator ipp = player.getSelectedPets().iterator();
					while (ipp.hasNext()) {
						ipp.advance();
						long petId = ipp.value();
						Pet pet = player.getPet(petId);
						// A selected pet the player no longer owns is skipped and gets no lineup
						// entry.
						if (pet == null)
							continue;

						battleInfo.addTroops1(pet.toNet());
						battleInfo.addLineup1(LineupPos.newBuilder().setPos(ipp.key()).setPetId(petId));
					}

					// Side two mirrors side one for a PvP rival: the rival's creature, then the
					// rival's selected pets.
					if (req.getEtype() == eBattleType.BT_PVP) {
						battleInfo.addTroops2(rival.toNet());
						TIntLongIterator ip = rival.getSelectedPets().iterator();
						while (ip.hasNext()) {
							ip.advance();
							long petId = ip.value();
							Pet pet = rival.getPet(petId);
							if (pet == null)
								continue;

							battleInfo.addTroops2(pet.toNet());
							battleInfo.addLineup2(LineupPos.newBuilder().setPos(ip.key()).setPetId(petId));
						}
					} else {
						// NPC positions count from 1 in the order of the scene's monster list, and
						// a missing NPC does not use a position. Monsters [a, missing, c] put a at
						// position 1 and c at position 2.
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
					// The seed comes from Utils.rangedRand(10000, 99999) and goes both into the
					// stored battle and into the answer.
					bi.setSeed(Utils.rangedRand(10000, 99999));
					// The vigor cost is kept so handleSubmitBattle can charge it when the report
					// arrives.
					bi.setVigorCost(vigorCost);
					bi.setStat(battleInfo.build());
					// Storing the battle on the player lets handleSubmitBattle find it by id.
					player.addBattle(bi);

					// Both the battle and the player's starting lineup are saved.
					PlayerService.saveBattle(bi);
					PlayerService.saveStartLineup(player);

					// The client receives the same stat and seed that were recorded.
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
		// Takes the client's report for a battle it started. A battle is reported at most once: a
		// non-null outcome means a report was already taken. Vigor is charged here for hunts and
		// for scene and PvP battles, but not for arena battles.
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
				// Only battles stored on this player are found, so a report for another player's
				// battle gets NO_SUCH_BATTLE.
				BattleInfo bi = player.getBattle(report.getBattleId());
				if (bi == null) {
					soap.setErrCode(eErrorCode.NO_SUCH_BATTLE);
				} else if (bi.getOutcome() != null) {
					// A second report for the same battle changes nothing and is answered
					// FINISHED_ALREADY.
					soap.setErrCode(eErrorCode.FINISHED_ALREADY);
				} else {
					// The outcome, ground and inputs from the report are copied onto the battle
					// and saved before any vigor change or event.
					bi.setOutcome(report.getOutcome());
					bi.setGround(report.getGround());
					bi.setInputs(report.getInputs());

					PlayerService.updateBattle(bi);

					eBattleType etype = bi.getStat().getEtype(); 
					// Hunt: charge vigor, post HuntOverEvent, and use its retVal as the answer
					// code.
					if (etype == eBattleType.BT_HUNT) {
						player.addVigor(-bi.getVigorCost());
						HuntOverEvent over = new HuntOverEvent(player, report.getBattleId());
						getEventBus().post(over);
						soap.setErrCode(over.retVal);
					} else if (etype == eBattleType.BT_ARENA) {
						// Arena battles were recorded with vigor cost 0 and are not charged here;
						// ArenaFightOverEvent is posted with the battle id.
						getEventBus().post(new ArenaFightOverEvent(player, report.getBattleId()));
					} else {
						// Every other type, including the scene and PvP battles handleChallenge
						// creates, is charged the stored vigor cost before BattleOverEvent. That
						// event's subscribers receive the answer builder.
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
		// Sends a quest's current state to the player if online. The quest's own toNet supplies
		// the status shown in the log.
		ProtoPlayer.QuestChange.Builder change = ProtoPlayer.QuestChange.newBuilder()
				.setQuest(quest.toNet());
		
		ChannelManager cm = ChannelManager.getInst();
		Channel channel = cm.getChannel(playerId);
		// A player with no channel, or one that fails isChannelTrusted, gets nothing, and the call
		// returns without error.
		if (channel == null || !cm.isChannelTrusted(channel)) {
			return;
		}
		
		// A push has no request to echo, so a fresh generated id serves as its cmdId.
		Cocoon ans = new Cocoon(eCommand.PUSH_QUESTS_UPDATED_VALUE, uniIdGen.getId(), (byte) 0, change.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.PUSH_QUESTS_UPDATED + "]: quest[" + change.getQuest().getCfgNo() + "] new status["
				+ change.getQuest().getStatus() + "] to [" + channel.getRemoteAddress() + "]");
	}
	
	/**
	 * Pushes a new state for a function module. The push is dropped when either number has no enum
	 * constant, because protobuf's generated valueOf(int) returns null for unknown numbers.
	 */
	public void pushModuleStateChanged(long playerId, int mNo, int state){
		eFunctionModule mn = eFunctionModule.valueOf(mNo);
		if(mn == null)
			return;
		
		eModuleState ms = eModuleState.valueOf(state);
		if(ms == null)
			return;
		
		ChannelManager cm = ChannelManager.getInst();
		Channel channel = cm.getChannel(playerId);
		// As with other pushes, an offline player or a channel that fails isChannelTrusted ends
		// the call quietly.
		if (channel == null || !cm.isChannelTrusted(channel)) {
			return;
		}
		
		ProtoPlayer.ModuleChange.Builder change = ProtoPlayer.ModuleChange.newBuilder()
				.setModule(mn).setState(ms);
		
		Cocoon ans = new Cocoon(eCommand.PUSH_NEW_FUNCTION_UNLOCKED_VALUE, uniIdGen.getId(), (byte) 0, change.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.PUSH_NEW_FUNCTION_UNLOCKED + "]: " + mn + " to [" + channel.getRemoteAddress() + "]");
	}


	/**
	 * Pushes a reward summary in a FinishQuestAns: one virtual-coin amount and each material item.
	 * Players without a channel that passes isChannelTrusted receive nothing.
	 */
	public void pushHandOutRewards(PlayerInfo player, int virtCoin, List<ItemInfo> materialRewards) {
	
		ChannelManager cm = ChannelManager.getInst();
		
		Channel channel = cm.getChannel(player.getId());
		
		if(channel == null || !cm.isChannelTrusted(channel)) {
			return;
		}

		
		// The virtual-coin entry is always present, even when virtCoin is 0.
		FinishQuestAns.Builder ansBuilder = FinishQuestAns.newBuilder()
				.setErrCode(eErrorCode.OK)
				.addResRewards(ResAmount.newBuilder()
					.setEtype(eResType.RT_VIRTUAL_COIN)
					.setAmount(virtCoin)
		);
		
		// Each ItemInfo is converted with toNet and added in list order.
		for(ItemInfo item : materialRewards) {
			ansBuilder.addMaterialRewards(item.toNet());
		}

		// command 800 pushes the rewards
		Cocoon cocoon = new Cocoon(eCommand.PUSH_REWARDS_VALUE, uniIdGen.getId(), (byte)0, ansBuilder.build().toByteArray());
		
		server.fly(cocoon, channel, true);
		
		logger.debug("[" + eCommand.PUSH_REWARDS + "] to [" + channel.getRemoteAddress() + "]");			
	}


	/**
	 * Returns the first variant whose name equals key, or null when none matches or the list is
	 * empty. key must not be null, since equals is called on it.
	 */
	public static MyVariant extract(List<MyVariant> params, String key) {
		for(MyVariant mv : params) {
			if(key.equals(mv.getName()))
				return mv;
		}
		
		
		return null;

	}



	/**
	 * Registers two jobs with the server's scheduler. It needs server to be set, which init does
	 * before calling it.
	 */
	private void scheduleTasks() {
		// replenish vigor every 6hours
		server.getMyScheduler().daily(new Runnable() {
			@Override
			public void run() {
				// The period argument 6 * 3600 * 1000 is 21,600,000, which is six hours in
				// milliseconds, matching the comment above.
				PlayerManager.getInst().replenishVigor();
			}
		}, 0, 0, 0,  6 * 3600 * 1000);
		
		
		//give gifts to players
		server.getMyScheduler().daily(new Runnable() {
			@Override
			public void run() {
				// The scheduler thread only queues the gift work: it wraps issueGiftGouponMail in
				// a Parcel and hands it to server.addMsg. This job's period argument, 1 * 3600 *
				// 1000, is 3,600,000.
				try {
					logger.info(Utils.showThreadInfo("Issue Gift"));
					server.addMsg(new Parcel(new Runnable() {
						@Override
						public void run() {
							// World.this reaches the outer instance from inside the two nested
							// anonymous classes.
							World.this.issueGiftGouponMail();
						}}));
				} catch (InterruptedException e) {
					// An interrupt while queuing is logged, and that run's gifts are not queued.
					logger.error(e.getMessage(), e);
				}
			}
		}, 11, 0, 0, 1 * 3600 * 1000);
		
	}


	/**
	 * Replenishes vigor on request. PlayerInfo.replenishVigor decides whether any supply is
	 * available. On success the answer carries only the new vigor; otherwise it is
	 * NO_VIGOR_SUPPLY.
	 */
	public void handleReplenishVigor(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
		
		NetCreature.Builder ansBuilder = NetCreature.newBuilder()
			.setErrCode(eErrorCode.OK);
		
		ChannelManager cm = ChannelManager.getInst();
		
		// Same channel and player checks as the other handlers, written as if/else instead of
		// do-while.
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
				
				// The boolean from replenishVigor alone picks between the two answers.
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


	/**
	 * Looks the pet up among the caller's own pets, so a pet id owned by another player gets
	 * NO_THIS_PET.
	 */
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
			
				// Only the pet lookup decides between NO_THIS_PET and the other code returned.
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


	/**
	 * Same shape as handlePetEvolve, including the pet lookup limited to the caller's own pets.
	 */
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


	/**
	 * Lists every pet the player owns in full toNet form.
	 */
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
				// getPets is iterated in the order PlayerInfo returns.
				for(Pet pet : player.getPets()) {
					ansBuilder.addPets(pet.toNet());
				}
			}
		}
		
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}


	/**
	 * Gives a daily quest only when the player has none pending. The new quest is returned in the
	 * answer.
	 */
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
				// A pending daily quest blocks a new one, so at most one can be pending at a time
				// through this handler.
				if(player.haveAnyPendingDailyQuest()) {
					ansBuilder.setErrCode(eErrorCode.NO_QUEST_TO_YOU);
				}
				else {
					// acquireDailyQuest creates the quest on the player, and its toNet form is the
					// only quest in the answer.
					ansBuilder.addQuests(player.acquireDailyQuest().toNet());
				}
			}
		}
		
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}


	/**
	 * Pushes the player's full creature view after an upgrade, if the player has a channel that
	 * passes isChannelTrusted.
	 */
	public void pushPlayerUpgrade(PlayerInfo player) {

		NetCreature.Builder ansB = NetCreature.newBuilder()
				.setPlayer(player.toNet());
		
		ChannelManager cm = ChannelManager.getInst();
		
		Channel channel = cm.getChannel(player.getId());
		
		if(channel == null || !cm.isChannelTrusted(channel)) {
			return;
		}

		// A fresh generated id is the push's cmdId.
		Cocoon cocoon = new Cocoon(eCommand.PUSH_PLAYER_UPGRADED_VALUE, uniIdGen.getId(), (byte)0, ansB.build().toByteArray());
		
		server.fly(cocoon, channel, true);
		
		logger.debug("[" + eCommand.PUSH_PLAYER_UPGRADED + "] to [" + channel.getRemoteAddress() + "]");			
	
	}


	/**
	 * Credits diamonds for a paid order. The source address must pass isAddrLicit against the
	 * configured recharge address, and the order must update in TradeService. Only then is
	 * resource 2 credited, PlayerRechargeEvent posted and the player pushed the new balance.
	 */
	public void handleSysRecharge(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{
		// The body is parsed before the address check, so a malformed body throws even from an
		// address that isAddrLicit would refuse.
		SysRecharge req = SysRecharge.parseFrom(cocoon.dat);

		// A refused address gets no reply at all; isAddrLicit logs it.
		if(!isAddrLicit(channel, GameServerConfig.getInst().getRechargeIp())) return;


		CommonAns.Builder ansBuilder = CommonAns.newBuilder().setErrCode(eErrorCode.OK);

		// The order id identifies the order that TradeService updates below.
		long rechargeNo = req.getOrderId();

		// A missing or empty payment channel name is refused with UNKNOWN_SCHEME before the player
		// is looked up.
		String rechargeWay = req.getWhichChannel();
		if(rechargeWay == null || rechargeWay.isEmpty()) {
			ansBuilder.setErrCode(eErrorCode.UNKNOWN_SCHEME);
		}
		else {

			
			// orderMoney appears only in the warning log below.
			double orderMoney = req.getOrderMoney();
			long playerId = req.getPlayerId();

			// The player must already be in memory; no background load is started for a missing
			// one.
			PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
			if(null == player) {
				ansBuilder.setErrCode(eErrorCode.NO_THIS_PLAYER);
			}
			else {

				// The goods count is the number of diamonds to credit; zero or a negative count is
				// refused with FAILED.
				int diamond = req.getGoodsCount();

				if(diamond <= 0) {
					// have you offered money which lesser than you should?
					logger.warn("what the hell? what are you doing?[" +
							orderMoney + "],[" +
							diamond + "]");
					ansBuilder.setErrCode(eErrorCode.FAILED);
				}
				else {
					
					// The order update must return OK before any credit, so a failed update leaves
					// the player's diamonds unchanged and its code becomes the answer.
					eErrorCode ec = TradeService.updateRechargeOrder(diamond, rechargeNo);
					if(ec != eErrorCode.OK) {
						ansBuilder.setErrCode(ec);
					}
					else {
					
						// Resource 2 is the balance the push below reports as curDiamond.
						player.addRes(2, diamond);
						
						// Subscribers receive the amount credited this time.
						getEventBus().post(new PlayerRechargeEvent(player, diamond));
						
						// A player with a channel is pushed PUSH_RECHARGE_SUCCESS carrying this
						// amount and the new balance.
						Channel playerChannel = ChannelManager.getInst().getChannel(playerId);
						if(null != playerChannel) {
							// push this 
							AccountArrived.Builder b = AccountArrived.newBuilder()
								.setAmountThisTime(diamond)
								.setCurDiamond(player.getRes(2));
						
							Cocoon pushC = new Cocoon(eCommand.PUSH_RECHARGE_SUCCESS_VALUE, uniIdGen.getId(), (byte)0, b.build().toByteArray());
							server.fly(pushC, playerChannel, true);
						
							logger.info("[" + eCommand.PUSH_RECHARGE_SUCCESS + "]: to [" + playerChannel.getRemoteAddress() + "]");
						}
					}
				}
			}
		}
			
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		// The caller gets the result with the same cmdType and cmdId it sent.
		server.fly(ans, channel, false);
		logger.info("[" + eCommand.valueOf(cocoon.cmdType) + "]: send [" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
	}

	/** stops the server on an admin's request */ 
	public boolean handleSysExit(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{

		// Stops the server for an administrator. Returns true only when both the address and the
		// credentials pass and claimStop has been called.
		SysCommonReq req = SysCommonReq.parseFrom(cocoon.dat);
		
		// A refused address returns false and leaves the connection open.
		if(!isAddrLicit(channel, GameServerConfig.getInst().getAdminIp())) return false;

		// Bad credentials close the connection, and no reply is sent.
		if(!isTheGuyReliable(req.getProof())) {
			channel.close();
			return false;
		}
		
		// The stop is claimed before the admin name is logged.
		server.claimStop();

		logger.info("[" + req.getProof().getAdminName() + "] request server exit.");
		return true;
	}


	/** bans a player from the game for a while, and kicks him out if he is online */
	public void handleSysLimitPlayerBehavior(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException{

		// Bans a player for a time window and closes the player's connection. No reply is sent on
		// any path; failures are only logged.
		SysLimitPlayerBehavior req = SysLimitPlayerBehavior.parseFrom(cocoon.dat);

		// Same address rule as handleSysExit: the configured admin address, the server's own
		// address or loopback.
		if(!isAddrLicit(channel, GameServerConfig.getInst().getAdminIp())) return;

		if(!isTheGuyReliable(req.getProof())) {
			channel.close();
			return;
		}

		long playerId = req.getPlayerId();
		PlayerInfo player = PlayerManager.getInst().getPlayer(playerId);
		// Only players in memory can be banned here; an unknown id is logged with the supervisor's
		// name.
		if(null == player) {
			logger.warn("[" + req.getSupervisor() + "] limits an unknown player[" + playerId + "]");
			return;
		}
		// Begin and end times are taken from the request unchanged.
		player.setBanTime(req.getBeginBanTime(), req.getEndBanTime());

		Channel playerChannel = ChannelManager.getInst().getChannel(playerId);
		// Closing the player's channel disconnects a player who is online at the moment of the
		// ban.
		if(null != playerChannel) {
			playerChannel.close();
		}

		// The log shows the end time as a Date built from the request's millisecond value.
		logger.info("[" + req.getSupervisor() + "] bans player[" + playerId + "] until [" 
				+ new Date(req.getEndBanTime()) + "]: " + req.getMemo());
	}


	/* check if the socket address of (recharge/exit) command belongs to me (myself or admin) */
	private boolean isAddrLicit(Channel channel, InetAddress allowedAddr) {
		// Compares the caller's address with three accepted sources: the server's own local
		// address, the loopback address, and the configured address passed in. Both socket
		// addresses are cast to InetSocketAddress.
		InetSocketAddress mine = (InetSocketAddress)channel.getLocalAddress();
		InetSocketAddress he = (InetSocketAddress)channel.getRemoteAddress();
		// Only the IP addresses are compared; ports play no part.
		InetAddress local = mine.getAddress();
		InetAddress incoming = he.getAddress();

		/* myself own request */
		if(incoming.equals(local)) return true;
		/* 127.0.0.1 request */
		if(incoming.equals(InetAddress.getLoopbackAddress())) return true;
		/* the admin */
		if(incoming.equals(allowedAddr)) return true;

		logger.warn("is ip[" + incoming + "] illegal? expected addr [" + allowedAddr + "]");

		// Any other source is logged with the expected address and refused.
		return false;
	}


	/**
	 * Accepts the warrant only when its admin name and cachet both equal the configured admin name
	 * and password exactly.
	 */
	private boolean isTheGuyReliable(Warrant proof) {
		
		GameServerConfig cfg = GameServerConfig.getInst();
		
		if(cfg.getAdminName().equals(proof.getAdminName()) && 
				cfg.getAdminPwd().equals(proof.getCachet()))
			return true;
		
		// A mismatch is logged as an error and refused.
		logger.error("no unauthorized access");
		return false;
	}


	/**
	 * Advances a zodiac sign through PlayerInfo.ascendZodiac. On OK the sign's state is saved and,
	 * if the sign is now complete, PassZodiacEvent is posted.
	 */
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

				// The code from ascendZodiac is always the answer, OK or not.
				eErrorCode ec = player.ascendZodiac(zodiac);
				ansBuilder.setErrCode(ec);
				
				if(ec == eErrorCode.OK) {
					PlayerService.saveZodiac(player, zodiac);
					
					// Completion is checked after saving, so PassZodiacEvent subscribers see the
					// stored state.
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


	/**
	 * Lists the positions of one scene. When sceneToNet returns null for the requested scene id,
	 * the answer is ILLEGAL_ARGUMENT.
	 */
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
				// A null list and an empty list differ: empty is still OK with no positions.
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


	/**
	 * Returns the player's total number of join days, the same count handleSignIn uses as its cap.
	 */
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


	/**
	 * Allows one sign-in per join day. With 3 join days and 2 sign-ins the call succeeds and the
	 * count becomes 3; a further call before another join day gets ACCEPT_REWARDS_FAILED.
	 */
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
				else {
					// Only the counter changes here; nothing is saved in this handler.
					player.addSignInNum(1);
				}
			}
		}
		
		Cocoon ans = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, ansBuilder.build().toByteArray());
		server.fly(ans, channel, true);
		logger.debug("[" + eCommand.valueOf(cocoon.cmdType) + "]: send[" + ansBuilder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");		

	}

    /**
     * Sweeps a fully starred scene location several times at once without a battle. It charges
     * vigor for all sweeps, uses up that many remaining fights, and grants the scaled gold, xp and
     * rolled item rewards.
     */
    public void handleMopUp(final Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.MopUpReq req = ProtoPlayer.MopUpReq.parseFrom(cocoon.dat);
        ProtoPlayer.FinishQuestAns.Builder ans = ProtoPlayer.FinishQuestAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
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
                // Scene and detail rows are looked up the same way as in handleChallenge.
                SceneCfg.Row sceneRow = SceneCfg.getInst().getById(m);
                SceneDetailCfg.Row detailRow = SceneDetailCfg.getInst().get(m, n);
                if (sceneRow == null || detailRow == null) {
                    ans.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                } else {
                    // Only locations passed with full stars may be swept.
                    if (!player.hasPassedWithFullStars(m, n)) {
                        ans.setErrCode(ProtoBasis.eErrorCode.CANNOT_MOP_UP);
                    } else {
                        // A zero or negative count means one sweep.
                        int times = req.getNum();
                        if (times <= 0) {
                            times = 1;
                        }
                        // The cost is multiplied as a long so overflow can be detected. vigorCost
                        // 6 with 400,000,000 sweeps gives 2,400,000,000, which does not survive
                        // the cast to int, so the request is refused as NOT_ENOUGH_VIGOR.
                        long totalVigorCost = (long) detailRow.vigorCost * times;
                        int vigorCost = (int) totalVigorCost;
                        if (vigorCost != totalVigorCost || player.getVigor() < vigorCost) {
                            ans.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_VIGOR);
                        } else {
                            // The remaining fights at this location must cover every sweep: with 2
                            // left, a request for 3 gets CANNOT_MOP_UP.
                            ScenePos scenePos = player.getScenePos(m, n);
                            if (scenePos.getRemainNum() < times) {
                                ans.setErrCode(ProtoBasis.eErrorCode.CANNOT_MOP_UP);
                            } else {
                                // State changes start only after every check passes: fights are
                                // used, the last fight time is set and the scene is saved, and
                                // then vigor is charged.
                                scenePos.addRemainNum(-times);
                                scenePos.setLastFightTime(new Date());
                                PlayerService.saveScene(player, m, n, scenePos);
                                player.addVigor(-vigorCost);
                                // Each of the four reward tables is rolled times times, and every
                                // item granted is added to the answer.
                                getRewards(player, detailRow.rewards1, times, ans);
                                getRewards(player, detailRow.rewards2, times, ans);
                                getRewards(player, detailRow.rewards3, times, ans);
                                getRewards(player, detailRow.rewards4, times, ans);
                                // Gold and xp scale linearly: goldReward 50 with 3 sweeps gives
                                // 150 gold on resource 1.
                                int gold = detailRow.goldReward * times;
                                int xp = detailRow.xpReward * times;
                                player.addRes(1, gold);
                                player.addXp(xp);
                                // The answer reports the xp and the gold as a virtual-coin amount
                                // next to the material rewards.
                                ans.setXpReward(xp).addResRewards(ProtoPlayer.ResAmount.newBuilder().setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN).setAmount(gold));
                            }
                        }
                    }
                }
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Rolls one reward table times times via determineRewards. If anything came up and
     * acceptRewards takes it, each granted item is added to the answer. Nothing is added when the
     * roll is empty or acceptRewards returns false.
     */
    public void getRewards(PlayerInfo player, List<int[]> rewardFormulaList, int times, ProtoPlayer.FinishQuestAns.Builder ans) {
        List<ItemInfo> rewardList = new ArrayList<>();
        TIntIntMap rewards = determineRewards(rewardFormulaList, times);
        if (!rewards.isEmpty()) {
            // acceptRewards fills rewardList with the items actually granted, and those are what
            // the answer lists.
            if (player.acceptRewards(rewards, rewardList)) {
                for (ItemInfo m : rewardList) {
                    ans.addMaterialRewards(m.toNet());
                }
            }
        }
    }

    /**
     * Relays a chat message to one player, to the sender's legion, or to every channel, after
     * checking ban state and length. The sender always gets a plain acknowledgement.
     */
    public void handleChat(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
        ProtoPlayer.Chat req = ProtoPlayer.Chat.parseFrom(cocoon.dat);
        ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder().setErrCode(ProtoBasis.eErrorCode.OK);
        ChannelManager channelManager = ChannelManager.getInst();
        // Assigned in exactly one branch, so the anonymous class in the world branch can capture
        // it.
        Cocoon wrapper;
        if (!channelManager.isChannelTrusted(channel)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long from = channelManager.getPlayerId(channel);
            PlayerInfo fromPlayer = PlayerManager.getInst().getPlayer(from);
            if (fromPlayer == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else if (fromPlayer.isBanned()) {
                // A banned sender is answered SHUT_UP, and nothing is relayed.
                ans.setErrCode(ProtoBasis.eErrorCode.SHUT_UP);
            } else {
                // Messages longer than 60 characters, counted by Java string length, are refused.
                if (req.getMsg().length() > 60) {
                    ans.setErrCode(ProtoBasis.eErrorCode.TOO_MANY_WORDS);
                } else {
                    ProtoPlayer.eChatScope scope = req.getScope();
                    // The server fills in time, sender id, name, level and config number itself,
                    // replacing whatever the client put in those fields.
                    ProtoPlayer.Chat.Builder builder = req.toBuilder().
                            setTime(System.currentTimeMillis()).
                            setFrom(from).
                            setFromName(fromPlayer.getName()).
                            setFromLevel(fromPlayer.getLevel()).
                            setFromCfgNo(fromPlayer.getCfgNo()).
                            setScope(scope);
                    // The sender's legion name is attached whatever the scope, and the same lookup
                    // decides the legion branch below.
                    Legion leg = LegionManager.getInst().getLegionBelongTo(fromPlayer.getId());
                    if (leg != null) {
                        builder.setFromLegion(leg.getName());
                    }
                    if (scope == ProtoPlayer.eChatScope.CS_PRIVATE) {
                        // A private message needs a recipient in memory with a channel; otherwise
                        // the answer is WHOM_TO_SAY or PLAYER_IS_NOT_ONLINE.
                        PlayerInfo to = PlayerManager.getInst().getPlayer(req.getTo());
                        if (to == null) {
                            ans.setErrCode(ProtoBasis.eErrorCode.WHOM_TO_SAY);
                        } else {
                            Channel toChannel = channelManager.getChannel(to.getId());
                            if (toChannel == null) {
                                ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_IS_NOT_ONLINE);
                            } else {
                                // The recipient's name, level and legion are added so the
                                // receiving client can show both ends.
                                builder.setToName(to.getName()).setToLevel(to.getLevel());
                                Legion logicalLegion = LegionManager.getInst().getLegionBelongTo(to.getId());
                                if (logicalLegion != null) {
                                    builder.setToLegion(logicalLegion.getName());
                                }
                                // Relayed copies go out as PUSH_CHAT with a fresh generated id.
                                wrapper = new Cocoon(eCommand.PUSH_CHAT_VALUE, uniIdGen.getId(), (byte) 0, builder.build().toByteArray());
                                server.fly(wrapper, toChannel, false);
                                logger.debug("[802] to [" + toChannel.getRemoteAddress() + "]");
                            }
                        }
                    } else if (scope == ProtoPlayer.eChatScope.CS_LEGION) {
                        // Legion scope needs the sender to belong to a legion.
                        if (leg == null) {
                            ans.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                        } else {
                            // One Cocoon is built once and sent to each legion member with a
                            // channel; the sender is skipped.
                            wrapper = new Cocoon(eCommand.PUSH_CHAT_VALUE, uniIdGen.getId(), (byte) 0, builder.build().toByteArray());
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
                        // Any other scope goes to every channel forEachChannel visits; the
                        // sender's channel is passed as its second argument.
                        wrapper = new Cocoon(eCommand.PUSH_CHAT_VALUE, uniIdGen.getId(), (byte) 0, builder.build().toByteArray());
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
        // The acknowledgement carries only the error code, whichever branch ran.
        Cocoon ack = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(ack, channel, false);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Sends a player mail to the named recipients. Names missing from namingDict are dropped
     * without error, and the answer stays OK even if no recipient remains.
     */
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
                for(String toName : req.getToList()){
                    // A name is looked up exactly as given in namingDict.
                    Long to = namingDict.get(toName);
                    if(to == null){
                        continue;
                    }
                    recipients.add(to);
                }
                // The server assigns the mail id and overwrites any id in the request before the
                // mail is stored.
                long mailId = uniIdGen.getId();
                buildPlayerMail(ProtoPlayer.eMailType.MT_PLAYER_MESSAGE,req.toBuilder().setId(mailId).build(),from,recipients,mailId);
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Stores one mail with its recipients and delivers it to the recipients now in memory. One
     * MailInfo object is shared by all of them. A recipient row with status 0 and forwarder 0 is
     * made for every id, loaded or not, while addMail and sendMail run only for loaded players.
     * All rows are saved together at the end.
     */
    private void buildPlayerMail(ProtoPlayer.eMailType mailType,ProtoPlayer.NetMail m,long fromId,List<Long> toIds,long mailId){
        MailInfo info = new MailInfo();
        info.setId(mailId);
        info.setMailType(mailType.getNumber());
        info.setSenderId(fromId);
        info.setSendTime(new Date());
        info.setOriginal(m);
        // Rows are collected first so that a single saveMail call stores the mail and all its
        // recipients.
        List<MailRecipient> recipients = new ArrayList<>();
        for(Long toId : toIds){
            MailRecipient recipient = new MailRecipient();
            recipient.setMailId(mailId);
            recipient.setPlayerId(toId);
            recipient.setForwarderId(0L);
            recipient.setStatus(0);
            recipients.add(recipient);
            // A recipient not in memory still keeps its stored row; only the in-memory delivery is
            // skipped.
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
     * Loads a player on the pool. proc runs with the player id on the pool thread, and only when
     * loadPlayer returns true; pass null when nothing needs to follow.
     */
    public void deferredLoadPlayer(final long playerId, final IHollywood<Long> proc) {
        // When the pool is full, CallerRunsPolicy runs this task on the calling thread, so the
        // call then returns only after the load.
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

    /**
     * Returns the caller's mailbox as mailToNet reports it.
     */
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

    /**
     * Marks each listed mail read in memory, then records the whole id list in storage with one
     * call.
     */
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

    /**
     * Pages through the store's goods in the order StoreCfg lists their config numbers.
     */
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
                // A page number below 1 becomes 1, and a page size of 0 or less becomes 30.
                int curPage = req.getPageNo();
                if(curPage <= 0){
                    curPage = 1;
                }
                int maxCount = req.getMaxCount();
                if(maxCount <= 0){
                    maxCount = 30;
                }
                // The start index is computed as a long and capped at Integer.MAX_VALUE, so a huge
                // page number cannot wrap to a negative start. Page 3 with size 30 starts at 60.
                int s = (int) Math.min((long) maxCount * (curPage - 1), Integer.MAX_VALUE);
                TIntArrayList allGoodsCfgNo = StoreCfg.getInst().getAllGoodsCfgNo();
                int totalGoods = allGoodsCfgNo.size();
                int i = s;
                // At most maxCount indexes are visited. A config number without a StoreCfg row is
                // skipped but still uses one slot of the page.
                for(;i < totalGoods && (i - s) < maxCount;i++){
                    int cfgNo = allGoodsCfgNo.get(i);
                    StoreCfg.Row row = StoreCfg.getInst().getCommodity(cfgNo);
                    if(row != null){
                        ProtoPlayer.Commodity.Builder builder = ProtoPlayer.Commodity.newBuilder();
                        builder.setCfgNo(cfgNo).setCurrency(row.getPayCurrency()).setBuyPrice(row.price);
                        ans.addGoods(builder);
                    }
                }
                // With 65 goods and size 30, page 3 lists indexes 60 to 64. haveNext is false
                // since 65 is not above 90, and totalPages is 65 / 30 = 2 plus 1 for the
                // remainder, giving 3.
                ans.setCurPage(curPage).setHaveNext(totalGoods > (long) curPage * maxCount).setTotalPages(totalGoods / maxCount + (totalGoods % maxCount == 0 ? 0 : 1));
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * ItemManager.buy does every check and charge, and its code is the answer.
     */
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
                ProtoBasis.eErrorCode ec = im.buy(fromPlayer, req.getCfgNo(), req.getQuantity());
                ans.setErrCode(ec);
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Sells each listed item and returns one virtual-coin total, summed from the value side of
     * each sell result.
     */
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
                // Starts at 0, so an empty goods list answers OK with a zero amount.
                int totalRes = 0;
                ItemManager im = ItemManager.getInst();
                for(ProtoPlayer.NetItem item : req.getGoodsList()){
                    // Each item is sold on its own, so a failing item does not stop the rest.
                    totalRes += im.sell(fromPlayer,item.getId(),item.getCfgNo(),item.getAmount()).getValue().intValue();
                }
                ans.addRes(ProtoPlayer.ResAmount.newBuilder().setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN).setAmount(totalRes));
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Identification is left to PlayerInfo.identifyItem, which writes into the answer.
     */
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
                fromPlayer.identifyItem(req,ans);
            }
        }
        Cocoon wrapper = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(wrapper, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(cocoon.cmdType) + "]: " + "send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Reports one pet's amulet slots. The request reuses the EmbedAmulet message, but only its pet
     * id is read.
     */
    public void handleGetEmbedState(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.EmbedAmulet req = ProtoPlayer.EmbedAmulet.parseFrom(ct.dat);

        ProtoPlayer.AmuletSlotStates.Builder ans = ProtoPlayer.AmuletSlotStates.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // Only the caller's own pets can be looked up.
                Pet pet = player.getPet(req.getPetId());
                if (pet == null) {
                    ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PET);
                } else {
                    ans.setPetId(pet.getId());
                    List<ProtoBasis.NumPair.Builder> amulets = pet.amuletsToNet();
                    for (ProtoBasis.NumPair.Builder pair : amulets) {
                        ans.addSlotState(pair);
                    }
                }
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * 镶嵌圣物
     *
     * @param ch 发送请求的通道
     * @param ct 收到的请求包体
     * @throws InvalidProtocolBufferException
     */
    public void handleEmbedAmulet(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        // N from the request pair is checked for a duplicate on this pet; M and N are both passed
        // to embedAmulet.
        ProtoPlayer.EmbedAmulet req = ProtoPlayer.EmbedAmulet.parseFrom(ct.dat);

        ProtoPlayer.AmuletSlotStates.Builder ans = ProtoPlayer.AmuletSlotStates.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                Pet pet = player.getPet(req.getPetId());
                if (pet == null) {
                    ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PET);
                } else {
                    ProtoBasis.NumPair slotState = req.getSlotState();
                    int m = slotState.getM();
                    int n = slotState.getN();

                    // 不允许重复
                    if (pet.doesEmbedSameAmulet(n)) {
                        ans.setErrCode(ProtoBasis.eErrorCode.SAME_TYPE_EMBED_AMULET);
                    } else {
                        // The embed result becomes the answer code, and the slot states are sent
                        // back whether or not it succeeded.
                        ans.setErrCode(pet.embedAmulet(m, n));
                        ans.setPetId(pet.getId());
                        List<ProtoBasis.NumPair.Builder> amulets = pet.amuletsToNet();
                        for (ProtoBasis.NumPair.Builder pair : amulets) {
                            ans.addSlotState(pair);
                        }
                    }
                }

            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * Clears the slot named by the pair's M and returns all slot states with the result code.
     */
    public void handleUnembedAmulet(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.EmbedAmulet req = ProtoPlayer.EmbedAmulet.parseFrom(ct.dat);

        ProtoPlayer.AmuletSlotStates.Builder ans = ProtoPlayer.AmuletSlotStates.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                Pet pet = player.getPet(req.getPetId());
                if (pet == null) {
                    ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PET);
                } else {
                    ans.setErrCode(pet.unembedAmulet(req.getSlotState().getM()));
                    ans.setPetId(pet.getId());
                    List<ProtoBasis.NumPair.Builder> amulets = pet.amuletsToNet();
                    for (ProtoBasis.NumPair.Builder pair : amulets) {
                        ans.addSlotState(pair);
                    }
                }
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * Single composite; shares handleComposite with the batch form.
     */
    public void handleCompositeItem(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        handleComposite(ch, ct, false);
    }

    /**
     * Batch composite; it differs only in the true flag that reaches compositeItem.
     */
    public void handleCompositeItemBatch(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        handleComposite(ch, ct, true);
    }

    /**
     * Delegates to PlayerInfo.compositeItem, which receives the flag and the answer builder and
     * returns the code.
     */
    private void handleComposite(Channel ch, Cocoon ct, boolean batchVersion) throws InvalidProtocolBufferException {
        ProtoPlayer.CompositeReq req = ProtoPlayer.CompositeReq.parseFrom(ct.dat);

        ProtoPlayer.CompositeAns.Builder ans = ProtoPlayer.CompositeAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                ans.setErrCode(player.compositeItem(req.getItemCfgNo(), batchVersion, ans));
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * Sets up a hunt battle against a configured NPC. Checks run in order: NPC known, hunt allowed
     * today, kill row present, level, vigor. Vigor is only checked here and is charged in the
     * BT_HUNT branch of handleSubmitBattle.
     */
    public void handleHunt(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.ChallengeReq req = ProtoPlayer.ChallengeReq.parseFrom(ct.dat);

        ProtoPlayer.ChallengeAns.Builder ans = ProtoPlayer.ChallengeAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // The defender field carries the NPC number, narrowed to int.
                int npcNo = (int) req.getDefender();

                // 找到NPC
                Pet npc = NpcCfg.getInst().getNpc(npcNo);
                // An NPC number missing from NpcCfg is UNKNOWN_NPC before any hunt limit is
                // checked.
                if (null == npc) {
                    ans.setErrCode(ProtoBasis.eErrorCode.UNKNOWN_NPC);
                } else {

                    HuntManager huntMan = HuntManager.getInst();
                    // HuntManager's daily check runs before the kill config lookup, so an NPC that
                    // cannot be hunted today is answered BATTLE_TOO_OFTEN even if its config row
                    // is missing.
                    if (!huntMan.canHuntToday(player, npcNo)) {
                        ans.setErrCode(ProtoBasis.eErrorCode.BATTLE_TOO_OFTEN);
                    } else {
                        HuntKillCfg.Row cfgRow = HuntKillCfg.getInst().getNpc(npcNo);
                        if (null == cfgRow) {
                            ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                        } else {

                            // 判断等级
                            if (player.getLevel() < cfgRow.requiredLevel) {
                                // The kill row's required level must be reached; one level below
                                // is refused.
                                ans.setErrCode(ProtoBasis.eErrorCode.NEED_HIGHER_LEVEL);
                            } else {

                                // 判断活力
                                if (player.getVigor() < cfgRow.vigorCost) {
                                    // The kill row's vigor cost is checked against current vigor
                                    // but not subtracted here.
                                    ans.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_VIGOR);
                                } else {

                                    // 构造军情
                                    long uid = uniIdGen.getId();

                                    // The stat fields mirror handleChallenge, with the type fixed
                                    // to BT_HUNT and the NPC number as defender id.
                                    ProtoPlayer.MilitaryStat.Builder stat = ProtoPlayer.MilitaryStat.newBuilder();
                                    stat.setBattleId(uid);
                                    stat.setChallengerId(playerId);
                                    stat.setDefenderId(npcNo);
                                    stat.setEngageTime(System.currentTimeMillis());
                                    stat.setLocation(req.getLocation());
                                    stat.setEtype(ProtoPlayer.eBattleType.BT_HUNT);
                                    stat.addTroops1(player.toNet());

                                    // 我方出场精灵
                                    TIntLongIterator iter = player.getSelectedPets().iterator();
                                    // Selected pets fill side one with lineup positions; pets the
                                    // player no longer owns are skipped.
                                    while (iter.hasNext()) {
                                        iter.advance();
                                        long petId = iter.value();
                                        Pet pet = player.getPet(petId);
                                        if (null == pet) {
                                            continue;
                                        }

                                        stat.addTroops1(pet.toNet());
                                        stat.addLineup1(ProtoPlayer.LineupPos.newBuilder()
                                                .setPos(iter.key()).setPetId(petId));
                                    }

                                    // NPC出场
                                    stat.addTroops2(npc.toNet());

                                    // 记录战况
                                    BattleInfo battle = new BattleInfo();
                                    // Side two holds only the NPC creature, with no lineup
                                    // entries. The battle stores the kill row's vigor cost so the
                                    // report can charge it.
                                    battle.setId(uid);
                                    battle.setSeed(Utils.rangedRand(10000, 99999));
                                    battle.setVigorCost(cfgRow.vigorCost);
                                    battle.setStat(stat.build());
                                    // Stored on the player so handleSubmitBattle can find it by
                                    // id.
                                    player.addBattle(battle);

                                    // 记录此次猎杀行动
                                    huntMan.recordHunt(player, npcNo);

                                    // 更新数据库
                                    PlayerService.saveBattle(battle);
                                    // The hunt was recorded with HuntManager when the battle was
                                    // set up, before any report. Battle and lineup are saved next.
                                    PlayerService.saveStartLineup(player);

                                    // The client receives the recorded stat and seed.
                                    ans.setMilitary(stat);
                                    ans.setSeed(battle.getSeed());
                                }
                            }
                        }
                    }
                }

            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * Reports how many explorations remain.
     */
    public void handleGetExploreInfo(Channel ch, Cocoon ct) {
        ProtoPlayer.ExploreInfoAns.Builder ans = ProtoPlayer.ExploreInfoAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                ans.setRemainNum(player.getExploreNum());
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * Explores the requested location via PlayerInfo.explore; the answer carries only the error
     * code.
     */
    public void handleExplore(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.ExploreReq req = ProtoPlayer.ExploreReq.parseFrom(ct.dat);

        ProtoPlayer.ExploreAns.Builder ans = ProtoPlayer.ExploreAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                ProtoBasis.NumPair location = req.getLocation();
                player.explore(location.getM(), location.getN());
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * Recruits one pet per config number. Owning one already gives RECRUIT_DUPLICATED, and a null
     * from Pet.spawn gives FAILED.
     */
    public void handleRecruit(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.RecruitReq req = ProtoPlayer.RecruitReq.parseFrom(ct.dat);

        ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                int cfgNo = req.getCfgNo();

                // 重复招募
                if (player.hasPet(cfgNo)) {
                    // The duplicate test is by config number, not by pet id.
                    ans.setErrCode(ProtoBasis.eErrorCode.RECRUIT_DUPLICATED);
                } else {
                    // 招募
                    Pet pet = Pet.spawn(player, cfgNo, 1);
                    if (null == pet) {
                        ans.setErrCode(ProtoBasis.eErrorCode.FAILED);
                    } else {

                        // 更新数据库
                        PetService.savePet(pet);
                        // The pet and its skills are saved only after a successful spawn.
                        PetService.savePetSkills(pet);
                    }
                }
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * Sets up an arena battle against another player. The challenger must still have arena fights
     * today and may only attack someone stronger and better placed. Unless the challenger's combat
     * power is strictly lower and its arena order number strictly larger, the request is refused.
     * Vigor cost is recorded as 0.
     */
    public void handleChallengeArena(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.ChallengeReq req = ProtoPlayer.ChallengeReq.parseFrom(ct.dat);

        ProtoPlayer.ChallengeAns.Builder ans = ProtoPlayer.ChallengeAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // 判断擂台挑战次数
                if (!player.canArenaFightToday()) {
                    ans.setErrCode(ProtoBasis.eErrorCode.CANNOT_ARENA_FIGHT_ANYMORE_TODAY);
                } else {
                    // 找挑战对象
                    long defender = req.getDefender();
                    // The defender must be in memory; no background load is started.
                    PlayerInfo theOther = playerMan.getPlayer(defender);

                    // 挑战对象非法
                    if (null == theOther) {
                        ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PLAYER);
                    } else {
                        // 欺负弱者
                        if (player.getCombatPower() >= theOther.getCombatPower() || player.getAneraOrder() <= theOther
                                .getAneraOrder()) {
                            // Challenger power 1200 at order 50 may attack power 1500 at order 40.
                            // Against power 1100, or against order 60, the answer is
                            // DONT_BULLY_WEAKER.
                            ans.setErrCode(ProtoBasis.eErrorCode.DONT_BULLY_WEAKER);
                        } else {

                            // 构造军情
                            long uid = uniIdGen.getId();

                            // The stat fields mirror handleChallenge, with type BT_ARENA and the
                            // defender's player id.
                            ProtoPlayer.MilitaryStat.Builder stat = ProtoPlayer.MilitaryStat.newBuilder();
                            stat.setBattleId(uid);
                            stat.setChallengerId(playerId);
                            stat.setDefenderId(defender);
                            stat.setEngageTime(System.currentTimeMillis());
                            stat.setLocation(req.getLocation());
                            stat.setEtype(ProtoPlayer.eBattleType.BT_ARENA);
                            stat.addTroops1(player.toNet());

                            // 我方出场精灵
                            TIntLongIterator iter1 = player.getSelectedPets().iterator();
                            // Side one is the challenger's creature and selected pets, as in the
                            // other battle handlers.
                            while (iter1.hasNext()) {
                                iter1.advance();
                                long petId = iter1.value();
                                Pet pet = player.getPet(petId);
                                if (null == pet) {
                                    continue;
                                }

                                stat.addTroops1(pet.toNet());
                                stat.addLineup1(ProtoPlayer.LineupPos.newBuilder()
                                        .setPos(iter1.key()).setPetId(petId));
                            }

                            // 敌方出场
                            stat.addTroops2(theOther.toNet());
                            // The defender's own creature and selected pets form side two, with
                            // lineup positions from the defender's selected-pets map.
                            TIntLongIterator iter2 = theOther.getSelectedPets().iterator();
                            while (iter2.hasNext()) {
                                iter2.advance();
                                long petId = iter2.value();
                                Pet pet = theOther.getPet(petId);
                                if (null == pet) {
                                    continue;
                                }

                                stat.addTroops2(pet.toNet());
                                stat.addLineup2(ProtoPlayer.LineupPos.newBuilder()
                                        .setPos(iter2.key()).setPetId(petId));
                            }

                            // 记录战况
                            BattleInfo battle = new BattleInfo();
                            battle.setId(uid);
                            battle.setSeed(Utils.rangedRand(10000, 99999));
                            // Zero cost matches handleSubmitBattle, which does not charge arena
                            // battles.
                            battle.setVigorCost(0);
                            battle.setStat(stat.build());
                            player.addBattle(battle);

                            // 更新数据库
                            PlayerService.saveBattle(battle);
                            // Only the challenger's starting lineup is saved; the defender's is
                            // read but not stored.
                            PlayerService.saveStartLineup(player);

                            // Stat and seed go back to the challenger only; the defender is not
                            // told here.
                            ans.setMilitary(stat);
                            ans.setSeed(battle.getSeed());
                        }
                    }
                }
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

	/**
	 * Answers one of four rankings plus the caller's own place. Arena uses RankingSystem's top
	 * list. Level, combat power and growth use PlayerManager's ordered lists, cut at topLimit. Any
	 * other type yields only the echoed type.
	 */
	public void handleGetRanking(Channel ch, Cocoon co) throws InvalidProtocolBufferException
	{
		ProtoPlayer.GetRankingReq msg = ProtoPlayer.GetRankingReq.parseFrom(co.dat);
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
			PlayerInfo self = pMgr.getPlayer(pid);
			if (self == null)
			{
				ansB.setErrCode(eErrorCode.INTERNAL_ERROR);
			}
			else
			{
				eRankingType tp = msg.getWhichRank();
				// The requested type is echoed even when no branch below matches it.
				ansB.setWhichRank(tp);
				// topLimit is GlobalDict value 2, or 30 when absent.
				int topLimit = GlobalDict.getInst().getValAsInt(2, 30);
				if (tp == eRankingType.RK_ARENA)
				{
					// The arena top list is used whole and is not cut at topLimit.
					TLongList top = RankingSystem.getInst().getTop();
					TLongIterator itr = top.iterator();
					// order advances only when an entry is added, so skipped ids leave no gap. A
					// top list [a, b, c] with b not in memory lists a as 1 and c as 2.
					int order = 1;
					while (itr.hasNext())
					{
						long uid = itr.next();
						PlayerInfo ranked = pMgr.getPlayer(uid);
						if (ranked == null)
						{
							continue;
						}

						ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(order++).setPlayerId(uid).setName(ranked.getName())
								.setPlayerLevel(ranked.getLevel()).setCombatPower(ranked.getCombatPower()));
					}

					// An order of 0 means the caller has no arena place, and then no own entry is
					// sent.
					int myOrder = RankingSystem.getInst().getOrder(pid);
					if (myOrder != 0)
					{
						// The caller's arena entry also carries the peak order.
						ansB.setMyRanking(CombatPowerRanking.newBuilder().setOrder(myOrder).setPlayerId(pid).setName(self.getName())
								.setCombatPower(self.getCombatPower()).setPeakOrder(self.getPeakOrder()));
					}
				}
				else if (tp == eRankingType.RK_LEVEL)
				{
					int order = 1;
					// The level list is cut after topLimit entries by the check below.
					List<PlayerInfo> rk = pMgr.getRankingByLevel();
					for (PlayerInfo ranked : rk)
					{
						ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(order++).setPlayerId(ranked.getId())
								.setName(ranked.getName()).setPlayerLevel(ranked.getLevel()));
						// The check runs after each add, so exactly topLimit entries are sent when
						// the list is long enough: with 30, the 30th entry makes order 31 and ends
						// the loop.
						if (order > topLimit)
						{
							break;
						}
					}

					// The caller's level place comes from PlayerManager, whether or not the caller
					// made the cut.
					ansB.setMyRanking(CombatPowerRanking.newBuilder().setOrder(pMgr.getMyLevelRank(self)).setPlayerId(pid)
							.setName(self.getName()).setPlayerLevel(self.getLevel()));
				}
				else if (tp == eRankingType.RK_COMBAT_POWER)
				{
					int order = 1;
					// The combat-power entries carry power but no level; the growth entries below
					// carry total growth instead.
					List<PlayerInfo> rk = pMgr.getRankingByCombatPower();
					for (PlayerInfo ranked : rk)
					{
						ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(order++).setPlayerId(ranked.getId())
								.setName(ranked.getName()).setCombatPower(ranked.getCombatPower()));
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
					// The same cut rule applies to the total-growth list.
					List<PlayerInfo> rk = pMgr.getRankingByTotalGrowth();
					for (PlayerInfo ranked : rk)
					{
						ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(order++).setPlayerId(ranked.getId())
								.setName(ranked.getName()).setTotalGrowth(ranked.getTotalGrowth()));

						if (order > topLimit)
						{
							break;
						}
					}
					// The caller's own growth entry carries only order, id and name.
					ansB.setMyRanking(CombatPowerRanking.newBuilder().setOrder(pMgr.getMyTotalGrowthRank(self)).setPlayerId(pid)
							.setName(self.getName()));
				}
			}
		}

		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());
		server.fly(so, ch, true);

		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");
	}

	/**
	 * Mails arena rewards by rank. For each ArenaRewards row one mail is built with the row's
	 * gold, diamond and glory. Every rank from rankRange[0] to rankRange[1] inclusive gets a
	 * recipient row, so a range of 4 to 10 covers 7 ranks. The scheduled job reaches this through
	 * server.addMsg.
	 */
	public void issueGiftGouponMail()
	{
		for (ArenaRewards.Row k : ArenaRewards.getInst().getContents())
		{
			MailInfo mail = new MailInfo();
			// Each row gets its own mail id, even when no rank in its range has a player.
			long mailId = uniIdGen.getId();
			mail.setId(mailId);
			// Mail type 13 is stored as a number here, with sender id 0.
			mail.setMailType(13);
			mail.setSenderId(0L);
			mail.setSendTime(new Date());
			// The arguments are named gold, diamond and glory, each an i4 value taken from the
			// row.
			mail.setOriginal(ProtoPlayer.NetMail.newBuilder().setId(mailId)
					.addArgs(MyVariant.newBuilder().setName("gold").setValType("i4").setValI4(k.gold))
					.addArgs(MyVariant.newBuilder().setName("diamond").setValType("i4").setValI4(k.diamond))
					.addArgs(MyVariant.newBuilder().setName("glory").setValType("i4").setValI4(k.glory)).build());

			List<MailRecipient> recipients = new ArrayList<MailRecipient>();
			for (int i = k.rankRange[0]; i <= k.rankRange[1]; ++i)
			{
				// A rank with no player is skipped.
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

				// The recipient row is kept for every ranked player, but addMail and sendMail run
				// only for players in memory.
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

			// Nothing is saved for a row whose range matched no player.
			if(!recipients.isEmpty())
				PlayerService.saveMail(mail, recipients);
		}
	}

	/**
	 * Marks the listed mails read, in memory and in storage, the same way handleMarkAsRead does,
	 * but answers with a FinishQuestAns.
	 */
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

				// Each id is marked on the in-memory player before the storage update.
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
		// Offers arena rivals: a shuffled sample of players ranked ahead of the caller, each with
		// its arena order, plus the caller's own place and remaining arena fights.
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
					// A candidate without an arena order is left out of the list.
					int k = RankingSystem.getInst().getOrder(i.getId());
					if (k == 0)
					{
						continue;
					}

					ansB.addCombatPowerRanking(CombatPowerRanking.newBuilder().setOrder(k).setPlayerId(i.getId())
							.setCfgNo(i.getCfgNo()).setName(i.getName()).setCombatPower(i.getCombatPower())
							.setPlayerLevel(i.getLevel()).setPeakOrder(i.getPeakOrder()));
				}
				// The caller's own entry is sent even when its order is 0.
				ansB.setMyRanking(CombatPowerRanking.newBuilder().setOrder(RankingSystem.getInst().getOrder(pid)).setPlayerId(pid)
						.setName(player.getName()).setCombatPower(player.getCombatPower()).setPlayerLevel(player.getLevel())
						.setPeakOrder(player.getPeakOrder()));

				player.canArenaFightToday();
				// The remaining arena fight count is read after canArenaFightToday has been called
				// on the player.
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
		// GlobalDict values 3, 4 and 5 give the three limits, defaulting to 1000, 100 and 6. The
		// last one is the number of rivals returned.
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
		// Candidates are the players RankingSystem lists ahead of me, bounded by upperLimit, and
		// the shuffle makes each call sample them differently.
		List<PlayerInfo> k = RankingSystem.getInst().getBeforeByOrder(me, upperLimit);
		Collections.shuffle(k);

		List<PlayerInfo> candidates = new ArrayList<PlayerInfo>();
		// Indexes 0 to candidateNum - 1 are taken until the first IndexOutOfBoundsException, so
		// when there are too few candidates all of them are returned: 4 candidates with
		// candidateNum 6 give all 4.
		try
		{
			for (int i = 0; i < candidateNum; ++i)
			{
				candidates.add(k.get(i));
			}
		}
		catch (IndexOutOfBoundsException e)
		{

		}
		// Never null; an empty list when nobody ranks ahead.
		return candidates;
	}

	/**
	 * 
	 * 1、加好友请求
	 * 
	 */
	public void handleMakeFriend(Channel ch, Cocoon co) throws InvalidProtocolBufferException
	{
		// Sends friend requests to every player named by id or by name. Unknown names and ids not
		// in memory are skipped, and the answer is OK regardless.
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
				// A set merges the two lists, so a player given both by id and by name is asked
				// only once.
				for (Long i : msg.getFriendIdList())
				{
					whom2MakeFriend.add(i);
				}
				for (String i : msg.getFriendNameList())
				{
					// Names resolve through namingDict, the same dictionary that keeps names
					// unique.
					if (namingDict.containsKey(i))
					{
						whom2MakeFriend.add(namingDict.get(i));
					}
				}

				// The anonymous procedure reads player, which is effectively final inside this
				// else block.
				whom2MakeFriend.forEach(new TLongProcedure()
				{
					@Override
					public boolean execute(long targetId)
					{
						PlayerInfo target = PlayerManager.getInst().getPlayer(targetId);
						if (target == null)
						{
							return true;
						}

						// FriendSystem records the request on the target with the asker's id, and
						// the pair is then saved with the value 6.
						FriendSystem.getInst().requestMakeFriend(target, player.getId());
						PlayerService.saveFriendship(target, player, 6);
						// Returning true keeps forEach going over the whole set.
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
		// Ends friendships with each listed player in memory, skipping ids not in memory. The
		// answer reuses the request's message type.
		ProtoPlayer.DissolveFriendship msg = ProtoPlayer.DissolveFriendship.parseFrom(co.dat);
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

					// requestDissolve runs first, then the pair is saved with the value 0.
					FriendSystem.getInst().requestDissolve(player, friend);
					PlayerService.saveFriendship(player, friend, 0);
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
		// Suggests possible friends with their titles; a requested count of 0 means 20.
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
				if (candidateNum == 0)
				{
					candidateNum = 20;
				}
				// The suggestions come from the same sampler as arena rivals, with fixed limits.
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

	/**
	 * Uses the rival sampler with fixed limits 500 and 5 and the requested count.
	 */
	private List<PlayerInfo> recommendFriendsFor(PlayerInfo me, int candidateNum)
	{
		return recommendPlayerFor(me, 500, 5, candidateNum);
	}

	/**
	 * 
	 * 1、自己被别人请求加好友
	 * 
	 */
	public void handleGetFriendRequests(Channel ch, Cocoon co) 
	{
		// Lists players who asked the caller to be friends. A null set from FriendSystem gives an
		// empty OK answer, and askers not in memory are skipped.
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
		// Answers pending friend requests. An accepted or rejected id is echoed back only when
		// FriendSystem confirms the change. That pair is then saved, with 2 for accepted and 0 for
		// rejected, and the asker is pushed the decision.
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
				// One FriendSystem reference serves both loops.
				FriendSystem friendSystem = FriendSystem.getInst();
				/*
				 * 处理同意好友请求
				 */
				for (Long i : msg.getAccepteesList())
				{
					// A requester not in memory is skipped and not echoed.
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
						// The id is echoed only after acceptFriendReq returns true.
						ansB.addAcceptees(agreeToBeFriend);
						PlayerService.saveFriendship(player, friend, 2);

						// The requester learns of the acceptance through pushReplyMakeFriend if
						// online.
						pushReplyMakeFriend(player, friend, eMakeFriendReply.FR_AGREE);
					}
				}

				/*
				 * 处理拒绝好友请求
				 */
				for (Long i : msg.getRejecteesList())
				{
					// Rejections follow the same pattern with rejectFriendReq, the value 0 and
					// FR_REJECT.
					long rejectFriendRequest = i;
					PlayerInfo friend = PlayerManager.getInst().getPlayer(rejectFriendRequest);
					if (friend == null)
					{
						continue;
					}

					if (friendSystem.rejectFriendReq(player, friend))
					{
						ansB.addRejectees(rejectFriendRequest);
						PlayerService.saveFriendship(player, friend, 0);

						pushReplyMakeFriend(player, friend, eMakeFriendReply.FR_REJECT);
					}
				}
			}
		}

		Cocoon so = new Cocoon(co.cmdType, co.cmdId, (byte) 0, ansB.build().toByteArray());

		server.fly(so, ch, true);

		logger.debug("[" + eCommand.valueOf(co.cmdType) + "]: send[" + ansB.getErrCode() + "] to [" + ch.getRemoteAddress() + "]");

	}

	/**
	 * Tells you that me replied, carrying me's id, level, name and titles. Nothing is sent when
	 * you has no channel that passes isChannelTrusted.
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
		if (ch == null || !cm.isChannelTrusted(ch)) {
			return;
		}
		// A fresh generated id is the push's cmdId.
		Cocoon cocoon = new Cocoon(eCommand.PUSH_REPLY_MAKE_FRIEND_REQ_VALUE, uniIdGen.getId(), (byte)0, b.build().toByteArray());
		server.fly(cocoon, ch, true);
		logger.debug("["+eCommand.PUSH_REPLY_MAKE_FRIEND_REQ+"] to ["+ch.getRemoteAddress()+"]");  
	}
 
	/**
	 * Lists the caller's friends that are in memory. Each failure branch builds and sends its own
	 * reply and returns, unlike the single-exit handlers above.
	 */
	public void handleGetFriends(Channel ch, Cocoon cocoon) { 
		RecommendedPlayers.Builder b = RecommendedPlayers.newBuilder().setErrCode(eErrorCode.OK); 
		ChannelManager cm = ChannelManager.getInst(); 
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}			
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		TLongSet friends = FriendSystem.getInst().getFriends(pi);
		// A null friend set is answered as an empty OK list.
		if (friends == null) {
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true); 
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		// Friends not in memory are skipped without an error.
		for (TLongIterator iter = friends.iterator(); iter.hasNext();) {
			long id = iter.next();
			PlayerInfo fi = PlayerManager.getInst().getPlayer(id);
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
		
		Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	} 
	
	/**
	 * Finds one player by id, or by name when the id is 0; the id wins when both are given.
	 */
	public void handleFindFriend(Channel ch, Cocoon cocoon) throws InvalidProtocolBufferException { 
		FindFriendReq req = FindFriendReq.parseFrom(cocoon.dat);
		RecommendedPlayers.Builder b = RecommendedPlayers.newBuilder().setErrCode(eErrorCode.OK); 
		ChannelManager cm = ChannelManager.getInst(); 
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}			
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		long fid = req.getPlayerId();
		// The name is looked up only when the id field is 0.
		if (fid == 0 && namingDict.containsKey(req.getName())) {
			fid = namingDict.get(req.getName());
		}
		// An id still 0 after the name lookup means neither field matched.
		if (fid == 0) {
			b.setErrCode(eErrorCode.PLAYER_NOT_FOUND);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		// A resolved id must also belong to a player in memory, or the answer is PLAYER_NOT_FOUND.
		PlayerInfo fi = PlayerManager.getInst().getPlayer(fid);
		if (fi == null) {
			b.setErrCode(eErrorCode.PLAYER_NOT_FOUND);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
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
		
		Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	} 
	
	/**
	 * Reports the cumulative-join quest: a fixed total of 7, the progress, the last time in
	 * milliseconds and the status. Module 0 must be enabled, and the player must hold a quest with
	 * the reserved config number.
	 */
	public void handleGetAccumJoinInfo(Channel ch, Cocoon cocoon) {
		AccumJoinInfo.Builder b = AccumJoinInfo.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst(); 
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}			
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		if (!pi.isModuleEnabled(0)) {
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}
		List<Quest> quests = pi.getQuestByCfgNo(QuestsCfg.RESERVED_CFG_NO_FOR_ACCUMULATIVE_JOIN);  
		if (quests.isEmpty()) {
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}
		
		// Only the first quest with that config number is used.
		Quest quest = quests.get(0); 
		b.setTotalTimes(7)
			.setAchieveTimes(quest.getProgress())
			.setLastTime(quest.getLastTime().getTime()) //使用时间戳
			.setStatus(quest.getStatus());
			
		Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	}

	/**
	 * Claims the cumulative-join reward for the current progress. Checks in order: module 0
	 * enabled, quest present, not already finished at progress 7, not already claimed today,
	 * status QS_ACHIEVED, config row present. On success the quest becomes finished with the
	 * current time, and at progress 7 module 0 is also disabled and saved.
	 */
	public void handleObtainAccumJoinAward(Channel ch, Cocoon cocoon) {
		FinishQuestAns.Builder b = FinishQuestAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst(); 
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}			
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		if (!pi.isModuleEnabled(0)) {
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}
		List<Quest> quests = pi.getQuestByCfgNo(QuestsCfg.RESERVED_CFG_NO_FOR_ACCUMULATIVE_JOIN);  
		if (quests.isEmpty()) {
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}
		
		Quest quest = quests.get(0);
		// A finished quest at progress 7 has nothing left to claim and gets UNAVAILABLE_MODULE.
		if (quest.getStatus() == eQuestStatus.QS_FINISHED && quest.getProgress() == 7) {  
			b.setErrCode(eErrorCode.UNAVAILABLE_MODULE);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return; 
		}		
		
		// A claim already made on the same calendar day, by Utils.isSameDay, is answered
		// GREED_IS_BAD.
		if (quest.getStatus() == eQuestStatus.QS_FINISHED 
				&& Utils.isSameDay(quest.getLastTime(), new Date())) {
			b.setErrCode(eErrorCode.GREED_IS_BAD);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		
		// Only a quest in QS_ACHIEVED can be claimed; any other status reaching here is answered
		// INTERNAL_ERROR.
		if (quest.getStatus() != eQuestStatus.QS_ACHIEVED) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		
		// 读取配置
		AccumJoin.Row row = AccumJoin.getInst().getCfg(quest.getProgress());
		// The reward row is chosen by the current progress, so progress 3 claims AccumJoin row 3;
		// a missing row is INTERNAL_ERROR.
		if (row == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		} 
		List<ItemInfo> items = new ArrayList<ItemInfo>();
		// An empty reward list skips acceptRewards. If acceptRewards returns false, the answer
		// lists no items, but the quest is still marked finished below.
		if (!row.rewards.isEmpty() && pi.acceptRewards(row.rewards, items)) {
			for (ItemInfo item : items) {
				b.addMaterialRewards(item.toNet());
			}  
		}
		// The time set here is what the same-day check above reads on the next claim.
		quest.setStatus(eQuestStatus.QS_FINISHED);
		quest.setLastTime(new Date());
		// At progress 7 the module is disabled and saved, which the isModuleEnabled(0) checks then
		// refuse.
		if (quest.getProgress() == 7) { //模块禁用
			pi.disableMoudle(0);
			PlayerService.saveModule(pi, 0);
		}
		
		Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");		
	}
	
	/**
	 * Creates a legion led by the caller. Checks in order: bound channel, player, name not in
	 * namingDict, poster under 40 characters, caller not in a legion, diamonds for level 1's cost,
	 * level 1's required level, then LegionManager.createLegion. On success the name is registered
	 * to the legion id, and the level-1 diamond cost is deducted.
	 */
	public void handleCreateLegion(Channel ch, Cocoon cocoon) throws InvalidProtocolBufferException {
		CreateLegionReq req = CreateLegionReq.parseFrom(cocoon.dat);
		CreateLegionAns.Builder b = CreateLegionAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		// The name is checked only against namingDict.
		String name = req.getName();
		if (namingDict.containsKey(name)) {
			b.setErrCode(eErrorCode.NAME_DUPLICATED);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;			
		}
		String poster = req.getPoster();
		// A 39-character poster passes; 40 or more is refused.
		if (poster.length() >= 40) {
			b.setErrCode(eErrorCode.TOO_MANY_WORDS);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;			
		}
		// A player already in a legion gets CANNOT_JOIN_TWO_LEGION.
		if (LegionManager.getInst().hasJoinOrganiz(pi.getId())) {
			b.setErrCode(eErrorCode.CANNOT_JOIN_TWO_LEGION);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;						
		}
		
		// The creation cost and level requirement come from the level-1 row of LegionLevelCfg.
		LegionLevelCfg.Row row = LegionLevelCfg.getInst().getCfg(1);
		
		// Resource 2 must cover the row's diamond cost, which is only deducted after creation
		// succeeds.
		if (!pi.isResEnough(2, row.diamond)) {
			b.setErrCode(eErrorCode.NOT_ENOUGH_DIAMOND);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;								
		}
		
		if (pi.getLevel() < row.requiredLevel) {
			b.setErrCode(eErrorCode.NEED_HIGHER_LEVEL);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;												
		}
		
		// createLegion returns a code and, when that code is OK, the new legion.
		Map.Entry<eErrorCode, Legion> entry = LegionManager.getInst().createLegion(pi, req.getName(), poster);
		if (entry.getKey() != eErrorCode.OK) {
			b.setErrCode(entry.getKey());
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		Legion legion = entry.getValue();
		// Registering the legion's name keeps later player and legion names from reusing it.
		namingDict.put(name, legion.getId());
		
		b.setLegion(legion.toNet());
		
		// 立即扣除钻石
		pi.addRes(2, -row.diamond);
		
		Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	}
	
	/**
	 * 军团模式：只有军团长可以解散军团
	 */
	public void handleDissolveLegion(Channel ch, Cocoon cocoon) { 
		// Only the chieftain may dissolve the caller's legion; the legion is then updated in
		// storage.
		CommonAns.Builder b = CommonAns.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		} 
		Legion legion = LegionManager.getInst().getLegionBelongTo(pi.getId());
		if (legion == null) {
			b.setErrCode(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		// A legion found for the player that lacks the player as a member is answered
		// INTERNAL_ERROR.
		LegionMember member = legion.getMember(pi);
		if (member == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		if (member.getPos() != eLegionPosition.LP_CHIEFTAIN) {
			b.setErrCode(eErrorCode.PERMISSION_DENIED);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		// dissolve runs in memory first, and updateLegion then writes the legion.
		LegionManager.getInst().dissolve(legion);
		LegionService.updateLegion(legion);
		
		Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	}
	
	/**
	 * 军团模式：审核加入军团
	 */
	public void handleAuditMember(Channel ch, Cocoon cocoon) throws InvalidProtocolBufferException {
		// Accepts or rejects join applications; chieftain, subchief and veteran may audit. Each
		// listed id lands in acceptees, rejectees or failures. An applicant who has since joined
		// another legion loses the application, gets an independent record with unknown relation,
		// and counts as a failure.
		AuditMember req = AuditMember.parseFrom(cocoon.dat);
		AuditMember.Builder b = AuditMember.newBuilder().setErrCode(eErrorCode.OK);
		ChannelManager cm = ChannelManager.getInst();
		if (!cm.isChannelTrusted(ch)) {
			b.setErrCode(eErrorCode.WARNING_PRIVACY_LEAK);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		long playerId = cm.getPlayerId(ch);
		PlayerInfo pi = PlayerManager.getInst().getPlayer(playerId);
		if (pi == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		} 
		Legion legion = LegionManager.getInst().getLegionBelongTo(pi.getId());
		if (legion == null) {
			b.setErrCode(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		}
		LegionMember member = legion.getMember(pi);
		if (member == null) {
			b.setErrCode(eErrorCode.INTERNAL_ERROR);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;
		} 
		// Any position other than these three gets PERMISSION_DENIED before a single applicant is
		// touched.
		if (member.getPos() != eLegionPosition.LP_CHIEFTAIN 
				&& member.getPos() != eLegionPosition.LP_SUBCHIEF
				&& member.getPos() != eLegionPosition.LP_VETERAN) {
			b.setErrCode(eErrorCode.PERMISSION_DENIED);
			Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
			server.fly(relay, ch, true);
			logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
			return;			
		}
		
		// Acceptees are handled before rejectees. An id in both lists that is accepted then fails
		// as a rejectee, because its application is already gone.
		for (Long accId : req.getAccepteesList()) {
			PlayerInfo tpi = PlayerManager.getInst().getPlayer(accId);
			// Ids not in memory and ids with no application here go to failures without any
			// change.
			if (tpi == null) {
				b.addFailures(accId);
				continue; 
			}
			if (!legion.inApplicantSet(accId)) {
				b.addFailures(accId);
				continue;
			}
			// Applicants already in some legion are cleared from this legion's applicant set and
			// stored as independent with unknown relation.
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
			// The accepted applicant becomes an ordinary member with relation LR_AGREE if
			// addMember allows it.
			LegionMember newMember = new LegionMember();
			newMember.setPlayerId(tpi.getId());
			newMember.setPos(eLegionPosition.LP_ORDINARY);
			newMember.setRelation(eLegionRelation.LR_AGREE);
			// On a successful add the application is removed and the player is pushed LR_AGREE. If
			// addMember refuses, the record is reset to independent with unknown relation and the
			// id fails.
			if (legion.addMember(newMember) == eErrorCode.OK) {
				legion.removeApplicant(accId);
				b.addAcceptees(accId);
				pushLegionAuditResult(tpi, legion, eLegionRelation.LR_AGREE);
			} else {
				newMember.setPos(eLegionPosition.LP_INDEPENDENT);
				newMember.setRelation(eLegionRelation.LR_UNKNOWN);
				b.addFailures(accId);
			}
			// The member record is saved in both outcomes.
			LegionService.saveLegionMember(legion, newMember);
		}
		
		// Rejectees go through the same not-in-memory, not-applicant and already-joined checks as
		// acceptees.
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
			// LR_REJECT; the id goes into the rejectees field of the reply.
			legion.removeApplicant(rejId);
			b.addRejectees(rejId);
			pushLegionAuditResult(tpi, legion, eLegionRelation.LR_REJECT);
			LegionMember newMember = new LegionMember();
			newMember.setPlayerId(tpi.getId());
			newMember.setPos(eLegionPosition.LP_INDEPENDENT);
			newMember.setRelation(eLegionRelation.LR_REJECT);
			LegionService.saveLegionMember(legion, newMember);
		}
		
		
		Cocoon relay = new Cocoon(cocoon.cmdType, cocoon.cmdId, (byte)0, b.build().toByteArray());
		server.fly(relay, ch, true); 
		logger.debug("["+eCommand.valueOf(cocoon.cmdType)+"]: send["+b.getErrCode()+"] to ["+ch.getRemoteAddress()+"]");
	}
	
	/**
	 * Tells the applicant the audit result, with the legion's id and name, through pushMsg.
	 */
	private void pushLegionAuditResult(PlayerInfo pi, Legion legion, eLegionRelation reply) {
		PushAuditResult.Builder b = PushAuditResult.newBuilder()
				.setAuditResult(reply)
				.setLegionId(legion.getId())
				.setLegionName(legion.getName()); 
		pushMsg(pi, eCommand.PUSH_AUDIT_RESULT, b.build().toByteArray());
	}

	/**
	 * Tells a player that their legion position changed, and how, through pushMsg.
	 */
	private void pushPersonnelChange(PlayerInfo info, ProtoLegion.ePersonnelChange change) {
		ProtoLegion.PushPersonnelChange.Builder push = ProtoLegion.PushPersonnelChange.newBuilder()
				.setPlayerId(info.getId()).setChange(change);
		pushMsg(info, ProtoBasis.eCommand.PUSH_APPOINT_DISMISS, push.build().toByteArray());
	}

	/**
	 * Shared push path. Nothing is sent when the player has no channel passing isChannelTrusted;
	 * otherwise the data goes out under the command's number with a fresh generated id as cmdId.
	 */
	private void pushMsg(PlayerInfo info, ProtoBasis.eCommand command, byte[] data) {
		ChannelManager cm = ChannelManager.getInst();
		Channel channel = cm.getChannel(info.getId());
		if (channel == null || !cm.isChannelTrusted(channel)) {
			return;
		}
		Cocoon push = new Cocoon(command.getNumber(), uniIdGen.getId(), (byte) 0, data);
		server.fly(push, channel, true);
		logger.debug("[" + command + "] to [" + channel.getRemoteAddress() + "]");
	}

	/**
	 * Leaves the caller's legion. The chieftain is refused; any other member is marked LR_QUIT,
	 * expelled and saved.
	 */
	public void handleQuitLegion(Channel channel, Cocoon read) {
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
							// The relation is set before expelMember, so the saved record shows
							// LR_QUIT rather than the LR_KICK that handleExpel writes.
							member.setRelation(ProtoLegion.eLegionRelation.LR_QUIT);
							legion.expelMember(member);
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
	
	/**
	 * Hands chieftainship to a subchief of the same legion. The caller must be chieftain; the
	 * successor must be a member in memory, not the caller, and a subchief.
	 */
	public void handleDemise(Channel channel, Cocoon read) throws InvalidProtocolBufferException {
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
							// A successor not in memory, or not in this legion, is answered
							// PLAYER_NOT_FOUND.
							PlayerInfo successor = PlayerManager.getInst().getPlayer(dreq.getSuccessorId());
							if(successor == null){
								ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_NOT_FOUND);
							} else {
								LegionMember suc = legion.getMember(successor);//传位对象
								if(suc == null){
									ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_NOT_FOUND);
								}else if((suc==member)||suc.getPos()!=ProtoLegion.eLegionPosition.LP_SUBCHIEF){
									// Handing the post to oneself, or to anyone who is not a
									// subchief, is refused.
									ans.setErrCode(ProtoBasis.eErrorCode.DEMISE_TO_SUBCHIEF_ONLY);
								} else {//清除以前的最大领导
									// Both positions change in memory, then both members are
									// stored as they stand. Only the successor gets a push; the old
									// chieftain learns the outcome from this answer.
									suc.setPos(ProtoLegion.eLegionPosition.LP_CHIEFTAIN);
									member.setPos(ProtoLegion.eLegionPosition.LP_ORDINARY);
									// The old chieftain's record is saved before the successor's.
									LegionService.saveLegionMember(legion, member);
									LegionService.saveLegionMember(legion, suc);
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
	
	/**
	 * Sets another member's position. Only the chieftain may do so, not on themselves, and never
	 * to chieftain. The legion's level config caps how many members may hold each position.
	 */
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
						// The target is looked up among loaded players and then among this
						// legion's members.
						PlayerInfo tarPlayer = PlayerManager.getInst().getPlayer(req.getPlayerId());
						LegionMember tarMember = legion.getMember(tarPlayer);//人选
						if(tarMember == null){
							ans.setErrCode(ProtoBasis.eErrorCode.PLAYER_NOT_FOUND);
						} else {

							ProtoLegion.eLegionPosition newPos = req.getPos();
							// Promoting oneself, or naming a new chieftain, goes through
							// handleDemise instead and is refused here.
							if(tarMember == member || newPos == ProtoLegion.eLegionPosition.LP_CHIEFTAIN){
								ans.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
							} else{
								LegionLevelCfg.Row cfg = LegionLevelCfg.getInst().getCfg(legion.getLevel());
								// If the level row allows 2 of the requested position and 2
								// members already hold it, the answer is
								// NOT_ENOUGH_POSITION_SUPPLIED.
								if(legion.getPosNum(newPos) >= cfg.getPosNum(newPos)){
									ans.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_POSITION_SUPPLIED);
								} else {
									// The record is saved first, then the promoted player is
									// pushed PC_APPOINT.
									tarMember.setPos(newPos);
									LegionService.saveLegionMember(legion, tarMember);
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
			
	/**
	 * Removes a member. Chieftain or subchief may expel, the chieftain can never be expelled, and
	 * a subchief cannot expel another subchief.
	 */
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
							// A subchief may expel veterans and ordinary members; the chieftain
							// may expel anyone but itself.
							if(tarMember.getPos() == ProtoLegion.eLegionPosition.LP_CHIEFTAIN
									||(member.getPos() == ProtoLegion.eLegionPosition.LP_SUBCHIEF
									&&tarMember.getPos() == ProtoLegion.eLegionPosition.LP_SUBCHIEF)){
								ans.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
							} else{//踢出联盟
								// LR_KICK tells an expulsion apart from the LR_QUIT that
								// handleQuitLegion writes.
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

	/**
	 * Chieftain or subchief sets the minimum combat power that handleApplyJoinLegion compares
	 * applicants against.
	 */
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
						// The new minimum applies to later applications; the legion is stored at
						// once.
						legion.setRequiredMinCombatPower(req.getMinCombatPower());
						LegionService.updateLegion(legion);
					}
				}
			}	
		}
		Cocoon feedback = new Cocoon(read.cmdType, read.cmdId, (byte) 0, ans.build().toByteArray());
		server.fly(feedback, channel, true);
		logger.debug("[" + ProtoBasis.eCommand.valueOf(read.cmdType) + "]: send[" + ans.getErrCode() + "] to [" + channel.getRemoteAddress() +"]");
	}		
	
	/**
	 * Lists the legion store's goods for the legion's current level. A level without a
	 * LegionStoreCfg entry gives INTERNAL_ERROR.
	 */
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
					if (LegionStoreCfg.getInst().getGoods(legionLv) == null){
						ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
					} else {
						// The store comes from LegionManager and is converted at the legion's
						// level.
						LegionStore store = LegionManager.getInst().getLegionStore(legion);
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


	/**
	 * Buys from the legion store. Stock must cover the quantity, then store.sell charges the
	 * member; on OK both the member and that store item are saved.
	 */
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
						// Short stock is answered SELL_OUT before any charge.
						if(!store.isQuantityEnough(req.getCfgNo(), req.getQuantity())){
							ans.setErrCode(ProtoBasis.eErrorCode.SELL_OUT);
						} else {
							ans.setErrCode(store.sell(member, req.getCfgNo(), req.getQuantity()));
							// Both saves happen only when sell returned OK.
							if (ans.getErrCode() == ProtoBasis.eErrorCode.OK) {
								LegionService.saveLegionMember(legion, member);
								LegionService.saveLegionStore(legion, store, req.getCfgNo());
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

	// 返回名为name的变量的整数值, 找不到时返回defaultVal
	public static int extractInt(List<ProtoBasis.MyVariant> variants, String name, int defaultVal){
		// Linear search for the first variant with the given name, returning its i4 value, or
		// defaultVal when none matches. Variants [hp = 5] with name hp give 5; name mp with
		// default 0 gives 0.
		Iterator<ProtoBasis.MyVariant> it = variants.iterator();
		while(it.hasNext()){
			ProtoBasis.MyVariant v = it.next();
			if(v.getName().equals(name)){
				return v.getValI4();
			}
		}
		return defaultVal;
	}

	/**
	 * Files an application to join a legion. The player must not be in one, and the legion must
	 * exist. Its applicant count must be below the level row's limit, and the player's combat
	 * power must reach the legion's minimum. handleAuditMember later acts on the pending record
	 * saved here.
	 */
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
					// The legion id from the request is the only way to name the target here.
					Legion legion = lm.getLegion(legionId);
					if (legion == null) {
						ans.setErrCode(ProtoBasis.eErrorCode.NO_SUCH_LEGION);
					} else {
						LegionLevelCfg.Row cfg = LegionLevelCfg.getInst().getCfg(legion.getLevel());
						// With an applicant limit of 10 and 10 applicants already, the next one is
						// refused with TOO_MANY_APPLICANTS.
						if(legion.getApplicantNum() >= cfg.applicantsNum){
							ans.setErrCode(ProtoBasis.eErrorCode.TOO_MANY_APPLICANTS);
						} else if (player.getCombatPower() < legion.getRequiredMinCombatPower()) {
							ans.setErrCode(ProtoBasis.eErrorCode.TOO_WEAK_TO_JOIN);
						} else {//合法申请
							// The player joins the legion's applicant set, which handleAuditMember
							// checks with inApplicantSet.
							legion.addApplicant(player.getId());
							LegionMember member = new LegionMember();
							member.setPlayerId(player.getId());
							// The applicant stays independent with LR_PENDING until audited.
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

	/**
	 * Exposes the global id generator; it is null until init.
	 */
	public IdGen getUniIdGen() {
		return uniIdGen;
	}

	/**
	 * Returns level, vigor, xp, combat power, remaining gold and vigor purchases, and both coin
	 * balances. Resource 2 is sent as RT_REAL_COIN and resource 1 as RT_VIRTUAL_COIN.
	 */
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

	/**
	 * Raises the strengthen level of one item kind. On OK the answer holds that kind and its new
	 * level.
	 */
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
				// PlayerInfo.strengthenItemKind does the checks and costs and returns the code.
				eErrorCode result = player.strengthenItemKind(magicKind);
				if (result != eErrorCode.OK) {
					ans.setErrCode(result);
				} else { // strengthen success, collect then send
					// The level is read after the change, so the answer shows the new value.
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

	/**
	 * Fills the answer with all strengthen levels through strengthenToNet.
	 */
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

	/**
	 * Rolls a reward pool rolls times. Each entry is {id, n, q}: on each roll, every entry for
	 * which Utils.hitQ(q, 1000) is true adds n to id's total. Entries not of length 3 are ignored,
	 * and zero or negative rolls give an empty map. A pool [{501, 2, q}] over 3 rolls with 2 hits
	 * gives {501: 4}.
	 */
	public TIntIntMap determineRewards(List<int[]> pool, int rolls) {
		TIntIntMap result = new TIntIntHashMap();
		for (int i = 0; i < rolls; ++i)
			for (int[] p : pool) { // p = {id, n, q}
				if (p.length != 3)
					continue;
				// Trove's adjustOrPutValue adds n to an existing total, or stores n for an id not
				// yet present.
				if (Utils.hitQ(p[2], 1000))
					result.adjustOrPutValue(p[0], p[1], p[1]);
			}
		return result;
	}

	/**
	 * Reports free backpack space in the remainNum field of an ExploreInfoAns.
	 */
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

	/**
	 * Crafts an item through PlayerInfo.craftItem. On OK the answer also gets each ingredient's
	 * remaining count, the resource-1 balance and the count of the crafted equipment, all read
	 * after crafting.
	 */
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
				// craftItem writes its result code and any details into the answer builder.
				player.craftItem(tid, req.getRawItemId(), ans);

				if (ans.getErrCode() == eErrorCode.OK) {
					ItemCraftCfg.Row row = ItemCraftCfg.getInst().get(tid);
					// One count is reported for each ingredient key in the craft row.
					TIntIntIterator iter = row.ingredients.iterator();
					while (iter.hasNext()) {
						iter.advance();
						int id = iter.key();

						ans.addStuffNum(NumPair.newBuilder().setM(id)
								.setN(player.getItemNum(id)));
					}
					// row.equip is the config number whose count is reported as itemNum.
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

	/**
	 * Pages through the legion ranking with a 1-based start and a count, both of which must be
	 * positive. start 3 and n 2 give a stop of 5, so ranking positions 3 and 4 are listed.
	 */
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
					// nStop is exclusive: the entry at position start + n is not listed.
					int nStop = start + n;
					int i = 1;
					for (Legion l : ranked) {
						// Legions before start only advance the counter, and the loop ends at
						// stop.
						if (i < start) {
							++i;
							continue;
						} else if (i >= nStop) {
							break;
						} else {
							// Each entry carries rank, total combat power, member count, capacity,
							// name and the chieftain's name.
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

					// The caller's own legion is reported separately, whether or not it falls in
					// the page.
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

	/**
	 * Returns the caller's legion in full, or DO_NOT_BELONG_TO_ANY_LEGION.
	 */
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

	/**
	 * Lists HuntManager's remaining hunt counts, one pair per entry, for the player.
	 */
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

	/**
	 * Returns every pet's amulet slot states in one answer, one PetSlot per pet.
	 */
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

	/**
	 * Returns the player's zodiac states from ZodiacToNet.
	 */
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

	/**
	 * Test commands applied directly to the caller: add gold to resource 1, add diamonds to
	 * resource 2 with a PlayerRechargeEvent, set vigor, set level with an UpgradeEvent, or set VIP
	 * level. Other commands leave the player unchanged and answer OK.
	 */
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
					// Posts the same event as a real recharge, so recharge subscribers react to
					// test amounts too.
					player.addRes(2, num);
					getEventBus().post(new PlayerRechargeEvent(player, num));
				} else if (command == eCommand.TEST_SET_VIGOR) {
					// Adds the difference needed to reach num: current vigor 40 and num 100 add
					// 60.
					player.addVigor(num - player.getVigor());
				} else if (command == eCommand.TEST_SET_LEVEL) {
					// The level is set directly, then UpgradeEvent is posted with the new level.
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

	/**
	 * Grows one pet. On OK the pet is saved and the answer carries its growth, its combat power
	 * narrowed to int, and its attributes.
	 */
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
						// Saved before the answer is filled, so the reported values match storage.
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

    /**
     * Lists applicants to the caller's legion. Limited to chieftain, subchief and veteran, the
     * same positions that may audit.
     */
    public void handleGetApplicants(Channel channel, Cocoon c) {
        ProtoLegion.GetApplicantsAns.Builder builder = ProtoLegion.GetApplicantsAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                LegionManager lm = LegionManager.getInst();
                Legion L = lm.getLegionBelongTo(p.getId());

                if (L == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                } else {
                    LegionMember m = L.getMember(p);

                    if (m == null){
                        builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                    } else {
                        if (m.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_SUBCHIEF
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_VETERAN){
                            builder.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
                        } else {
                            //integrate proto.
                            for (ProtoLegion.GetApplicantsAns.Applicant.Builder applicant : L.applicantsToNet()) {
                                builder.addApplicants(applicant);
                            }
                        }
                    }
                }
            }
        }

        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Upgrades the caller's legion for a chieftain, subchief or veteran. Legion.upgrade's code is
     * the answer, and OK also posts LegionUpgradedEvent with the legion and the acting member.
     */
    public void handleLegionUpgrade(Channel channel, Cocoon c) {
        ProtoBasis.CommonAns.Builder builder = ProtoBasis.CommonAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                LegionManager lm = LegionManager.getInst();
                Legion L = lm.getLegionBelongTo(p.getId());

                if (L == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                } else {
                    LegionMember m = L.getMember(p);

                    if (m == null){
                        builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                    } else {
                        if (m.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_SUBCHIEF
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_VETERAN){
                            builder.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
                        } else {
                            ProtoBasis.eErrorCode code = L.upgrade();
                            builder.setErrCode(code);

                            if (code == ProtoBasis.eErrorCode.OK) {
                                getEventBus().post(new LegionUpgradedEvent(L, m));
                            }
                        }
                    }
                }
            }
        }

        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Donates a resource to the caller's legion. LegionMember.donate fills the answer, and the
     * member is saved only when the code stays OK.
     */
    public void handleLegionDonate(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        // The request body is a ResAmount giving the resource type and amount.
        ProtoPlayer.ResAmount res = ProtoPlayer.ResAmount.parseFrom(c.dat);
        ProtoLegion.DonateAns.Builder builder = ProtoLegion.DonateAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                LegionManager lm = LegionManager.getInst();
                Legion L = lm.getLegionBelongTo(p.getId());

                if (L == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                } else {
                    LegionMember m = L.getMember(p);

                    if (m == null){
                        builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                    } else {
                        m.donate(L, res.getEtype(), res.getAmount(), builder);
                        if (builder.getErrCode() == ProtoBasis.eErrorCode.OK) {
                            LegionService.saveLegionMember(L, m);
                        }
                    }
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Returns all scenes through the builder overload of sceneToNet.
     */
    public void handleGetAllScene(Channel channel, Cocoon c){
        ProtoPlayer.AllScenarios.Builder builder = ProtoPlayer.AllScenarios.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                p.sceneToNet(builder);
            }
        }

        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Returns every pet's skills, written into the builder by petsSkillsToNet.
     */
    public void handleGetAllSkills(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoPlayer.AllSkills.Builder builder = ProtoPlayer.AllSkills.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                p.petsSkillsToNet(builder);
            }
        }

        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Changes the legion poster, reusing CreateLegionReq for the text. Chieftain, subchief or
     * veteran may do it, under the same limit as creation: 40 or more characters is
     * TOO_MANY_WORDS.
     */
    public void handleModifyPoster(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoLegion.CreateLegionReq req = ProtoLegion.CreateLegionReq.parseFrom(c.dat);
        ProtoLegion.DonateAns.Builder builder = ProtoLegion.DonateAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                LegionManager lm = LegionManager.getInst();
                Legion L = lm.getLegionBelongTo(p.getId());

                if (L == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                } else {
                    LegionMember m = L.getMember(p);

                    if (m == null){
                        builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                    } else {
                        if (m.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_SUBCHIEF
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_VETERAN) {
                            builder.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
                        } else {
                            String poster = req.getPoster();
                            if (poster.length() >= 40){
                                builder.setErrCode(ProtoBasis.eErrorCode.TOO_MANY_WORDS);
                            } else {
                                L.modifyPoster(poster);
                                LegionService.updateLegion(L);
                            }
                        }
                    }
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Upgrades one skill of one pet; Pet.upgradeSkill writes the result into the answer.
     */
    public void handleUpgradeSkill(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoPlayer.UpgradeSkillReq req = ProtoPlayer.UpgradeSkillReq.parseFrom(c.dat);

        ProtoPlayer.AllSkills.Builder builder = ProtoPlayer.AllSkills.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                Pet pet = p.getPet(req.getPetId());

                if (pet == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PET);
                } else {
                    pet.upgradeSkill(req.getSkill(), builder);
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Buys another set of challenges at a scene location with diamonds. It needs the detail row, a
     * true canResetChallenge, and resetCost diamonds on resource 2. On success the scene position
     * is saved, and the answer reports remaining resets and remaining challenges.
     */
    public void handleResetChallengeNum(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoBasis.NumPair req = ProtoBasis.NumPair.parseFrom(c.dat);
        ProtoBasis.CommonAns.Builder builder = ProtoBasis.CommonAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                int m = req.getM();
                int n = req.getN();

                SceneDetailCfg.Row cfg = SceneDetailCfg.getInst().get(m, n);

                if (cfg == null){
                    builder.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                } else {
                    if (!p.canResetChallenge(m, n)){
                        builder.setErrCode(ProtoBasis.eErrorCode.CANNOT_RESET_ANYMORE_TODAY);
                    } else {
                        if (!p.isResEnough(2, cfg.resetCost)){
                            builder.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_DIAMOND);
                        } else {
                            // The reset is applied before the diamonds are taken, and both happen
                            // only after every check.
                            p.resetChallenge(m, n);
                            p.addRes(2, -cfg.resetCost);

                            // The position is read after the reset, so the counts in the answer
                            // are the new ones.
                            ScenePos pos = p.getScenePos(m, n);
                            PlayerService.saveScene(p, m, n, pos);
                            builder.addParams(ProtoBasis.MyVariant.newBuilder().setName("remain-reset-num").setValType("i4").setValI4(pos.getResetNum()))
                                    .addParams(ProtoBasis.MyVariant.newBuilder().setName("remain-challenge-num").setValType("i4").setValI4(pos.getRemainNum()));
                        }
                    }
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Replaces the starting lineup from the request's lineup list. The answer code comes from
     * reelectPets, and the lineup is saved afterwards.
     */
    public void handleSaveLineup(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoPlayer.ChallengeReq req = ProtoPlayer.ChallengeReq.parseFrom(c.dat);
        ProtoBasis.CommonAns.Builder builder = ProtoBasis.CommonAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                builder.setErrCode(p.reelectPets(req.getLineupList()));
                PlayerService.saveStartLineup(p);
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }
    /**
     * Renames a player and keeps namingDict in step. An empty or illegal name is INVALID_NAME, and
     * a name already taken by a player or a legion is NAME_DUPLICATED.
     */
    public ProtoBasis.eErrorCode changePlayerName(PlayerInfo p, String newName){
        if (newName.isEmpty() || Utils.isIncludeIllegalChars(newName)){
            return ProtoBasis.eErrorCode.INVALID_NAME;
        }

        if (namingDict.containsKey(newName)){
            return ProtoBasis.eErrorCode.NAME_DUPLICATED;
        }

        // The old name is removed while p still holds it; after setName it could no longer be
        // found.
        namingDict.remove(p.getName());
        namingDict.put(newName, p.getId());
        p.setName(newName);

        // Storage is updated last, after memory and the dictionary agree.
        PlayerService.updatePlayerName(p);
        return ProtoBasis.eErrorCode.OK;
    }

    /**
     * Buys gold with diamonds. n is the number of the next purchase, one more than the purchases
     * recorded so far, and m is the quantity. BuyGoldCfg.getPayAndRepay(n, m) returns {diamond
     * cost, gold gained}.
     */
    public void handleBuyGold(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoPlayer.BuyReq req = ProtoPlayer.BuyReq.parseFrom(c.dat);
        ProtoPlayer.NetCreature.Builder builder = ProtoPlayer.NetCreature.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                int buy_gold_num = p.getBuyGoldNum();
                // After 2 recorded purchases, n is 3.
                int n = buy_gold_num + 1;
                int m = req.getQuantity();

                // The bitwise | evaluates both sides; a non-positive value on either side is
                // refused.
                if (n <= 0 | m <=0 ){
                    builder.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                } else {
                    // canBuyGoldToday receives the requested quantity.
                    if (!p.canBuyGoldToday(m)){
                        builder.setErrCode(ProtoBasis.eErrorCode.CANNOT_BUY_GOLD_TODAY);
                    } else buy: {
                        int[] ret = null;
                        try {
                            // A combination the config does not cover throws
                            // IllegalArgumentException, and break buy leaves the labeled block
                            // with YOU_DONT_HAVE_SATISFY_ME set.
                            ret = BuyGoldCfg.getInst().getPayAndRepay(n, m);
                        } catch (IllegalArgumentException e) {
                            builder.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                            break buy;
                        }
                        // ret[0] is checked against resource 2, the diamonds.
                        if (!p.isResEnough(2, ret[0])){
                            builder.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_DIAMOND);
                        } else {
                            // Gold is added before the diamonds are taken, then m purchases are
                            // recorded so the next call's n moves on.
                            p.addRes(1, ret[1]);
                            p.addRes(2, -ret[0]);
                            p.addBuyGoldNum(m);

                            ProtoPlayer.Creature.Builder B = ProtoPlayer.Creature.newBuilder()
                                    .setRemainNumGoldBuy(p.getBuyGoldRemainNum())
                                    .setRemainNumVigorBuy(p.getBuyVigorRemainNum())
                                    .setVigor(p.getVigor())
                                    .addRes(ProtoPlayer.ResAmount.newBuilder().setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN).setAmount(p.getRes(1)))
                                    .addRes(ProtoPlayer.ResAmount.newBuilder().setEtype(ProtoPlayer.eResType.RT_REAL_COIN).setAmount(p.getRes(2)));

                            builder.setPlayer(B);
                        }
                    }
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * 购买体力
     */
    public void handleBuyVigor(Channel channel, Cocoon wrapper) throws InvalidProtocolBufferException {
        // Buys vigor with diamonds. It mirrors handleBuyGold but uses BuyVigorCfg, the vigor
        // purchase count and break-based exits.
        BuyReq req = BuyReq.parseFrom(wrapper.dat);
        NetCreature.Builder builder = NetCreature.newBuilder().setErrCode(eErrorCode.OK);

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

            //消耗钻石.
            int buyTimes = player.getBuyVigorNum() + 1;
            // buyTimes, computed just above, is one more than the vigor purchases recorded so far.
            int quantity = req.getQuantity();
            if (buyTimes <= 0 || quantity <= 0) {
                builder.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                break;
            }
            // canBuyVigorToday receives the requested quantity.
            if (!player.canBuyVigorToday(quantity)) {
                builder.setErrCode(eErrorCode.CANNOT_BUY_VIGOR_TODAY);
                break;
            }
            int[] payAndRepay = null;
            try {
                // payAndRepay[0] is the diamond cost and payAndRepay[1] is the vigor gained.
                payAndRepay = BuyVigorCfg.getInst().getPayAndRepay(buyTimes, quantity);
            } catch (IllegalArgumentException e) {
                // 恩, 找不到出价和补偿对应
                builder.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                break;
            }
            //剩余钻石是否足够.
            if (!player.isResEnough(2, payAndRepay[0])) {
                // The diamond check uses resource 2, as in handleBuyGold.
                builder.setErrCode(eErrorCode.NOT_ENOUGH_DIAMOND);
                break;
            }
            // Vigor is added, diamonds are deducted and the quantity is recorded, all after the
            // diamond check.
            player.addVigor(payAndRepay[1]);
            player.addRes(2, -payAndRepay[0]);
            player.addBuyVigorNum(quantity);
            // 设置规定的回应内容
            builder.setPlayer(Creature.newBuilder().setRemainNumGoldBuy(player.getBuyGoldRemainNum()).setRemainNumVigorBuy(player.getBuyVigorRemainNum()).setVigor(player.getVigor())
                    .addRes(ResAmount.newBuilder().setEtype(eResType.RT_VIRTUAL_COIN).setAmount(player.getRes(1)))
                    .addRes(ResAmount.newBuilder().setEtype(eResType.RT_REAL_COIN).setAmount(player.getRes(2))));
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);

        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * 获取活动信息
     */
    public void handleGetActivities(Channel channel, Cocoon wrapper) {
        // Lists the player's activities. A raw HashMap goes out in CountOffEvent for subscribers
        // to fill, and activitiesToNet then converts the player's activities using that map.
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
            // The event also carries the current Date.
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
        // Buying an activity item is left entirely to BuyActivityItemEvent subscribers, which fill
        // the answer; if none changes it, the answer stays OK.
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
        // Claims an activity reward through FinishActivityEvent with the pair's M and N;
        // subscribers fill the answer.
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

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Heartbeat: only confirms the channel and the player, answering OK or the failure code.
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
     * Dismisses the pet with the requested config number, then saves that pet's record.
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
            // The lookup is by config number, reusing RecruitReq.
            Pet p = player.getPetByCfgNo(req.getCfgNo());
            if (p == null) {
                builder.setErrCode(eErrorCode.NO_THIS_PET);
                break;
            }
            player.firePet(p);
            PetService.savePet(p);
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Returns the starting lineup positions.
     */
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
            
            for (LineupPos.Builder p : player.LineupToNet()) {
                builder.addLineup(p);
            }
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Exposes the shared DbSynchro.
     */
    public DbSynchro getSynchro() {
        return synchro;
    }

    /**
     * 系统派发
     */
    public void pushSystemBroadcast(final Cocoon wrapper) {
        // Sends one Cocoon to every channel forEachChannel visits. The second argument is null
        // here, where handleChat passes the sender's channel.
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
        // Lists VIP rewards as vipRewardsToNet reports them.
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
        // Claims the VIP reward for level n once. An already claimed level gives GREED_IS_BAD and
        // an unknown one YOU_DONT_HAVE_SATISFY_ME. VipCfg.Row.receiveRewards writes into the
        // answer, and only an OK result marks and saves the claim.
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
            if (player.hasReceiveVipRewards(n)) {
                builder.setErrCode(eErrorCode.GREED_IS_BAD);
                break;
            }

            VipCfg.Row row = VipCfg.getInst().getVipCfg(n);
            if (row == null) {
                builder.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                break;
            }

            // receiveRewards gets the player and the answer builder and sets the code.
            row.receiveRewards(player, builder);
            if (builder.getErrCode() != eErrorCode.OK) {
                break;
            }

            // Marking only after success means a failed receiveRewards can be retried.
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
        // Returns one of the caller's own pets in full.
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
        // Asks TradeService to open a payment order for the player on this server. A false key
        // gives FAILED; otherwise the order id is returned.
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

            // Channel, amount, scheme, phone OS and mission come from the request; the player and
            // the configured server id are added.
            Map.Entry<Boolean, Long> res = TradeService.askForOrder(req.getDistChannel(), req.getHowMuchMoney(), req.getRechargeScheme(), req.getPhoneOs(), req.getMission(), player, GameServerConfig.getInst().getTheServerId());
            if (!res.getKey()) {
                builder.setErrCode(eErrorCode.FAILED);
                break;
            }
            
            builder.setOrderId(res.getValue());
        } while (false);

        Cocoon answer = new Cocoon(wrapper.cmdType, wrapper.cmdId, (byte) 0, builder.build().toByteArray());
        server.fly(answer, channel, true);
        logger.debug("[" + eCommand.valueOf(wrapper.cmdType) + "]: send[" + builder.getErrCode() + "] to [" + channel.getRemoteAddress() + "]");
    }
}
