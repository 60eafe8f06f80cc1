/*
 * Static JDBC helpers for closing statements and result sets, running plain-SQL queries and
 * updates, and executing parameterized and batched writes. exeQuery and exeUpdate take over the
 * connection and hand it to DbConnPoolManager.close when done, while saveOrUpdate leaves the
 * connection open for the caller. Errors are logged rather than thrown, so callers learn of
 * failure only from a null result, a -1 count, or nothing at all.
 */
package com.belrilix.common.persist;

import com.belrilix.common.util.Utils;
import com.google.common.primitives.Bytes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

public class DbHelper {
	/** 日志对象 */
	private static final Logger logger = Logger.getLogger(DbHelper.class);

	/**
	 * 关闭PreparedStatement
	 * 
	 * @param preparedStatement
	 */
	public static void close(PreparedStatement preparedStatement) {
		// Null-safe; a failing close is logged, not rethrown.
		try {
			if (null != preparedStatement) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException e) {
			preparedStatement = null;
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 关闭ResultSet
	 * 
	 * @param resultSet
	 */
	public static void close(ResultSet resultSet) {
		try {
			if (null != resultSet) {
				resultSet.close();
				resultSet = null;
			}
		} catch (SQLException e) {
			resultSet = null;
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 执行查询
	 * 
	 * @param sqlSelect
	 *            查询sql
	 * @param conn
	 *            数据库连接对象
	 * @return 查询结果集，出错时为null
	 */
	public static ResultSet exeQuery(String sqlSelect, Connection conn) {
		ResultSet rs = null;
		try {
			Statement stm = null;
			if (null != conn) {
				stm = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = stm.executeQuery(sqlSelect);
				// The rows are copied out, since the connection goes back to the pool below.
				CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
				crs.populate(rs);
				// Callers get the detached CachedRowSet, which stays readable after the pooled
				// connection is closed; on any error the method returns null.
				rs = crs;
				stm = null;
			}
		} catch (SQLException ee) {
			logger.error(ee.getMessage(), ee);
		} catch (Exception eee) {
			logger.error(eee.getMessage(), eee);
		} finally {
			// Runs on success and failure alike, so the caller must not use conn after this call.
			DbConnPoolManager.close(conn);
			conn = null;
		}
		return rs;
	}

	/**
	 * 执行更新操作
	 * 
	 * @param sqlUpd
	 *            执行sql
	 * @param conn
	 *            数据库连接对象
	 * @return 受影响的行数
	 */
	public static int exeUpdate(String sqlUpd, Connection conn) {
		// Stays -1 when the statement does not run, for example if an exception occurs before
		// executeUpdate.
		int row = -1;
		Statement stm = null;
		try {
			// Auto-commit is turned off so the update is applied only by the explicit commit below
			// and can be rolled back on error.
			conn.setAutoCommit(false);
			if (null != conn) {
				stm = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				row = stm.executeUpdate(sqlUpd);
				stm = null;
			}
			conn.commit();
		} catch (SQLException ee) {
			logger.error(ee.getMessage(), ee);
			try {
				conn.rollback();
			} catch (SQLException eee) {
				logger.error(eee.getMessage(), eee);
			}
		} catch (Exception eee) {
			logger.error(eee.getMessage(), eee);
			try {
				conn.rollback();
			} catch (SQLException ee) {
				logger.error(ee.getMessage(), ee);
			}
		} finally {
			DbConnPoolManager.close(conn);
			conn = null;
		}
		return row;
	}

	public static void saveOrUpdate(String sqlNor, Object[] paraNor, String sqlBat, List<Object[]> paraBats,
			Connection conn) {

		PreparedStatement psNor = null;
		PreparedStatement psBat = null;
		try {
			// A null or blank SQL string skips that part; for example, sqlNor null with sqlBat set
			// runs only the batch.
			if (sqlNor != null && !sqlNor.trim().isEmpty()) {
				psNor = conn.prepareStatement(sqlNor);
				psNor = preparedStatement(paraNor, psNor);
				psNor.executeUpdate();
			}
			if (sqlBat != null && !sqlBat.trim().isEmpty()) {
				psBat = conn.prepareStatement(sqlBat);
				// Each array in paraBats binds one row of the batch. psBat is reused, and
				// preparedStatement overwrites the parameters before every addBatch.
				for (Object[] paraBat : paraBats) {
					psBat = preparedStatement(paraBat, psBat);
					psBat.addBatch();
				}
				psBat.executeBatch();
				// This is the only commit, after the batch, so the single statement is committed
				// together with it. When the batch SQL is blank, nothing in this method commits.
				conn.commit();
			}
		} catch (SQLException ee) {
			logger.error(sqlNor);
			logger.error(sqlBat);
			logger.error(ee.getMessage(), ee);
			try {
				conn.rollback();
			} catch (SQLException eee) {
				logger.error(eee.getMessage(), eee);
			}
		} catch (Exception eee) {
			logger.error(sqlNor);
			logger.error(sqlBat);
			logger.error(eee.getMessage(), eee);
			try {
				conn.rollback();
			} catch (SQLException ee) {
				logger.error(ee.getMessage(), ee);
			}
		} finally {
			// The statements are closed but the connection is not; ownership of the connection
			// stays with the caller.
			close(psNor);
			close(psBat);
		}
	}

	public static PreparedStatement preparedStatement(Object[] paras, PreparedStatement ps) throws SQLException {
		// JDBC parameter indexes start at 1, so paras[0] binds to index 1. Types are matched by
		// exact class, so a subclass of a listed type falls through to setObject.
		for (int i = 0; i < paras.length; i++) {
			if (paras[i] == null) {
				ps.setNull(i + 1, java.sql.Types.NULL);
			} else if (paras[i].getClass() == int.class) {
				ps.setInt(i + 1, (int) paras[i]);
			} else if (paras[i].getClass() == Integer.class) {
				ps.setInt(i + 1, (Integer) paras[i]);
			} else if (paras[i].getClass() == float.class) {
				ps.setFloat(i + 1, (float) paras[i]);
			} else if (paras[i].getClass() == Float.class) {
				ps.setFloat(i + 1, (Float) paras[i]);
			} else if (paras[i].getClass() == Long.class) {
				ps.setLong(i + 1, (Long) paras[i]);
			} else if (paras[i].getClass() == long.class) {
				ps.setLong(i + 1, (long) paras[i]);
			} else if (paras[i].getClass() == double.class) {
				ps.setDouble(i + 1, (double) paras[i]);
			} else if (paras[i].getClass() == Double.class) {
				ps.setDouble(i + 1, (Double) paras[i]);
			} else if (paras[i].getClass() == byte.class) {
				ps.setByte(i + 1, (byte) paras[i]);
			} else if (paras[i].getClass() == byte[].class) {
				ps.setBytes(i + 1, (byte[]) paras[i]);
			} else if (paras[i].getClass() == Byte.class) {
				ps.setByte(i + 1, (Byte) paras[i]);
			} else if (paras[i].getClass() == Byte[].class) {
				// Guava's Bytes.toArray unboxes the Byte[] into a byte[] and throws
				// NullPointerException on a null element.
				ps.setBytes(i + 1, Bytes.toArray(Arrays.asList((Byte[]) paras[i])));
			} else if (paras[i].getClass() == String.class) {
				ps.setString(i + 1, (String) paras[i]);
			} else if (paras[i].getClass() == Date.class || paras[i].getClass() == java.sql.Date.class || paras[i].getClass() == Timestamp.class) {
				ps.setTimestamp(i + 1, Utils.dateToSql((Date) paras[i]));
			} else if (paras[i].getClass() == boolean.class) {
				ps.setBoolean(i + 1, (boolean) paras[i]);
			} else if (paras[i].getClass() == Boolean.class) {
				ps.setBoolean(i + 1, (Boolean) paras[i]);
			} else {
				ps.setObject(i + 1, paras[i]);
			}
		}
		return ps;
	}

}
