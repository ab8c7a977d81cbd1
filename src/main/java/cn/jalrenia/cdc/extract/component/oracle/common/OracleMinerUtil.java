/*
 * Wraps the JDBC calls that drive an Oracle LogMiner session: scalar SCN lookups, listing the
 * online and archived redo logs to mine, registering those logs and starting and ending the miner
 * over an SCN range. Every method works on the caller's Connection and closes only the statements
 * and result sets it opens, so the connection stays open between calls. Callers register files
 * through addLogFiles before startLogMiner, and endLogMiner closes the session on that same
 * connection. The three SCN lookups share queryLong, which turns a missing row or a SQL NULL into
 * 0.
 */
package cn.jalrenia.cdc.extract.component.oracle.common;

import cn.jalrenia.cdc.extract.component.oracle.OracleMinerConstant;
import cn.jalrenia.cdc.extract.component.oracle.bean.LogFileInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * LogMiner相关操作：SCN查询、日志文件查询与添加、启动与结束LogMiner
 */
public class OracleMinerUtil {
	// 获取当前SCN
	private final static String SQL_getCurrentSCN = "select current_scn from v$database";
	// 根据时间获取SCN
	private final static String SQL_getSCNByTimestamp = "select timestamp_to_scn(?) from dual";
	// 获取可分析日志中最早的SCN
	private final static String SQL_getEarliestSCN = "select min(first_change#) from (select first_change# from v$log where status <> 'UNUSED' union all select first_change# from v$archived_log where status = 'A')";
	// 获取在线日志(每组取一个成员)
	private final static String SQL_getCurrentOnlineLog = "select l.sequence#, l.first_change#, min(f.member) from v$log l, v$logfile f where l.group# = f.group# and l.status <> 'UNUSED' group by l.sequence#, l.first_change# order by l.sequence#";
	// 获取包含起始SCN及其后的归档日志
	private final static String SQL_getArchivedLogsBySCN = "select sequence#, first_change#, next_change#, name from v$archived_log where next_change# > ? and status = 'A' order by sequence#";
	/**
	 * Bound per file in addLogFiles: the file name first, then the add option taken from
	 * OracleMinerConstant.
	 */
	private final static String SQL_addLogFile = "{call DBMS_LOGMNR.ADD_LOGFILE(?, ?)}";
	// 参数依次为 startScn, endScn, startTime, endTime, DictFileName, Options
	private final static String SQL_startLogMiner = "{call DBMS_LOGMNR.START_LOGMNR(?, ?, ?, ?, ?, ?)}";
	private final static String SQL_endLogMiner = "{call DBMS_LOGMNR.END_LOGMNR()}";

	public static long getCurrentSCN(Connection conn) throws SQLException {
		// Reads the database's current SCN through queryLong, with no parameters.
		return queryLong(conn, SQL_getCurrentSCN);
	}

	public static long getSCNByTimestamp(Timestamp timestamp, Connection conn) throws SQLException {
		// The Timestamp is bound through setObject in queryLong and converted by the database's
		// timestamp_to_scn.
		return queryLong(conn, SQL_getSCNByTimestamp, timestamp);
	}

	public static long getEarliestSCN(Connection conn) throws SQLException {
		// The query takes the smallest first SCN over non-unused online logs and available
		// archives; with no such log min() is NULL, and this returns 0.
		return queryLong(conn, SQL_getEarliestSCN);
	}

	/**
	 * 在线日志，结束SCN由调用方设定
	 */
	public static List<LogFileInfo> getCurrentOnlineLog(Connection conn) throws SQLException {
		List<LogFileInfo> logs = new ArrayList<LogFileInfo>();
		try (PreparedStatement pstmt = conn.prepareStatement(SQL_getCurrentOnlineLog); ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
				// The query orders columns as sequence#, first_change#, member, so the constructor
				// receives first SCN, an end SCN of 0, the file name and the sequence; min(member)
				// picks one member per group.
				logs.add(new LogFileInfo(rs.getLong(2), 0, rs.getString(3), rs.getInt(1)));
			}
		}
		return logs;
	}

	/**
	 * 按序号排列的归档日志，同一序号(多个归档目的地)只取一个
	 */
	public static Map<Integer, LogFileInfo> getArchivedLogsBySCN(Connection conn, long startSCN) throws SQLException {
		Map<Integer, LogFileInfo> logs = new LinkedHashMap<Integer, LogFileInfo>();
		try (PreparedStatement pstmt = conn.prepareStatement(SQL_getArchivedLogsBySCN)) {
			pstmt.setLong(1, startSCN);
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					// putIfAbsent keeps the first row of each sequence, and LinkedHashMap keeps
					// query order, so iteration runs by ascending sequence. The next_change# >
					// startSCN condition includes the archive that contains startSCN: a log
					// covering 100 to 200 is returned for startSCN 150 because 200 > 150.
					logs.putIfAbsent(rs.getInt(1), new LogFileInfo(rs.getLong(2), rs.getLong(3), rs.getString(4), rs.getInt(1)));
				}
			}
		}
		return logs;
	}

	/**
	 * 第一个文件以NEW方式添加，其余以ADDFILE方式添加
	 */
	public static void addLogFiles(Connection conn, List<LogFileInfo> logFiles) throws SQLException {
		try (CallableStatement cstmt = conn.prepareCall(SQL_addLogFile)) {
			for (int i = 0; i < logFiles.size(); i++) {
				cstmt.setString(1, logFiles.get(i).getFileName());
				// Index 0 takes the NEW constant and every later index the ADDFILE one; the same
				// statement is reused with rebound parameters, and an empty list executes nothing.
				cstmt.setInt(2, i == 0 ? OracleMinerConstant.ADD_ARCHIVELOG$NEW : OracleMinerConstant.ADD_ARCHIVELOG$ADDFILE);
				cstmt.execute();
			}
		}
	}

	/**
	 * 按SCN范围启动LogMiner，时间范围及字典文件为空
	 */
	public static void startLogMiner(Connection conn, long startSCN, long endSCN, int options) throws SQLException {
		try (CallableStatement cstmt = conn.prepareCall(SQL_startLogMiner)) {
			cstmt.setLong(1, startSCN);
			cstmt.setLong(2, endSCN);
			// Time bounds and the dictionary file are bound as typed nulls so only the SCN pair
			// limits the session; options is passed through unchanged.
			cstmt.setNull(3, Types.DATE);
			cstmt.setNull(4, Types.DATE);
			cstmt.setNull(5, Types.VARCHAR);
			cstmt.setInt(6, options);
			cstmt.execute();
		}
	}

	public static void endLogMiner(Connection conn) throws SQLException {
		try (CallableStatement cstmt = conn.prepareCall(SQL_endLogMiner)) {
			cstmt.execute();
		}
	}

	/**
	 * 去除重做SQL首尾空白
	 */
	public static String formatRedoSQL(String sql) {
		// A null sql throws NullPointerException.
		return sql.trim();
	}

	private static long queryLong(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// Parameters bind positionally from index 1, in the order given.
				pstmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = pstmt.executeQuery()) {
				// getLong reads SQL NULL as 0, so an empty result and a NULL value both come back
				// as 0.
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}
}
