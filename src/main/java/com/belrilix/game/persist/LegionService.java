/*
 * Persists legions, their members and their store. Writes build a DatVector holding SQL plus
 * positional parameters and hand it to GameDbThread through addObject. The query methods instead
 * run a SELECT directly on a pooled game-db connection and load the rows into Legion, LegionMember
 * and LegionStore objects held by LegionManager or the given legion. Reads return false after
 * logging an SQLException and true otherwise, even when no rows match, and each closes its
 * statement, result set and connection in finally. Multi-row writes use setSql1 with
 * setListObjects, one parameter array per row; single-row writes use setSql with setObjects.
 */
package com.belrilix.game.persist;

import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.LegionMember;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.trade.LegionStore;
import com.belrilix.common.persist.DatVector;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.common.persist.DbHelper;
import com.belrilix.common.protocol.ProtoLegion;

import gnu.trove.procedure.TIntIntProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LegionService {
	private static final Logger logger = Logger.getLogger(LegionService.class);

	public static void saveLegion(Legion legion) {
		DatVector datVector = new DatVector();

		// The eight values must follow the column order. status is stored as the enum's protocol
		// number, and res1/res2 come from getRes(1) and getRes(2).
		datVector.setSql("INSERT INTO Legion(id, name, poster, level, minCombatPower, status, res1, res2) VALUES(?,?,?,?,?,?,?,?)");
		datVector.setObjects(new Object[] {
				legion.getId(),
				legion.getName(),
				legion.getPoster(),
				legion.getLevel(),
				legion.getRequiredMinCombatPower(),
				legion.getStatus().getNumber() ,
				legion.getRes(1),
				legion.getRes(2)
		});
		
		GameDbThread.getInst().addObject(datVector);
	}
	
	public static void updateLegion(Legion legion) {
		DatVector datVector = new DatVector();
		datVector.setSql("UPDATE Legion SET name=?, poster=?, level=?, minCombatPower=?, status=?, res1=?, res2=? WHERE id = ?");
		// id sits last because it fills the WHERE placeholder; the other seven values follow the
		// SET order.
		datVector.setObjects(new Object[] {
				legion.getName(),
				legion.getPoster(),
				legion.getLevel(),
				legion.getRequiredMinCombatPower(),
				legion.getStatus().getNumber(),
				legion.getRes(1),
				legion.getRes(2),
				legion.getId()
		});
		GameDbThread.getInst().addObject(datVector);
	}
	
	/**
	 * Loads every legion with status 1 into LegionManager and records name to id in the caller's
	 * map. If two rows share a name, the later row's id replaces the earlier one in the map.
	 */
	public static boolean queryLegions(Map<String,Long> names) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			pstmt = conn.prepareStatement("SELECT * FROM Legion WHERE status = 1", 
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				long legionId = rs.getLong("id");
				Legion legion = new Legion(legionId);
				
				legion.setLevel(rs.getInt("level"));
				String legionName = rs.getString("name");
				legion.setName(legionName);
				names.put(legionName, legionId);
				
				legion.setPoster(rs.getString("poster"));
				legion.setRequiredMinCombatPower(rs.getInt("minCombatPower"));
				legion.setRes(1, rs.getInt("res1"));
				legion.setRes(2, rs.getInt("res2"));
				
				LegionManager.getInst().addLegion(legion);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			DbHelper.close(pstmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}
		
		return true;
	}
	
	public static void saveLegionMember(Legion legion, LegionMember member) {
		DatVector datVector = new DatVector();
		// This is an upsert. A new member row is inserted; for an existing row only pos, relation
		// and both contributions are replaced, so legionId and playerId are never rewritten here.
		datVector.setSql("INSERT INTO LegionMember(legionId, playerId, pos, relation, accContrib, curContrib) VALUES(?,?,?,?,?,?) ON DUPLICATE KEY UPDATE pos=VALUES(pos), relation=VALUES(relation), accContrib=VALUES(accContrib), curContrib=VALUES(curContrib)");
		datVector.setObjects(new Object[] {
				legion.getId(),
				member.getPlayer().getId(),
				member.getPos().getNumber(),
				member.getRelation().getNumber(),
				member.getAccContrib(),
				member.getCurContrib()
		});
		GameDbThread.getInst().addObject(datVector);
	}
	
	public static void updateMembers(Legion legion, List<LegionMember> members) {
		// Queues one parameter array per member for the same UPDATE, and an empty list yields a
		// DatVector with no rows. Because this is a plain UPDATE, members without an existing row
		// are not inserted.
		DatVector datVector = new DatVector();
		datVector.setSql1("UPDATE LegionMember SET pos=?, relation=?, accContrib=?, curContrib=? WHERE legionId=? AND playerId=?");
		
		List<Object[]> list = new ArrayList<Object[]>();
		for (LegionMember member : members) {
			list.add(new Object[]{member.getPos().getNumber(), member.getRelation().getNumber(), member.getAccContrib(), member.getCurContrib(), legion.getId(), member.getPlayer().getId()});
		}
		
		datVector.setListObjects(list);
		
		GameDbThread.getInst().addObject(datVector);
	}
	
	/**
	 * Rebuilds the legion's roster from rows with relation 1 or 3, splitting them into members and
	 * applicants.
	 */
	public static boolean queryMembers(Legion legion) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			pstmt = conn.prepareStatement("SELECT * FROM LegionMember WHERE legionId = ? AND (relation = 1 OR relation = 3)", 
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			pstmt.setLong(1, legion.getId());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				LegionMember member = new LegionMember();
				long playerId = rs.getLong("playerId");
				member.setPlayerId(playerId);
				member.setAccContrib(rs.getInt("accContrib"));
				member.setCurContrib(rs.getInt("curContrib"));
				// pos and relation are turned back into protocol enums by calling valueOf on their
				// stored numbers, the reverse of the getNumber calls used when saving.
				member.setPos(ProtoLegion.eLegionPosition.valueOf(rs.getInt("pos")));
				int relation = rs.getInt("relation");
				member.setRelation(ProtoLegion.eLegionRelation.valueOf(relation));

				// relation 1 is a joined member, anything else selected here is an applicant
				if (relation == ProtoLegion.eLegionRelation.LR_AGREE_VALUE) {
					legion.addMemberDirectly(member, playerId);
				} else {
					legion.addApplicant(playerId);
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			DbHelper.close(pstmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}
		
		return true;
	}
	
	/**
	 * Writes the remaining count of one item config, read from the store at call time, either
	 * inserting the row or replacing its remainNum.
	 */
	public static void saveLegionStore(Legion legion, LegionStore store, int itemCfgNo) {
		DatVector datVector = new DatVector();
		datVector.setSql("INSERT INTO LegionStore(legionId, itemCfgNo, remainNum) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE remainNum = VALUES(remainNum)");
		datVector.setObjects(new Object[] { 
				legion.getId(), 
				itemCfgNo, 
				store.getRemainNum(itemCfgNo)
		});
		GameDbThread.getInst().addObject(datVector);
	}
	
	public static void saveLegionStore(Legion legion, LegionStore store) {
		DatVector datVector = new DatVector();
		datVector.setSql1("INSERT INTO LegionStore(legionId, itemCfgNo, remainNum) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE remainNum = VALUES(remainNum)");
		final List<Object[]> list = new ArrayList<Object[]>();
		// Each (itemCfgNo, remainNum) entry of the store becomes one parameter row, and returning
		// true keeps the iteration going over every entry.
		store.foreachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int itemCfgNo, int remainNum) {
				list.add(new Object[]{legion.getId(), itemCfgNo, remainNum});
				return true;
			}
		});
		datVector.setListObjects(list);
		GameDbThread.getInst().addObject(datVector);
	}
	
	public static boolean queryStore(Legion legion) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			pstmt = conn.prepareStatement("SELECT itemCfgNo, remainNum FROM LegionStore WHERE legionId = ?", 
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			pstmt.setLong(1, legion.getId());
			rs = pstmt.executeQuery();
			// setStore is called inside the loop, so a legion with no LegionStore rows never
			// reaches setStore here. With rows, the same store object is passed on each pass and
			// ends up holding all of them.
			LegionStore store = new LegionStore();
			while (rs.next()) {
				store.add(rs.getInt(1), rs.getInt(2));
				LegionManager.getInst().setStore(legion, store);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			DbHelper.close(pstmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}
		
		return true;
	}
	
	/**
	 * The self-join pairs the two rows of the same legion and sets each pos from the other row. If
	 * either player has no row in that legion, the inner join matches nothing and no row changes.
	 */
	public static void swapPosition(Legion legion, LegionMember member, LegionMember other) {
		DatVector datVector = new DatVector();

		datVector.setSql("UPDATE LegionMember a JOIN LegionMember b ON (a.legionId=? AND a.playerId=? AND b.legionId=a.legionId AND b.playerId=?) SET a.pos=b.pos, b.pos=a.pos");
		datVector.setObjects(new Object[]{ legion.getId(), member.getPlayerId(), other.getPlayerId() });
		
		GameDbThread.getInst().addObject(datVector);
	}
}
