/*
 * Loads and saves pets together with their attributes and skills. Queries run directly on a pooled
 * game-db connection, fill the given PlayerInfo or Pet, and return false only after logging an
 * SQLException; an empty result still returns true and leaves the object unchanged. Saves build a
 * DatVector of SQL and positional parameters and pass it to GameDbThread via addObject, and the
 * bulk skill write uses setSql1 with one parameter array per skill. queryPets creates the Pet
 * objects, while the attribute and skill queries fill in a Pet that already carries its id.
 */
package com.belrilix.game.persist;

import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.persist.DatVector;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.common.persist.DbHelper;

import gnu.trove.procedure.TIntIntProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PetService {
	private static final Logger logger = Logger.getLogger(PetService.class);

	/**
	 * Only rows flagged isValid are loaded. Each pet gets its owner set before it is added, so the
	 * back-reference and the player's collection agree.
	 */
	public static boolean queryPets(PlayerInfo player) {
		assert player != null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			pstmt = conn
					.prepareStatement(
							"SELECT * FROM Pet WHERE ownerId = ? AND isValid = TRUE",
							ResultSet.TYPE_SCROLL_SENSITIVE,
							ResultSet.CONCUR_READ_ONLY);
			pstmt.setLong(1, player.getId());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Pet pet = new Pet(rs.getLong("id"));

				pet.setCfgNo(rs.getInt("cfgNo"));
				pet.setLevel(rs.getInt("level"));
				pet.setXp(rs.getInt("xp"));
				pet.setGrowth(rs.getInt("growth"));

				pet.setOwner(player);
				player.addPet(pet);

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

	public static void savePet(Pet pet) {
		DatVector datVector = new DatVector();

		// isValid is always written TRUE on insert and is absent from the update list, as are
		// cfgNo and ownerId, so an existing row keeps those three columns.
		datVector
				.setSql("INSERT INTO Pet(id, cfgNo, ownerId, level, xp, growth, isChief, isValid, isInStartLineup) VALUES(?,?,?,?,?,?,?,TRUE,?) ON DUPLICATE KEY UPDATE level=VALUES(level), xp=VALUES(xp), growth=VALUES(growth), isChief=VALUES(isChief), isInStartLineup=VALUES(isInStartLineup)");
		// A pet without an owner is stored with ownerId 0 and with isChief and isInStartLineup
		// false. The && checks also stop the later getOwner() calls from running when the owner is
		// null.
		datVector.setObjects(new Object[] { pet.getId(), pet.getCfgNo(),
				pet.getOwner() == null ? 0L : pet.getOwner().getId(),
				pet.getLevel(), pet.getXp(), pet.getGrowth(), pet.getOwner() != null && pet.isChief(),
				pet.getOwner() != null && pet.getOwner().isStartingPet(pet.getId()) });

		GameDbThread.getInst().addObject(datVector);
	}

	public static boolean queryPetAttr(Pet pet) {
		assert pet != null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			pstmt = conn.prepareStatement("SELECT * FROM PetAttr WHERE petId=?",
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			pstmt.setLong(1, pet.getId());
			rs = pstmt.executeQuery();

			// Columns map to attribute slots 0 to 6 and 8 to 14, and slot 7 is not touched here.
			// If several rows match, the last one read wins.
			while (rs.next()) {
				pet.setAttr(0, rs.getFloat("consti"));
				pet.setAttr(1, rs.getFloat("intell"));
				pet.setAttr(2, rs.getFloat("streng"));
				pet.setAttr(3, rs.getFloat("endura"));
				pet.setAttr(4, rs.getFloat("crit"));
				pet.setAttr(5, rs.getFloat("precis"));
				pet.setAttr(6, rs.getFloat("dodge"));

				pet.setAttr(8, rs.getFloat("hp"));
				pet.setAttr(9, rs.getFloat("matk"));
				pet.setAttr(10, rs.getFloat("patk"));
				pet.setAttr(11, rs.getFloat("defense"));
				pet.setAttr(12, rs.getFloat("critRate"));
				pet.setAttr(13, rs.getFloat("precisRate"));
				pet.setAttr(14, rs.getFloat("dodgeRate"));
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
	 * Stores the pet's current level for a single skill, inserting the row or replacing its level.
	 */
	public static void savePetSkill(Pet pet, int skill) {
		DatVector datVector = new DatVector();

		datVector.setSql("INSERT INTO PetSkill(petId, skill, level) VALUES(?,?,?) ON DUPLICATE KEY UPDATE level=VALUES(level)");
		datVector.setObjects(new Object[]{pet.getId(), skill, pet.getSkillLevel(skill)});
		GameDbThread.getInst().addObject(datVector);
	}
	
	public static void savePetSkills(Pet pet) {
		DatVector datVector = new DatVector();

		datVector.setSql1("INSERT INTO PetSkill(petId, skill, level) VALUES(?,?,?) ON DUPLICATE KEY UPDATE level=VALUES(level)");
		final List<Object[]> list = new ArrayList<Object[]>();
		
		// Every (skill, level) pair becomes one parameter row for the shared upsert, and returning
		// true visits them all.
		pet.foreachSkill(new TIntIntProcedure() {
			@Override
			public boolean execute(int skill, int level) {
				list.add(new Object[]{pet.getId(), skill, level});
				return true;
			}
		});
		
		datVector.setListObjects(list);
		
		GameDbThread.getInst().addObject(datVector);
	}
	
	public static boolean queryPetSkill(Pet pet) {
		assert pet != null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			conn = DbConnPoolManager.getInst().getGameDbConn();
			pstmt = conn.prepareStatement("SELECT skill, level FROM PetSkill WHERE petId=?",
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			pstmt.setLong(1, pet.getId());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				int skill = rs.getInt("skill");
				int level = rs.getInt("level");
				// Each row overwrites that skill's level, so a duplicated skill keeps the last
				// value read.
				pet.setSkillLevel(skill, level);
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
}
