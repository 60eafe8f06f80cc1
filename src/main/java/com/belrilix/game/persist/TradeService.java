/*
 * Records trades and manages recharge orders. Trade records go through GameDbThread as DatVector
 * inserts, each with an id from the world's unique id generator. Recharge orders are written
 * synchronously on a login-db connection. askForOrder inserts a row with orderStatus 0 and returns
 * its generated key, and updateRechargeOrder later sets goodsCount, orderStatus 3 and the time for
 * that order id.
 */
package com.belrilix.game.persist;

import com.google.common.collect.Maps;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.persist.DatVector;
import com.belrilix.common.persist.DbConnPoolManager;
import com.belrilix.common.persist.DbHelper;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.game.server.World;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class TradeService {
	private static final Logger logger = Logger.getLogger(TradeService.class);

	private static final String INSERT_SQL = "INSERT INTO TradingRecord(id, buyer, seller, itemId, itemCfgNo, volume, amount, tradeTime) VALUES(?,?,?,?,?,?,?,?)";
	
	/**
	 * Buy records put 0 in seller and itemId, while saveSell puts 0 in buyer. One table therefore
	 * holds both sides, told apart by which party column is zero.
	 */
	public static void saveBuy(long buyer, int itemCfgNo, int num, int price) {
		DatVector datVector = new DatVector();
		datVector.setSql(INSERT_SQL);
		datVector.setObjects(new Object[] {
				World.getInst().getUniIdGen().getId(),
				buyer,
				0,
				0,
				itemCfgNo,
				num,
				price,
				new Date()
		});
		GameDbThread.getInst().addObject(datVector);
	}

	public static void saveSell(long seller, long itemId, int itemCfgNo, int num, int price) {
		DatVector datVector = new DatVector();
		datVector.setSql(INSERT_SQL);
		datVector.setObjects(new Object[] { 
				World.getInst().getUniIdGen().getId(),
				0,
				seller,
				itemId,
				itemCfgNo,
				num,
				price,
				new Date()
		});
		GameDbThread.getInst().addObject(datVector);
	}
	
	/**
	 * Returns OK only when exactly one row changed. An unknown order id (0 rows), a missing
	 * connection or any exception yields INTERNAL_ERROR.
	 */
	public static ProtoBasis.eErrorCode updateRechargeOrder(int goodsCount, long orderNo) {
		Connection conn = DbConnPoolManager.getInst().getLoginDbConn();
		if (conn == null) {
			logger.error("cannot get login db conn");
			return ProtoBasis.eErrorCode.INTERNAL_ERROR;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement("UPDATE RechargeTrace SET goodsCount=?, orderStatus=?, rechargeTime=? WHERE orderId=?");
			stmt.setInt(1, goodsCount);
			stmt.setInt(2, 3);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, orderNo);
			int row = stmt.executeUpdate();
			logger.info("order id[" + orderNo + "], effected rows[" + row + "]");
			return (row == 1 ? ProtoBasis.eErrorCode.OK : ProtoBasis.eErrorCode.INTERNAL_ERROR);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return ProtoBasis.eErrorCode.INTERNAL_ERROR;
		} finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}
	}

	/**
	 * Returns (true, generated id) on success. It returns (false, 0) when no connection is
	 * available or anything throws, including a null playerMission or an insert that yields no
	 * generated key, because that RuntimeException is caught below.
	 */
	public static Map.Entry<Boolean, Long> askForOrder(int platformId, int orderMoney, int rechargeScheme,
			int phoneOs, String playerMission, PlayerInfo player, int serverId) {
		Connection conn = DbConnPoolManager.getInst().getLoginDbConn();
		if (conn == null) {
			return Maps.immutableEntry(false, 0L);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn
					.prepareStatement("INSERT INTO RechargeTrace(orderMoney, orderStatus, platformId, "
							+ "rechargeTime, serverId, userId, playerId, playerLevel, "
							+ "playerMission, phoneOs, rechargeScheme) VALUES(?, ?, ?, "
							+ "?, ?, ?, ?, ?, "
							+ "?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(1, orderMoney);
			stmt.setInt(2, 0);
			stmt.setInt(3, platformId);
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			int len = playerMission.length();
			stmt.setInt(5, serverId);
			stmt.setInt(6, player.getUsersId());
			stmt.setLong(7, player.getId());
			stmt.setInt(8, player.getLevel());
			// The mission text is cut to at most 100 characters: a 150-character string keeps its
			// first 100, and a 40-character one is stored whole.
			stmt.setString(9, playerMission.substring(0, Integer.min(len, 100)));
			stmt.setInt(10, phoneOs);
			stmt.setInt(11, rechargeScheme);
			stmt.executeUpdate();
			rs = stmt.getGeneratedKeys();
			long uniqueId = -1L;
			if (rs.next()) {
				uniqueId = rs.getLong(1);
			} else {
				throw new RuntimeException("cannot acquire order number.");
			}
			return Maps.immutableEntry(true, uniqueId);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			DbHelper.close(stmt);
			DbHelper.close(rs);
			DbConnPoolManager.close(conn);
		}
		return Maps.immutableEntry(false, 0L);
	}
}
