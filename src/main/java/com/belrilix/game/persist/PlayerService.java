/*
 * Loads and stores one player's persisted state (core row, resources, quests, trail scenes, mail,
 * friends, modules, zodiac, strengthening, lineup, activities, VIP rewards) plus battles and the
 * arena ranking. Every read borrows a game-database connection from DbConnPoolManager, fills a
 * caller-supplied object or a singleton manager, and returns false after logging on SQLException.
 * Every write instead builds a DatVector of SQL text and bound values and hands it to
 * GameDbThread, so the writing methods open no connection and report no errors. Values a save
 * method writes are read from the objects at call time, so callers must update the in-memory state
 * before calling.
 */
package com.belrilix.game.persist;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.basic.Quest;
import com.belrilix.common.domain.basic.ZodiacInfo;
import com.belrilix.common.domain.battle.BattleInfo;
import com.belrilix.common.domain.battle.ScenePos;
import com.belrilix.common.domain.mail.MailInfo;
import com.belrilix.common.domain.mail.MailRecipient;
import com.belrilix.common.domain.manager.FriendSystem;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.domain.manager.RankingSystem;
import com.belrilix.common.persist.DatVector;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.common.persist.DbHelper;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.Utils;
import com.belrilix.game.config.GameServerConfig;

import gnu.trove.iterator.TIntLongIterator;
import gnu.trove.list.TLongList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stateless: every member is static, and the only shared things are the logger and the singletons
 * it calls.
 */
public class PlayerService {
	private static final Logger logger = Logger.getLogger(PlayerService.class);
	
	/**
	 * Both rows are built from the player's current fields and handed to GameDbThread in this
	 * order, Player first and then PlayerRes. The later updatePlayerRes is an UPDATE keyed by
	 * playerId, so it changes nothing unless this PlayerRes insert has already run.
	 */
	public static void savePlayer(final PlayerInfo player) {
		DatVector vec = new DatVector();
		vec.setSql("INSERT INTO Player(id, userId, name, cfgNo, gender, createTime, lastAccess, level, vipLevel, xp, vigor, glory, arenaFightRemainNum, lastArenaFightTime) VALUES(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)");
		// The fourteen values must stay in the same order as the fourteen column names above,
		// because DatVector binds them by position.
		vec.setObjects(new Object[] { player.getId(), player.getUsersId(), player.getName(), player.getCfgNo(), player.getGender(),
				player.getRegTime(), player.getLastAliveTime(), player.getLevel(), player.getVipLevel(),
				player.getXp(), player.getVigor(), player.getGlory(), player.getArenaFightRemainNum(), player.getLastArenaFightTime() });
		
		GameDbThread.getInst().addObject(vec);
		
        DatVector vec2 = new DatVector();
        vec2.setSql("INSERT INTO PlayerRes(playerId, res1, res2, accumRes1, accumRes2) VALUES(?,?,?,?,?)");
        // Resource slots 1 and 2 map to the columns res1/res2 and accumRes1/accumRes2;
        // queryResForPlayer reads them back through the same slot numbers.
        vec2.setObjects(new Object[] { player.getId(), player.getRes(1), 
        		player.getRes(2),
        		player.getAccumRes(1), player.getAccumRes(2) });
        
		GameDbThread.getInst().addObject(vec2);
	}
	
	/**
	 * 查询活跃玩家id.
	 * 
	 * @param ids
	 * @return
	 */
	public static boolean queryLivelyPlayerIds(TLongList ids) {
		// Appends to the caller's list and does not clear it, so on a false return the list may
		// already hold some ids from the rows read before the failure.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			// DATEDIFF counts whole days from lastAccess to the bound current time; with an active
			// period of 7, a player last seen 3 days ago gives 3 < 7 and is returned, while one
			// seen 7 days ago is not.
			stmt = conn.prepareStatement("SELECT id FROM Player WHERE DATEDIFF(?, lastAccess) < ? LIMIT ?", 
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(2, GameServerConfig.getInst().getActivePeriod());
			// The LIMIT caps how many ids are preloaded, but with no ORDER BY, which active
			// players fall inside the cap is up to the database.
			stmt.setInt(3, GameServerConfig.getInst().getPreloadNumOfPlayers());
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} 
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			// Each close runs in finally, so the pooled connection goes back even when the query
			// throws or the method returns early from the catch.
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}
		
		return true;
	}
	
	/**
	 * 查询一个玩家.
	 * 
	 * @param id
	 * @return
	 */
	public static PlayerInfo queryPlayer(long id) {
		// Returns null both when no row has this id and when the query fails, so a caller cannot
		// tell the two apart from the result alone.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT * FROM Player WHERE id = ?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			stmt.setLong(1, id);
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Only the Player table is read here; resources, quests and the other parts need
				// their own query* calls on the returned object.
				PlayerInfo player = new PlayerInfo(rs.getLong("id"));
				// userId is read as an int, matching how queryAllPlayerIds passes it to
				// PlayerManager.cacheUserId.
				player.setUsersId(rs.getInt("userId"));
				player.setName(rs.getString("name"));
				player.setCfgNo(rs.getInt("cfgNo"));
				player.setGender(rs.getInt("gender"));

				player.setLevel(rs.getInt("level"));
				player.setVipLevel(rs.getInt("vipLevel"));
				player.setXp(rs.getInt("xp"));
				player.setVigor(rs.getInt("vigor"));
				player.setRegTime(rs.getTimestamp("createTime"));
				// lastAccess is the value updatePlayerBasicInfo writes and the one
				// queryLivelyPlayerIds compares against the current time.
				player.setLastAliveTime(rs.getDate("lastAccess"));
				
				player.setGlory(rs.getInt("glory"));
				player.setArenaFightRemainNum(rs.getInt("arenaFightRemainNum"));
				player.setLastArenaFightTime(rs.getTimestamp("lastArenaFightTime"));

				return player;
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return null;
	}

	/**
	 * 查询所有已存在的玩家的名字.
	 * 
	 * @return
	 */
	public static boolean queryAllPlayerNames(Map<String, Long> nameMap) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			// Reads every player row with no filter or limit, so the cost grows with the whole
			// table.
			stmt = conn.prepareStatement("SELECT `name`, id FROM Player",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Map.put replaces on an equal key, so if two rows shared a name, the id of the
				// row read last would be the one kept.
				nameMap.put(rs.getString("name"), rs.getLong("id"));
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}

	/**
	 * 查询所有已存在的玩家的id.
	 * 
	 * @return
	 */
	public static boolean queryAllPlayerIds() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			// Like queryAllPlayerNames this scans the whole table, but it returns no data to the
			// caller: each user-to-player pair goes straight into the PlayerManager cache.
			stmt = conn.prepareStatement("SELECT id, userId FROM Player",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			rs = stmt.executeQuery();

			while (rs.next()) {
				PlayerManager.getInst().cacheUserId(rs.getInt("userId"), rs.getLong("id"));
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	/**
	 * 查询玩家资源
	 * 
	 * @param player
	 * @return
	 */
	public static boolean queryResForPlayer(PlayerInfo player) {
		// The assert checks only when the JVM runs with assertions enabled; without them, a null
		// player fails with a NullPointerException at getId below.
		assert player != null;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT * FROM PlayerRes WHERE playerId = ?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();

			// A loop rather than a single if: no row leaves the player's resources untouched and
			// still returns true, and several rows would leave the last one's values in place.
			while (rs.next()) {
				player.setRes(1, rs.getInt("res1"));
				player.setRes(2, rs.getInt("res2"));
				player.setAccumRes(1, rs.getInt("accumRes1"));
				player.setAccumRes(2, rs.getInt("accumRes2"));
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	/**
	 * 查询玩家的任务。
	 * 
	 * @param player
	 * @return
	 */
	public static boolean queryQuests(PlayerInfo player) {
		assert player != null;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			// The status < 3 filter drops quest rows with status 3 or above, so only those below
			// it are loaded onto the player.
			stmt = conn.prepareStatement("SELECT * FROM Quest WHERE playerId = ? AND status < 3",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();

			while (rs.next()) {
				Quest quest = new Quest();
				quest.setId(rs.getLong("id"));
				quest.setCfgNo(rs.getInt("cfgNo"));
				quest.setLastTime(rs.getTimestamp("lastRefresh"));
				quest.setProgress(rs.getInt("progress"));
				// The stored integers become enums through the protobuf valueOf lookup; saveQuest
				// and updatePlayerQuest write them back through getNumber.
				quest.setStatus(ProtoPlayer.eQuestStatus.valueOf(rs.getInt("status")));
				quest.setType(ProtoPlayer.eQuestType.valueOf(rs.getInt("typeId")));
				player.addQuest(quest);
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}

	/**
	 * 更新玩家的基本信息.
	 * 
	 * @param player
	 */
	public static void updatePlayerBasicInfo(final PlayerInfo player) {
		// Writes only lastAccess, level, vipLevel, xp and vigor; name, resources, glory and the
		// arena fields are persisted by other methods or not at all here.
		DatVector vec = new DatVector();
		vec.setSql("UPDATE Player SET lastAccess=?, level=?, vipLevel=?, xp=?, vigor=? WHERE id = ?");
		vec.setObjects(
				new Object[] { player.getLastAliveTime(), player.getLevel(), player.getVipLevel(), player.getXp(), player.getVigor(), player.getId() });
		
		GameDbThread.getInst().addObject(vec);
	}

	/**
	 * 更新玩家的名字.
	 * 
	 * @param player
	 */
	public static void updatePlayerName(final PlayerInfo player) {
		DatVector vec = new DatVector();
		// Renames only the database row; the map filled by queryAllPlayerNames is not touched by
		// this method.
		vec.setSql("UPDATE Player SET name=? WHERE id = ?");
		vec.setObjects(new Object[] { player.getName(), player.getId() });
		
		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 更新玩家资源.
	 * 
	 * @param player
	 */
	public static void updatePlayerRes(final PlayerInfo player) {
		DatVector vec = new DatVector();
		// The player id is last in the value array because it binds the WHERE placeholder after
		// the four SET placeholders.
		vec.setSql("UPDATE PlayerRes SET res1=?, res2=?, accumRes1=?, accumRes2=? WHERE playerId = ?");
		vec.setObjects(new Object[] { player.getRes(1), 
				player.getRes(2),
				player.getAccumRes(1), 
				player.getAccumRes(2), 
				player.getId() });
		
		GameDbThread.getInst().addObject(vec);
	}

	/**
	 * 更新一个任务.
	 * 
	 * @param quest
	 */
	public static void updatePlayerQuest(Quest quest) {
		DatVector vec = new DatVector();
		// Keyed on the quest's own id, so the quest must first have been inserted with saveQuest;
		// the type and cfgNo columns are never changed after that insert.
		vec.setSql("UPDATE Quest SET progress = ?, lastRefresh = ?, status = ? WHERE id = ?");
		vec.setObjects(new Object[] { quest.getProgress(), quest.getLastTime(), quest.getStatus().getNumber(), quest.getId() });
		
		GameDbThread.getInst().addObject(vec);
	}

	/**
	 * 保存一个新任务.
	 * 
	 * @param player
	 * @param quest
	 */
	public static void saveQuest(PlayerInfo player, Quest quest) {
		DatVector vec = new DatVector();
		// The quest's enums are stored as their protobuf numbers; queryQuests turns them back with
		// valueOf.
		vec.setSql("INSERT INTO Quest(id, cfgNo, playerId, typeId, progress, lastRefresh, STATUS) VALUES(?, ?, ?, ?, ?, ?, ?);");
		vec.setObjects(new Object[] { quest.getId(), quest.getCfgNo(), player.getId(), quest.getType().getNumber(),
				quest.getProgress(), quest.getLastTime(), quest.getStatus().getNumber() });

		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 保存一场新战斗.
	 * 
	 * @param battle
	 */
	public static void saveBattle(BattleInfo battle) {
		DatVector vec = new DatVector();
		vec.setSql("INSERT INTO Battle(id, typeId, challengerId, defenderId, seed, engageTime, location, result, military) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
		// Type, participants, engage time and location all come from the MilitaryStat, which is
		// also stored whole as serialized bytes in the military column.
		ProtoPlayer.MilitaryStat stat = battle.getStat();
		ProtoBasis.NumPair location = stat.getLocation();
		
		// result is written as 0 at creation; updateBattle later replaces it with the outcome's
		// result number. The engage time is turned into a Date from a millisecond value.
		vec.setObjects(new Object[] { battle.getId(), stat.getEtype().getNumber(), stat.getChallengerId(), stat.getDefenderId(), battle.getSeed(), 
				new Date(stat.getEngageTime()), Utils.mix(location.getM(), location.getN()), 0, stat.toByteArray() });

		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 更新一场战斗结果.
	 * 
	 * @param battle
	 */
	public static void updateBattle(BattleInfo battle) {
		DatVector vec = new DatVector();
		// Fills in the columns that saveBattle left empty or set to 0, keyed by the same battle
		// id, so it has effect only after that insert has run.
		vec.setSql("UPDATE Battle SET result=?, ground=?, inputs=?, outcome=? WHERE id=?");
		vec.setObjects(new Object[] { battle.getOutcome().getResult().getNumber(), battle.getGround().toByteArray(), 
				battle.getInputs().toByteArray(), battle.getOutcome().toByteArray(), battle.getId() });
		
		GameDbThread.getInst().addObject(vec);
	}

	/**
	 * 查询玩家的冒险路径.
	 * 
	 * @param player
	 * @return
	 */
	public static boolean queryScene(PlayerInfo player) {
		assert player != null;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			// Each PlayerTrail row is one scene of the player, found by the location column.
			stmt = conn.prepareStatement("SELECT * FROM PlayerTrail WHERE playerId = ?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();

			while (rs.next()) {
				// The location integer holds both coordinates; Utils.unmix splits it into the two
				// values that saveScene combined with Utils.mix, and pos[0] and pos[1] are passed
				// on in that order to keepTrail.
				int[] pos = Utils.unmix(rs.getInt("location"));
				ScenePos scene = new ScenePos();
				scene.setEnabled(rs.getBoolean("isEnabled"));
				scene.setRemainNum(rs.getInt("remainNum"));
				scene.setResetNum(rs.getInt("resetNum"));
				// The scene's star value is kept in the column named x, the same column saveScene
				// writes it to.
				scene.setStar(rs.getInt("x"));
				scene.setLastFightTime(rs.getTimestamp("lastTravel"));
				scene.setLastResetTime(rs.getTimestamp("lastResetTime"));
				
				player.getId();
				player.keepTrail(pos[0], pos[1], scene);
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	/**
	 * 保存一个冒险路径的进度.
	 * 
	 * @param player
	 * @param m
	 * @param n
	 * @param scene
	 */
	public static void saveScene(PlayerInfo player, int m, int n, ScenePos scene) {
		DatVector vec = new DatVector();
		// The upsert inserts a new trail row or, when the insert collides with an existing unique
		// key, overwrites every listed column except playerId and location, so the same call
		// serves both the first visit and later progress.
		vec.setSql("INSERT INTO PlayerTrail(playerId, location, x, lastTravel, remainNum, resetNum, isEnabled, lastResetTime) VALUES(?,?,?, ?,?,?, ?,?) ON DUPLICATE KEY UPDATE x=VALUES(x), lastTravel=VALUES(lastTravel), remainNum=VALUES(remainNum), resetNum=VALUES(resetNum), isEnabled=VALUES(isEnabled), lastResetTime=VALUES(lastResetTime)");
		vec.setObjects(new Object[] { player.getId(), Utils.mix(m, n), 
				scene.getStar(), scene.getLastFightTime(), scene.getRemainNum(), scene.getResetNum(), scene.isEnabled(), scene.getLastResetTime() });
		
		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 查询玩家收件箱.
	 * 
	 * @param player
	 * @return
	 */
	public static boolean queryMail(PlayerInfo player) {
		assert player != null;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			// Only recipient rows with status 0 are joined to their mail, at most 50 per load;
			// updateMailAsRead sets status 1, which drops those mails from later loads.
			stmt = conn.prepareStatement("SELECT b.* FROM MailRecipient a "
					+ "INNER JOIN Mailbox b ON a.mailId = b.id WHERE a.playerId = ? AND a.status = 0 LIMIT 50",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();

			while (rs.next()) {
				MailInfo mail = new MailInfo();
				mail.setId(rs.getLong("id"));
				mail.setMailType(rs.getInt("mailType"));
				mail.setSenderId(rs.getLong("senderId"));
				mail.setSendTime(rs.getTimestamp("sendTime"));
				
				try {
					// The stored protobuf bytes are what saveMail wrote through toByteArray; the
					// title and content columns are not read back.
					mail.setOriginal(ProtoPlayer.NetMail.parseFrom(rs.getBytes("mailBin")));
				} 
				catch (InvalidProtocolBufferException e) {
					logger.error(e.getMessage(), e);
					// A mail whose bytes fail to parse is logged and skipped, while the rest of
					// the inbox still loads and the method can still return true.
					continue;
				}
				
				player.addMail(mail);
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	/**
	 * 保存邮件.
	 * 
	 * @param mail
	 * @param recipients 收件人
	 */
	public static void saveMail(MailInfo mail, List<MailRecipient> recipients) {
		// 保存邮件信息
		DatVector vec = new DatVector();
		// One DatVector carries two kinds of work: the single Mailbox row here, and below the
		// batch of recipient rows.
		vec.setSql("INSERT INTO Mailbox(id, senderId, sendTime, title, content, mailType, mailBin) VALUES(?, ?, ?, ?, ?, ?, ?)");
		ProtoPlayer.NetMail original = mail.getOriginal();
		vec.setObjects(new Object[] { mail.getId(), mail.getSenderId(), mail.getSendTime(), original.getSubject(), 
				original.getContent(), mail.getMailType(), original.toByteArray() });
		
		// 保存收件信息
		vec.setSql1("INSERT INTO MailRecipient(mailId, playerId, status, forwarderId) VALUES(?, ?, ?, ?)");
		// One parameter array per recipient; the mail id bound for each recipient row comes from
		// the recipient object, not from mail.getId.
		List<Object[]> listObjs = new ArrayList<Object[]>();
		
		for (MailRecipient recipient : recipients) {
			listObjs.add(new Object[] { recipient.getMailId(), recipient.getPlayerId(), recipient.getStatus(), recipient.getForwarderId() });
		}
		
		// With an empty recipient list the batch holds no rows, and only the Mailbox row is
		// written.
		vec.setListObjects(listObjs);
		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 更新邮件为已读.
	 * 
	 * @param playerId
	 * @param mailIds
	 */
	public static void updateMailAsRead(long playerId, List<Long> mailIds) {
		DatVector vec = new DatVector();
		// A batch statement: the same SQL runs once for each array in the list.
		vec.setSql1("UPDATE MailRecipient SET status = ? WHERE mailId = ? AND playerId = ?");
		List<Object[]> listObjs = new ArrayList<Object[]>();
		
		for(long id : mailIds) {
			// Each row sets status to 1 for one mail of this player; an empty id list produces an
			// empty batch.
			listObjs.add(new Object[] { 1, id, playerId });
		}
		
		vec.setListObjects(listObjs);
		GameDbThread.getInst().addObject(vec);
	}

	/**
	 * 保存友谊.
	 * @param player
	 * @param friend
	 * @param friendship 我对好友的态度
	 */
	public static void saveFriendship(PlayerInfo player, PlayerInfo friend, int friendship) {
		DatVector vec = new DatVector();
		// Records one direction of the relation only, the player toward the friend; the reverse
		// needs its own call with the players swapped.
		vec.setSql("INSERT INTO Friendship(playerId, friendId, status) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE status=VALUES(status)");
		vec.setObjects(new Object[] { player.getId(), friend.getId(), friendship });
		
		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 查询好友信息.
	 * 
	 * @param player
	 * @return
	 */
	public static boolean queryFriendship(PlayerInfo player) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT friendId, status FROM Friendship WHERE playerId=?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				long friendId = rs.getLong("friendId");
				int status = rs.getInt("status");
				
				// Only status 6 and status 2 rows are acted on; rows with any other status are
				// read and ignored.
				if (status == 6) {
					// Rows with status 6 go to FriendSystem as pending requests and rows with
					// status 2 as friends, so this load rebuilds FriendSystem state as well as the
					// player's.
					FriendSystem.getInst().requestMakeFriend(player, friendId);
				}
				else if (status == 2) {
					FriendSystem.getInst().addFriend(player, friendId);
				}
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}

	/**
	 * 保存模块开放信息.
	 * 
	 * @param player
	 * @param moduleId
	 */
	public static void saveModule(PlayerInfo player, int moduleId) {
		DatVector vec = new DatVector();
		vec.setSql("INSERT INTO PlayerModule(playerId, moduleId, status) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE status=VALUES(status)");
		// The status written is whatever the player holds for this module at call time, so the
		// module status must be set on the player before calling.
		vec.setObjects(new Object[] { player.getId(), moduleId, player.getModuleStatus(moduleId) });
		
		GameDbThread.getInst().addObject(vec);
	}
	
	public static boolean queryModule(PlayerInfo player) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT moduleId, status FROM PlayerModule WHERE playerId=?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// Each row restores one module's status through the player's setter, the reverse
				// of saveModule.
				player.setMoudleStatus(rs.getInt("moduleId"), rs.getInt("status"));
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	/**
	 * 保存星座数据.
	 * 
	 * @param player
	 * @param zodiacId
	 */
	public static void saveZodiac(PlayerInfo player, ProtoPlayer.eZodiacSign zodiacId) {
		// The zodiac record is taken from the player, so it must exist and hold the new level and
		// activation before this call; the assert checks that only when assertions are enabled.
		ZodiacInfo zodiac = player.getZodiac(zodiacId);
		assert zodiac != null;
		
		DatVector vec = new DatVector();
		// The zodiac sign is stored as its protobuf number, and the upsert overwrites only level
		// and isActivated for an existing sign.
		vec.setSql("INSERT INTO PlayerZodiac(playerId, zodiacId, level, isActivated) VALUES(?, ?, ?, ?) ON DUPLICATE KEY UPDATE level=VALUES(level), isActivated=VALUES(isActivated)");
		vec.setObjects(new Object[] { player.getId(), zodiacId.getNumber(), zodiac.level, zodiac.activated });
		
		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 查询星座数据.
	 * 
	 * @param player
	 * @return
	 */
	public static boolean queryZodiac(PlayerInfo player) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT zodiacId, level, isActivated FROM PlayerZodiac WHERE playerId=?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// The protobuf valueOf(int) lookup returns null for a number with no matching
				// sign; the assert below catches that only when assertions are enabled.
				ProtoPlayer.eZodiacSign zodiacId = ProtoPlayer.eZodiacSign.valueOf(rs.getInt("zodiacId"));
				assert zodiacId != null;
				
				// Each row gets a fresh ZodiacInfo and replaces whatever the player held for that
				// sign.
				ZodiacInfo zodiac = new ZodiacInfo();
				zodiac.activated = rs.getBoolean("isActivated");
				zodiac.level = rs.getInt("level");
				
				player.setZodiac(zodiacId, zodiac);
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	/**
	 * 查询各注灵信息.
	 * 
	 * @param player
	 * @return
	 */
	public static boolean queryStrengthenInfo(PlayerInfo player) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT itemKind, level FROM ItemKindStrengthen WHERE playerId=?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// Each row restores one item kind's strengthen level, the same value
				// saveStrengthenInfo reads through getStengthenLevel.
				player.setStengthen(rs.getInt("itemKind"), rs.getInt("level"));
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	/**
	 * 保存各注灵信息.
	 * 
	 * @param player
	 * @param itemKind
	 */
	public static void saveStrengthenInfo(PlayerInfo player, int itemKind) {
		// The level is read from the player now, so the in-memory value must already be updated
		// when this is called.
		int level = player.getStengthenLevel(itemKind);
		
		DatVector vec = new DatVector();
		vec.setSql("INSERT INTO ItemKindStrengthen(playerId, itemKind, level) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE level=VALUES(level)");
		vec.setObjects(new Object[] { player.getId(), itemKind, level });

		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 保存初始出战阵容
	 * 
	 * @param player
	 */
	public static void saveStartLineup(PlayerInfo player) {
		DatVector vec = new DatVector();
		// Written as a batch upsert, one row per lineup slot; a slot already stored gets its petId
		// replaced, and slots the player no longer has in the map are neither changed nor removed.
		vec.setSql1("INSERT INTO StartLineup(playerId, pos, petId) VALUES(?,?,?) ON DUPLICATE KEY UPDATE petId=VALUES(petId)");
		List<Object[]> listObjs = new ArrayList<Object[]>();

		// The player's selected pets map a position to a pet id, and each entry becomes one batch
		// row.
		TIntLongIterator iter = player.getSelectedPets().iterator();
		
		while (iter.hasNext()) {
			iter.advance();
			// advance must be called before key and value, because a Trove iterator starts before
			// its first entry.
			listObjs.add(new Object[] { player.getId(), iter.key(), iter.value() });
		}
		
		vec.setListObjects(listObjs);
		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 查询初始出战阵容.
	 * 
	 * @param player
	 * @return
	 */
	public static boolean queryStartLineup(PlayerInfo player) {
		assert player != null;
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT pos, petId FROM StartLineup WHERE playerId = ?", 
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// Columns are read by position, so pos and petId must stay first and second in the
				// SELECT list.
				player.addToStartingLineup(rs.getInt(1), rs.getLong(2));
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}

	/**
	 * 保存活动内容.
	 * 
	 * @param player
	 */
	public static void saveActivity(PlayerInfo player, ActCont activity) {
		DatVector vec = new DatVector();
		// The upsert is keyed so that re-saving the same activity content updates only status, the
		// two times and x.
		vec.setSql("INSERT INTO PlayerActivity(playerId, activityId, contentId, status, lastAchieveTime, lastFinishTime, x) VALUES(?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE status=VALUES(status), lastAchieveTime=VALUES(lastAchieveTime), lastFinishTime=VALUES(lastFinishTime), x=VALUES(x)");
		// The activity's lastTime value is stored in the lastFinishTime column, and queryActivity
		// reads that column back into setLastTime.
		vec.setObjects(new Object[] { player.getId(), activity.getActivity(), activity.getContent(),
				activity.getStatus().getNumber(), activity.getLastAchieveTime(), activity.getLastTime(), activity.getX() });
		
		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 查询活动内容.
	 * 
	 * @param player
	 * @return
	 */
	public static boolean queryActivity(PlayerInfo player) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT * FROM PlayerActivity WHERE playerId = ?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				ActCont act = new ActCont();
				act.setActivity(rs.getInt("activityId"));
				act.setContent(rs.getInt("contentId"));
				// Activity status reuses the quest status enum, rebuilt from the stored protobuf
				// number.
				act.setStatus(ProtoPlayer.eQuestStatus.valueOf(rs.getInt("status")));
				act.setLastAchieveTime(rs.getTimestamp("lastAchieveTime"));
				act.setLastTime(rs.getTimestamp("lastFinishTime"));
				act.setX(rs.getInt("x"));
				
				player.addActCont(act);
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	/**
	 * 保存vip礼包领取信息.
	 * 
	 * @param player
	 */
	public static void saveVipReward(PlayerInfo player, int vipLevel) {
		DatVector vec = new DatVector();
		vec.setSql("INSERT INTO VipReward(playerId, vipLevel, hasReceived) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE hasReceived=VALUES(hasReceived)");
		// Stores the player's current received flag for this VIP level; one row per player and
		// level, updated in place on repeat calls.
		vec.setObjects(new Object[] { player.getId(), vipLevel, player.hasReceiveVipRewards(vipLevel) });
		
		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 查询vip礼包领取信息.
	 * 
	 * @param player
	 */
	public static boolean queryVipReward(PlayerInfo player) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT * FROM VipReward WHERE playerId = ?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			stmt.setLong(1, player.getId());
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// Rows restore the received flag per VIP level; levels with no row are left as the
				// player already had them.
				player.setVipRewards(rs.getInt("vipLevel"), rs.getBoolean("hasReceived"));
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	/**
	 * 保存一个排名.
	 * 
	 * @param playerId
	 * @param theOrder
	 */
	public static void saveRanking(long playerId, int theOrder) {
		DatVector vec = new DatVector();
		// A plain insert with no upsert clause, so storing a second row for the same order depends
		// on whatever keys the table defines.
		vec.setSql("INSERT INTO ArenaRanking(theOrder, playerId) VALUES (?, ?)");
		vec.setObjects(new Object[] { theOrder, playerId });

		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 交换两个排名顺序
	 * 
	 * @param order1
	 * @param order2
	 */
	public static void swapRanking(int order1, int order2) {
		DatVector vec = new DatVector();
		// The join pairs the row at order1 with the row at order2 and assigns each the other's
		// playerId in one statement; if either order has no row, the join matches nothing and no
		// row changes.
		vec.setSql("UPDATE ArenaRanking a JOIN ArenaRanking b ON (a.theOrder=? AND b.theOrder=?) SET a.playerId=b.playerId, b.playerId=a.playerId");
		vec.setObjects(new Object[] { order1, order2 });
		
		GameDbThread.getInst().addObject(vec);
	}
	
	/**
	 * 查询排名.
	 * @return
	 */
	public static boolean queryArenaRanking() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT theOrder, playerId FROM ArenaRanking",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// Each stored order and player id goes straight into the RankingSystem singleton;
				// nothing is returned to the caller beyond the success flag.
				RankingSystem.getInst().setOrder(rs.getInt(1), rs.getLong(2));
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
}
