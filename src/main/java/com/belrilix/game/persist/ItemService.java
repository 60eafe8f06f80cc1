/*
 * Stores and loads items and embedded amulets in the game database. Writes are built as DatVector
 * statements with bound parameters and handed to GameDbThread rather than run here. Reads use a
 * pooled connection directly, fill the given player or pet, and return false after logging on any
 * SQLException.
 */
package com.belrilix.game.persist;

import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.persist.DatVector;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.common.persist.DbHelper;
import com.belrilix.game.designer.ItemAttrCfg;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.TIntIntMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ItemService {
	private static final Logger logger = Logger.getLogger(ItemService.class);
	
	public static void saveItem(ItemInfo item, long ownerId) {
		DatVector vector = new DatVector();
		// On an existing id, only owner, stack count, level and validity change; stored attribute
		// columns are kept, and updateItemAttrs is the path that rewrites them.
		vector.setSql("INSERT INTO Item(id, cfgNo, ownerId, stackNum, level, isValid, "
				+ "consti, intell, streng, endura, crit, precis, dodge, "
				+ "hp, matk, patk, defense, critRate, precisRate, dodgeRate"
				+ ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE "
				+ "ownerId = VALUES(ownerId), stackNum = VALUES(stackNum), level=VALUES(level), "
				+ "isValid = VALUES(isValid)");
		// The order must match the 20 columns: six basic fields, then attrs 0 to 6 and 8 to 14.
		// Attr index 7 has no column.
		vector.setObjects(new Object[] {
				item.getId(), item.getCfgNo(), ownerId, item.getStackNum(), item.getRequiredLevel(), item.isValid(),
				item.getAttr(0), item.getAttr(1), item.getAttr(2), item.getAttr(3), 
				item.getAttr(4), item.getAttr(5), item.getAttr(6),
				item.getAttr(8), item.getAttr(9), item.getAttr(10), item.getAttr(11), 
				item.getAttr(12), item.getAttr(13), item.getAttr(14)
		});
		
		GameDbThread.getInst().addObject(vector);
	}
	
	public static void updateItemAttrs(ItemInfo item) {
		DatVector vector = new DatVector();
		vector.setSql("UPDATE Item SET "
				+ "consti=?, intell=?, streng=?, endura=?, crit=?, precis=?, dodge=?, "
				+ "hp=?, matk=?, patk=?, defense=?, critRate=?, precisRate=?, dodgeRate=? WHERE id = ?");
		// The id comes last, to match the WHERE placeholder.
		vector.setObjects(new Object[] {
				item.getAttr(0), item.getAttr(1), item.getAttr(2), item.getAttr(3), 
				item.getAttr(4), item.getAttr(5), item.getAttr(6),
				item.getAttr(8), item.getAttr(9), item.getAttr(10), item.getAttr(11), 
				item.getAttr(12), item.getAttr(13), item.getAttr(14), item.getId()
		});
		GameDbThread.getInst().addObject(vector);
	}
	
	public static boolean queryKnapsack(PlayerInfo ret) {
		assert ret != null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			// Only items flagged valid are loaded.
			stmt = conn.prepareStatement("SELECT * FROM Item WHERE ownerId = ? AND isValid = TRUE", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setLong(1, ret.getId());
			rs = stmt.executeQuery();
			while (rs.next()) {
				ItemInfo item = new ItemInfo();
				item.setId(rs.getLong("id"));
				item.setCfgNo(rs.getInt("cfgNo"));
				item.setStackNum(rs.getInt("stackNum"));
				
				item.setAttr(0, rs.getFloat("consti"));
				item.setAttr(1, rs.getFloat("intell"));
				item.setAttr(2, rs.getFloat("streng"));
				item.setAttr(3, rs.getFloat("endura"));
				item.setAttr(4, rs.getFloat("crit"));
				item.setAttr(5, rs.getFloat("precis"));
				item.setAttr(6, rs.getFloat("dodge"));
				item.setAttr(8, rs.getFloat("hp"));
				item.setAttr(9, rs.getFloat("matk"));
				item.setAttr(10, rs.getFloat("patk"));
				item.setAttr(11, rs.getFloat("defense"));
				item.setAttr(12, rs.getFloat("critRate"));
				item.setAttr(13, rs.getFloat("precisRate"));
				item.setAttr(14, rs.getFloat("dodgeRate"));
				// Items collected before a failure stay on the player even when false is returned.
				ret.collectItem(item);
			}
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			// Closed in finally so the connection goes back to the pool on success and on error.
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	public static void deleteItem(long itemId) {
		DatVector vector = new DatVector();
		vector.setSql("DELETE FROM Item WHERE id = ?");
		vector.setObjects(new Object[]{itemId});
		
		GameDbThread.getInst().addObject(vector);
	}
	
	public static void saveAmulets(Pet pet) {
		DatVector vector = new DatVector();
		// One parameter set per amulet slot is queued as a batch; a pet with no amulets queues an
		// empty list.
		vector.setSql1("INSERT INTO EmbeddedAmulets(petId, slot, cfgNo) VALUES(?,?,?) ON DUPLICATE KEY UPDATE cfgNo = VALUES(cfgNo)");
		
		List<Object> datas = new ArrayList<Object>();
		for(TIntIntIterator iter = pet.getAmulets().iterator(); iter.hasNext(); ) {
			iter.advance();
			datas.add(new Object[] {pet.getId(), iter.key(), iter.value()});
		}
		vector.setListObjects(datas);
		GameDbThread.getInst().addObject(vector);
	}
	
	public static void updateAmuletState(long petId, int stage, int cfgNo) {
		DatVector vector = new DatVector();
		// Same upsert for a single slot; stage is written as the slot.
		vector.setSql("INSERT INTO EmbeddedAmulets(petId, slot, cfgNo) VALUES(?,?,?) ON DUPLICATE KEY UPDATE cfgNo = VALUES(cfgNo)");
		vector.setObjects(new Object[]{petId, stage, cfgNo});
		GameDbThread.getInst().addObject(vector);
	}
	
	public static boolean queryAmulets(Pet pet) {
		assert pet != null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			stmt = conn.prepareStatement("SELECT * FROM EmbeddedAmulets WHERE petId = ?",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setLong(1, pet.getId());
			rs = stmt.executeQuery();

			TIntIntMap amulets = pet.getAmulets();
			while (rs.next()) {
				// Stored slots are written over any entries already in the pet's map with the same
				// slot.
				amulets.put(rs.getInt("slot"), rs.getInt("cfgNo"));
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
	public static boolean queryEquips(Pet petInfo) {
		assert petInfo != null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			// Same query as queryKnapsack, but keyed by the pet id.
			stmt = conn.prepareStatement("SELECT * FROM Item WHERE ownerId = ? AND isValid = TRUE", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setLong(1, petInfo.getId());
			rs = stmt.executeQuery();
			ItemAttrCfg itemCfg = ItemAttrCfg.getInst();
			while (rs.next()) {
				int cfgNo = rs.getInt("cfgNo");
				ItemAttrCfg.Row row = itemCfg.getAttr(cfgNo);
				// Rows with a cfgNo that ItemAttrCfg does not know are logged and skipped, not
				// treated as errors.
				if(row == null) {
					logger.error("unknowned item[" + cfgNo + "]");
					continue;
				}
				
				ItemInfo item = new ItemInfo();
				item.setId(rs.getLong("id"));
				item.setCfgNo(cfgNo);
				item.setStackNum(rs.getInt("stackNum"));
				item.setAttr(0, rs.getFloat("consti"));
				item.setAttr(1, rs.getFloat("intell"));
				item.setAttr(2, rs.getFloat("streng"));
				item.setAttr(3, rs.getFloat("endura"));
				item.setAttr(4, rs.getFloat("crit"));
				item.setAttr(5, rs.getFloat("precis"));
				item.setAttr(6, rs.getFloat("dodge"));
				item.setAttr(8, rs.getFloat("hp"));
				item.setAttr(9, rs.getFloat("matk"));
				item.setAttr(10, rs.getFloat("patk"));
				item.setAttr(11, rs.getFloat("defense"));
				item.setAttr(12, rs.getFloat("critRate"));
				item.setAttr(13, rs.getFloat("precisRate"));
				item.setAttr(14, rs.getFloat("dodgeRate"));
				
				// The configured item type decides which equipment slot the item fills.
				petInfo.putOnItem(row.type, item);
			}
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}

		return true;
	}
	
}
