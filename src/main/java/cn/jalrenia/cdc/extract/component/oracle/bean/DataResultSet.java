/*
 * Wraps a prepared statement and its result set from a LogMiner query so that both are released
 * together; every read delegates to the result set by column label.
 */
package cn.jalrenia.cdc.extract.component.oracle.bean;

import cn.jalrenia.cdc.extract.component.oracle.common.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * LogMiner查询结果：持有查询语句及其结果集，关闭时一并关闭
 */
public class DataResultSet {
	private final PreparedStatement pstmt;
	private final ResultSet rs;

	public DataResultSet(PreparedStatement pstmt, ResultSet rs) {
		this.pstmt = pstmt;
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public long getLong(String column) throws SQLException {
		return rs.getLong(column);
	}

	public int getInt(String column) throws SQLException {
		return rs.getInt(column);
	}

	public String getString(String column) throws SQLException {
		return rs.getString(column);
	}

	public Timestamp getTimestamp(String column) throws SQLException {
		return rs.getTimestamp(column);
	}

	/**
	 * 关闭结果集及语句，异常只记录日志
	 */
	public void close() {
		// The result set is closed before the statement that produced it.
		DatabaseManager.close(rs);
		DatabaseManager.close(pstmt);
	}
}
