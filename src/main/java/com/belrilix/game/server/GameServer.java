/*
 * Boots and runs the game server as a singleton. start checks the crypto settings, the game DB and
 * Redis, starts the DB writer thread, loads World, schedules a periodic full sync, starts the
 * logic thread and binds the Netty listener, in that order. Netty I/O threads decode each Cocoon,
 * pass it through SecretHelper.emerge and queue it as a Parcel. The single logic thread takes
 * parcels in order and either runs an internal task or dispatches the request to a World handler,
 * so queued requests and syncs run one at a time. claimStop queues a poison parcel, and when the
 * loop ends it runs shutdown.
 */
package com.belrilix.game.server;

import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.net.SecretHelper;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.MyCodec;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.util.MyScheduler;
import com.belrilix.game.config.GameServerConfig;
import com.belrilix.game.persist.GameDbThread;
import com.belrilix.game.persist.GameRedis;
import com.belrilix.login.config.CryptoConfig;

import com.google.protobuf.InvalidProtocolBufferException;

import java.net.InetSocketAddress;
import java.security.Security;
import java.sql.Connection;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * The game server: Netty 3 takes requests, one logic thread runs them through World in order.
 */
public class GameServer {
	private static final Logger logger = Logger.getLogger(GameServer.class);

	/** How often every dirty record is written back, in milliseconds. */
	private static final long SYNC_ALL_INTERVAL = 5 * 60 * 1000L;

	/**
	 * The hand-off point between Netty threads, the scheduler and the logic thread. It has no
	 * capacity given, so put waits only once Integer.MAX_VALUE parcels are queued.
	 */
	private final LinkedBlockingQueue<Parcel> parcels = new LinkedBlockingQueue<Parcel>();

	/**
	 * Holds the bound server channel and every accepted connection, so shutdown can close them all
	 * with one call.
	 */
	private final ChannelGroup channels = new DefaultChannelGroup("game-server");

	/**
	 * A single-threaded executor; it backs myScheduler and is stopped in shutdown.
	 */
	private ScheduledExecutorService scheduledService;

	private MyScheduler myScheduler;

	private ServerBootstrap bootstrap;

	private Thread logicThread;

	private static class LazyHolder {
		public static final GameServer INSTANCE = new GameServer();
	}

	public static GameServer getInst() {
		return LazyHolder.INSTANCE;
	}

	private GameServer() {
	}

	public static void main(String[] args) throws InterruptedException {
		// Log4j is configured before start runs, so its log lines follow this file.
		PropertyConfigurator.configure("config/log4j.properties");
		GameServer server = getInst();
		// A false result from start makes the process exit with status 1.
		if (!server.start()) {
			logger.error("game server failed to start");
			System.exit(1);
		}
		// The main thread waits here until the logic loop ends, which is after shutdown has run.
		server.logicThread.join();
	}

	public boolean start() {
		// Registers Bouncy Castle as a JCE provider before the crypto settings are loaded.
		Security.addProvider(new BouncyCastleProvider());
		// The first use of the config reads the properties file here.
		GameServerConfig cfg = GameServerConfig.getInst();
		// Each check below returns false on failure, and main then exits.
		if (!CryptoConfig.getInst().reload()) {
			return false;
		}
		// Takes one game-DB connection only to prove the database can be reached, then hands it
		// straight back to the pool.
		Connection probe = DbConnPoolManager.getInst().getGameDbConn();
		if (probe == null) {
			return false;
		}
		DbConnPoolManager.close(probe);
		// The writer starts before World loads, so anything added during loading is written as it
		// arrives.
		GameDbThread.getInst().start();
		if (!GameRedis.getInst().init()) {
			return false;
		}
		scheduledService = Executors.newSingleThreadScheduledExecutor();
		myScheduler = new MyScheduler(scheduledService);

		World world = World.getInst();
		// load runs only if init succeeds, because of the short-circuit.
		if (!world.init(this) || !world.load()) {
			return false;
		}
		// At each interval, the scheduler thread does not sync by itself. It queues an internal
		// Parcel, so syncAll runs on the logic thread between requests.
		myScheduler.every(new Runnable() {
			@Override
			public void run() {
				try {
					addMsg(new Parcel(new Runnable() {
						@Override
						public void run() {
							World.getInst().getSynchro().syncAll();
						}
					}));
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}, SYNC_ALL_INTERVAL);

		// The logic thread starts before the port is bound, so it is already taking parcels when
		// the first request arrives.
		logicThread = new Thread(new Runnable() {
			@Override
			public void run() {
				loop();
			}
		}, "logic");
		logicThread.start();

		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				// Each connection gets new handler instances: Decoder keeps buffered bytes per
				// connection, as a FrameDecoder does, so it must not be shared.
				return Channels.pipeline(new MyCodec.Decoder(), new MyCodec.Encoder(), new NetHandler());
			}
		});
		// Turns off Nagle's algorithm on accepted sockets, so small replies go out without delay.
		bootstrap.setOption("child.tcpNoDelay", true);
		// The bound server channel joins the group. In Netty 3, a bind failure throws a
		// ChannelException from this call.
		channels.add(bootstrap.bind(new InetSocketAddress(cfg.getPort())));
		logger.info("game server[" + cfg.getTheServerId() + "] listens on port " + cfg.getPort());
		return true;
	}

	/** Takes requests from the network into the logic queue. */
	private class NetHandler extends SimpleChannelUpstreamHandler {
		@Override
		public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
			// Adding each accepted channel lets shutdown close it. DefaultChannelGroup removes a
			// channel by itself once that channel closes.
			channels.add(e.getChannel());
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			Channel channel = e.getChannel();
			Cocoon cocoon = (Cocoon) e.getMessage();
			// Runs on the I/O thread with the attachment ChannelManager keeps for this channel. A
			// false result drops the message without queuing it.
			if (!SecretHelper.emerge(cocoon, channel, ChannelManager.getInst().getAttachment(channel))) {
				return;
			}
			// Only the decoded message crosses to the logic thread; all request handling happens
			// there.
			addMsg(new Parcel(channel, cocoon));
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
			// Channel bookkeeping is removed here on the I/O thread, not through the logic queue.
			ChannelManager.getInst().removeChannel(e.getChannel());
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			logger.warn("channel " + e.getChannel() + ": " + e.getCause());
			// Any pipeline error, such as Decoder's TooLongFrameException for a bad length, logs a
			// warning and closes the connection.
			e.getChannel().close();
		}
	}

	private void loop() {
		while (true) {
			Parcel parcel;
			try {
				// Blocks until a parcel arrives. An interrupt leaves the loop, and shutdown still
				// runs.
				parcel = parcels.take();
			} catch (InterruptedException e) {
				break;
			}
			// The poison parcel is matched by identity. Parcels queued after it are never run.
			if (parcel == Parcel.DEADLY_POISON) {
				break;
			}
			// An Exception from one parcel is logged and the loop goes on, so a failing request
			// does not stop the logic thread.
			try {
				if (parcel.isInternal()) {
					parcel.getProc().run();
				} else {
					dispatch(parcel.getChannel(), parcel.getCocoon());
				}
			} catch (InvalidProtocolBufferException e) {
				logger.error("bad request: " + e.getMessage(), e);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		shutdown();
	}

	private void dispatch(Channel channel, Cocoon cocoon) throws InvalidProtocolBufferException {
		World world = World.getInst();
		// valueOf(int) on a protobuf enum returns null for a number with no constant, which the
		// next check handles.
		eCommand command = eCommand.valueOf(cocoon.cmdType);
		if (command == null) {
			logger.warn("unknown command[" + cocoon.cmdType + "] from " + channel.getRemoteAddress());
			return;
		}
		// Each command goes, with its channel and Cocoon, to exactly one World handler on this
		// thread.
		switch (command) {
		case CHECK_ID: world.handleCheckId(channel, cocoon); break;
		case JOIN_GAME: world.handleJoinGame(channel, cocoon); break;
		case GET_PLAYER: world.handleGetPlayer(channel, cocoon); break;
		case CREATE_PLAYER: world.handleCreatePlayer(channel, cocoon); break;
		case GET_AROUND_PEOPLE: world.handleGetAroundPeople(channel, cocoon); break;
		case TALK_WITH_NPC: world.handleTalkWithNpc(channel, cocoon); break;
		case GET_QUESTS: world.handleGetQuests(channel, cocoon); break;
		case GET_APPLICANTS: world.handleGetApplicants(channel, cocoon); break;
		case LEGION_UPGRADE: world.handleLegionUpgrade(channel, cocoon); break;
		case LEGION_DONATE: world.handleLegionDonate(channel, cocoon); break;
		case GET_ALL_SCENE: world.handleGetAllScene(channel, cocoon); break;
		case GET_ALL_SKILLS: world.handleGetAllSkills(channel, cocoon); break;
		case MODIFY_POSTER: world.handleModifyPoster(channel, cocoon); break;
		case UPGRADE_SKILL: world.handleUpgradeSkill(channel, cocoon); break;
		case RESET_CHALLENGE_NUM: world.handleResetChallengeNum(channel, cocoon); break;
		case SAVE_LINEUP: world.handleSaveLineup(channel, cocoon); break;
		case BUY_GOLD: world.handleBuyGold(channel, cocoon); break;
		case BUY_VIGOR: world.handleBuyVigor(channel, cocoon); break;
		case GET_ACTIVITIES: world.handleGetActivities(channel, cocoon); break;
		case BUY_ACTIVITY_ITEM: world.handleBuyActivityItem(channel, cocoon); break;
		case GET_ACTIVITY_AWARD: world.handleGetActivityAward(channel, cocoon); break;
		case HEAR_BEAT: world.handleHearBeat(channel, cocoon); break;
		case FIRE_PET: world.handleFirePet(channel, cocoon); break;
		case GET_LINEUP: world.handleGetLineup(channel, cocoon); break;
		case GET_VIP_AWARD_INFO: world.handleGetVipAwardInfo(channel, cocoon); break;
		case OBTAIN_VIP_AWARD: world.handleObtainVipAward(channel, cocoon); break;
		case GET_PET_INFO: world.handleGetPetInfo(channel, cocoon); break;
		case LONG_FOR_RECHARGE: world.handleLongForRecharge(channel, cocoon); break;
		case FINISH_QUEST: world.handleFinishQuest(channel, cocoon); break;
		case USE_ITEM: world.handleUseItem(channel, cocoon); break;
		case ITEM_INTERACT: world.handleItemInteract(channel, cocoon); break;
		case EQUIP_PUT_ON: world.handleEquipPutOn(channel, cocoon); break;
		case EQUIP_GET_OFF: world.handleEquipGetOff(channel, cocoon); break;
		case GET_KNAPSACK: world.handleGetKnapsack(channel, cocoon); break;
		case GET_ARMED_ITEMS: world.handleGetArmedItems(channel, cocoon); break;
		case CHALLENGE: world.handleChallenge(channel, cocoon); break;
		case SUBMIT_BATTLE: world.handleSubmitBattle(channel, cocoon); break;
		case REPLENISH_VIGOR: world.handleReplenishVigor(channel, cocoon); break;
		case PET_EVOLVE: world.handlePetEvolve(channel, cocoon); break;
		case PET_MUTATE: world.handlePetMutate(channel, cocoon); break;
		case GET_PETS: world.handleGetPets(channel, cocoon); break;
		case ACCEPT_QUEST: world.handleAcceptQuest(channel, cocoon); break;
		case ASCEND_ZODIAC: world.handleAscendZodiac(channel, cocoon); break;
		case GET_SCENARIO: world.handleGetScenario(channel, cocoon); break;
		case GET_SIGN_IN_NUM: world.handleGetSignInNum(channel, cocoon); break;
		case SIGN_IN: world.handleSignIn(channel, cocoon); break;
		case MOP_UP: world.handleMopUp(channel, cocoon); break;
		case CHAT: world.handleChat(channel, cocoon); break;
		case SEND_MAIL: world.handleSendMail(channel, cocoon); break;
		case GET_MAIL_LIST: world.handleGetMailList(channel, cocoon); break;
		case MARK_AS_READ: world.handleMarkAsRead(channel, cocoon); break;
		case GET_GOODS: world.handleGetGoods(channel, cocoon); break;
		case BUY: world.handleBuy(channel, cocoon); break;
		case SELL: world.handleSell(channel, cocoon); break;
		case IDENTIFY_ITEM: world.handleIdentifyItem(channel, cocoon); break;
		case GET_EMBED_STATE: world.handleGetEmbedState(channel, cocoon); break;
		case EMBED_AMULET: world.handleEmbedAmulet(channel, cocoon); break;
		case UNEMBED_AMULET: world.handleUnembedAmulet(channel, cocoon); break;
		case COMPOSITE_ITEM: world.handleCompositeItem(channel, cocoon); break;
		case COMPOSITE_ITEM_BATCH: world.handleCompositeItemBatch(channel, cocoon); break;
		case HUNT: world.handleHunt(channel, cocoon); break;
		case GET_EXPLORE_INFO: world.handleGetExploreInfo(channel, cocoon); break;
		case EXPLORE: world.handleExplore(channel, cocoon); break;
		case RECRUIT: world.handleRecruit(channel, cocoon); break;
		case CHALLENGE_ARENA: world.handleChallengeArena(channel, cocoon); break;
		case GET_RANKING: world.handleGetRanking(channel, cocoon); break;
		case EXCHANGE_AWARDS: world.handleExchangeAwards(channel, cocoon); break;
		case GET_RIVAL_GROUP: world.handleGetRivalGroup(channel, cocoon); break;
		case MAKE_FRIEND: world.handleMakeFriend(channel, cocoon); break;
		case DISSOLVE_FRIENDSHIP: world.handleDissolveFriendship(channel, cocoon); break;
		case BLIND_SEEK: world.handleBlindSeek(channel, cocoon); break;
		case GET_FRIEND_REQUESTS: world.handleGetFriendRequests(channel, cocoon); break;
		case REPLY_MAKE_FRIEND: world.handleReplyMakeFriend(channel, cocoon); break;
		case GET_FRIENDS: world.handleGetFriends(channel, cocoon); break;
		case FIND_FRIEND: world.handleFindFriend(channel, cocoon); break;
		case GET_ACCUM_JOIN_INFO: world.handleGetAccumJoinInfo(channel, cocoon); break;
		case OBTAIN_ACCUM_JOIN_AWARD: world.handleObtainAccumJoinAward(channel, cocoon); break;
		case CREATE_LEGION: world.handleCreateLegion(channel, cocoon); break;
		case DISSOLVE_LEGION: world.handleDissolveLegion(channel, cocoon); break;
		case AUDIT_MEMBER: world.handleAuditMember(channel, cocoon); break;
		case QUIT_LEGION: world.handleQuitLegion(channel, cocoon); break;
		case DEMISE: world.handleDemise(channel, cocoon); break;
		case PROMOTE: world.handlePromote(channel, cocoon); break;
		case EXPEL: world.handleExpel(channel, cocoon); break;
		case SET_MIN_COMBAT_POWER: world.handleSetMinCombatPower(channel, cocoon); break;
		case GET_COMMODITIES: world.handleGetCommodities(channel, cocoon); break;
		case BUY_IN_LEGION: world.handleBuyInLegion(channel, cocoon); break;
		case APPLY_JOIN_LEGION: world.handleApplyJoinLegion(channel, cocoon); break;
		case GET_RES: world.handleGetRes(channel, cocoon); break;
		case STRENGTHEN_ITEM_KIND: world.handleStrengthenItemKind(channel, cocoon); break;
		case GET_STRENGTHEN_INFO: world.handleGetStrengthenInfo(channel, cocoon); break;
		case GET_KNAPSACK_SPACE: world.handleGetKnapsackSpace(channel, cocoon); break;
		case CRAFT_ITEM: world.handleCraftItem(channel, cocoon); break;
		case GET_RANKED_LEGIONS: world.handleGetRankedLegions(channel, cocoon); break;
		case GET_LEGION: world.handleGetLegion(channel, cocoon); break;
		case GET_HUNT_INFO: world.handleGetHuntInfo(channel, cocoon); break;
		case GET_EMBED_STATE_BATCH: world.handleGetEmbedStateBatch(channel, cocoon); break;
		case GET_ZODIAC_INFO: world.handleGetZodiacInfo(channel, cocoon); break;
		case GROW_UP: world.handleGrowUp(channel, cocoon); break;
		// The TEST_ commands share one handler, which gets the command to tell them apart.
		case TEST_ADD_GOLD:
		case TEST_RECHARGE:
		case TEST_SET_VIGOR:
		case TEST_SET_LEVEL:
		case TEST_SET_VIP: world.handleTest(channel, cocoon, command); break;
		// SYS_ commands come through the same queue and switch as player requests.
		case SYS_RECHARGE: world.handleSysRecharge(channel, cocoon); break;
		case SYS_EXIT: world.handleSysExit(channel, cocoon); break;
		case SYS_LIMIT_PLAYER_BEHAVIOR: world.handleSysLimitPlayerBehavior(channel, cocoon); break;
		// Reached by a known command that has no case above; it is only logged.
		default:
			logger.warn("no handler for [" + command + "] from " + channel.getRemoteAddress());
		}
	}

	/**
	 * Runs on the logic thread after the loop ends. syncAll comes before GameDbThread.stop, so any
	 * writes it queues for the writer are drained before the writer ends.
	 */
	private void shutdown() {
		logger.info("game server stops");
		World.getInst().getSynchro().syncAll();
		// Cancels the periodic sync. Sync parcels already queued are never taken, since the loop
		// has ended.
		scheduledService.shutdownNow();
		try {
			GameDbThread.getInst().stop();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
		// World is closed only after the writer has drained.
		World.getInst().close();
		// Closes the listening channel and every client channel, and waits for them whether or not
		// the thread is interrupted.
		channels.close().awaitUninterruptibly();
		// Releases the Netty boss and worker thread pools; this is done after their channels are
		// closed.
		bootstrap.releaseExternalResources();
		GameRedis.getInst().destroy();
	}

	public void fly(Cocoon cocoon, Channel channel, boolean needEnc) {
		// Hands the reply, the needEnc choice and the channel's attachment to SecretHelper.
		SecretHelper.fly(cocoon, channel, needEnc, ChannelManager.getInst().getAttachment(channel));
	}

	public MyScheduler getMyScheduler() {
		return myScheduler;
	}

	/**
	 * Callable from any thread, such as Netty I/O threads or the scheduler. Parcels run in the
	 * order they are put.
	 */
	public void addMsg(Parcel parcel) throws InterruptedException {
		parcels.put(parcel);
	}

	/** Ends the logic loop once what is queued before it has run. */
	public void claimStop() {
		// Uses add, which does not block on this queue. A second claimStop queues a second poison
		// parcel that is never taken.
		parcels.add(Parcel.DEADLY_POISON);
	}
}
