/*
 * Opens JDBC connections and reads Oracle metadata through them: column descriptions and primary
 * keys of a table, the database release number, and session NLS formats. Every query method takes
 * a Connection owned by the caller and closes only the statements and result sets it creates. It
 * closes them through close, which dispatches on the JDBC type. getOracleVersion chains three
 * lookups in a fixed order and stops at the first one that yields a value. The NLS setters all
 * funnel into setNLSFormat, which issues one ALTER SESSION per call, so each affects only the
 * connection passed in.
 */
package cn.jalrenia.cdc.extract.component.oracle.common;

import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.common.bean.ColumnInfo;
import cn.jalrenia.cdc.common.bean.TableInfo;
import cn.jalrenia.cdc.common.utils.ExtractUtils;
import cn.jalrenia.cdc.extract.component.oracle.OracleMinerConstant;
import cn.jalrenia.cdc.extract.component.oracle.exception.DataTypeUndefinedException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager {
	public static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);
	// 获取表的主键
	private final static String SQL_getTablePrimaryKey = "select col.column_name AS COLUMN_NAME from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type = 'P' and col.owner = ? and col.table_name = ?";
	// 获取Oracle版本
	private final static String SQL_getOracleVersion_1 = "select product, version from product_component_version";
	private final static String SQL_getOracleVersion_2 = "select banner from v$version";
	
	/**
	 * Marks where the release number starts and ends inside a version string. Both
	 * getOracleVersionDbmd and getOracleVersionTable2 take the text strictly between the first "
	 * Release " and the next " - " after it.
	 */
	private final static String INDEX_versionStart = " Release ";
	private final static String INDEX_versionEnd = " - ";
	
	public static Connection getConnection(String url, String username, String password) throws SQLException, ClassNotFoundException{
		// Checks the URL and credentials through VerifyUtil before connecting. The driver slot is
		// given "-" because the driver class comes from OracleMinerConstant.DEFAULT_ORACLE_DRIVER.
		verifyParams("-", url, username, password);
		return getConnection(OracleMinerConstant.DEFAULT_ORACLE_DRIVER, url, username, password);
	}
	
	public static Connection getConnection(String driver, String url, String username, String password) throws SQLException, ClassNotFoundException{
		try{
			// The driver class is loaded before DriverManager is asked for a connection. Both
			// SQLException and ClassNotFoundException reach the caller unchanged.
			ExtractUtils.loadJdbcDriver(driver);
			return DriverManager.getConnection(url, username, password);
		}catch(SQLException e){
			throw e;
		}catch(ClassNotFoundException e){
			throw e;
		}
	}
	
	public static TableInfo getTableInfo(String tableName, Connection conn) throws SQLException{
		// The always-false predicate returns no rows, yet the result set still carries full column
		// metadata, so column details are read without fetching any data.
		String sql = new StringBuilder("select * from ").append(tableName).append(" where 1 = 0").toString();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try{
			TableInfo tableInfo = new TableInfo();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int columnCount = rsMetaData.getColumnCount();
			for(int i = 1; i <= columnCount; i++){
				ColumnInfo columnInfo = new ColumnInfo();
				columnInfo.setTableName(tableName);
				String columnName = rsMetaData.getColumnName(i);
				columnInfo.setColumnName(columnName);
				String columnLabel = rsMetaData.getColumnLabel(i);
				columnInfo.setColumnLabel(columnLabel);
				int columnType = rsMetaData.getColumnType(i);
				// BLOB and CLOB columns are also collected by name on the TableInfo, in addition
				// to the full ColumnInfo list.
				if(columnType == Types.BLOB){
					tableInfo.getBlobColumns().add(columnName);
				}else if(columnType == Types.CLOB){
					tableInfo.getClobCloumns().add(columnName);
				}
				columnInfo.setColumnType(columnType);
				String columnTypeName = rsMetaData.getColumnTypeName(i);
				columnInfo.setColumnTypeName(columnTypeName);
				String columnClassName = rsMetaData.getColumnClassName(i);
				columnInfo.setColumnClassName(columnClassName);
				int columnDisplaySize = rsMetaData.getColumnDisplaySize(i);
				columnInfo.setColumnDisplaySize(columnDisplaySize);
				int precision = rsMetaData.getPrecision(i);
				columnInfo.setPrecision(precision);
				int scale = rsMetaData.getScale(i);
				columnInfo.setScale(scale);
				int isNullable = rsMetaData.isNullable(i);
				// Only columnNoNulls counts as not nullable; columnNullableUnknown is recorded as
				// nullable.
				columnInfo.setNullable(isNullable != ResultSetMetaData.columnNoNulls);
				boolean isReadOnly = rsMetaData.isReadOnly(i);
				columnInfo.setReadOnly(isReadOnly);
				
				tableInfo.addColumn(columnInfo);
			}
			
			// A table that reports no columns gets no primary key lookup, and the method returns
			// null.
			if(tableInfo.getColumnCount() > 0){
				// The metadata result set and statement are closed here because the same variables
				// are reused for the key query. The finally block closes only what the variables
				// hold at exit.
				close(rs);
				close(pstmt);
				// 获取PK字段
				String[] tableSplit = ExtractUtils.getSplitTableName(tableName);
				pstmt = conn.prepareStatement(SQL_getTablePrimaryKey);
				// The first element of the split name is bound as the owner and the second as the
				// table name.
				pstmt.setString(1, tableSplit[0]);
				pstmt.setString(2, tableSplit[1]);
				rs = pstmt.executeQuery();
				while(rs.next()){
					String columnName = rs.getString("COLUMN_NAME");
					tableInfo.addPkColumn(columnName);
				}
				
				// When the split yields two parts, the first becomes the schema and the second the
				// table name; otherwise the name is stored as given.
				if(tableSplit.length == 2){
					tableInfo.setSchema(tableSplit[0]);
					tableInfo.setTableName(tableSplit[1]);
				}else{
					tableInfo.setTableName(tableName);
				}
				return tableInfo;
			}
			return null;
		}catch(SQLException e){
			throw e;
		}finally{
			close(rs);
			close(pstmt);
		}
	}
	
	/**
	 * 获取Oracle版本号
	 */
	public static String getOracleVersion(Connection conn) throws SQLException{
		if(conn == null){
			return null;
		}
		
		String version = null;
		// 从元数据中获取
		version = getOracleVersionDbmd(conn);
		if(version != null){
			return version;
		}
		
		// 从product_component_version获取，无查询权限时继续尝试v$version
		try {
			version = getOracleVersionTable1(conn);
		} catch (SQLException e) {
			// A failure here is only logged so that v$version is still tried. A failure in the
			// v$version query, by contrast, reaches the caller.
			logger.warn("查询product_component_version失败", e);
		}
		if(version != null){
			return version;
		}
		
		// 从v$version获取
		version = getOracleVersionTable2(conn);
		if(version != null){
			return version;
		}
		
		// Reached only when all three sources return null.
		throw new CDCException("无法获取Oracle数据库版本，请对执行用户授予表[product_component_version]或者[v$version]的查询权限");
	}
	
	private static String getOracleVersionDbmd(Connection conn) throws SQLException{
		DatabaseMetaData dbms = conn.getMetaData();
		String version = dbms.getDatabaseProductVersion();
		if(version == null){
			return null;
		}
		
		// Example: for "Oracle Database 11g Enterprise Edition Release 11.2.0.1.0 - 64bit
		// Production", the search for " - " begins after " Release ", and the substring between
		// them is "11.2.0.1.0". If either marker is absent, the result is null.
		int start = version.indexOf(INDEX_versionStart);
		if(start > -1){
			int end = version.indexOf(INDEX_versionEnd, start + INDEX_versionStart.length());
			if(end > -1){
				return version.substring(start + INDEX_versionStart.length(), end);
			}
		}
		
		return null;
	}
	
	private static String getOracleVersionTable1(Connection conn) throws SQLException{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(SQL_getOracleVersion_1);
			rs = pstmt.executeQuery();
			while(rs.next()){
				String row = rs.getString("product");
				// The first row whose product begins with "Oracle" supplies its version column as
				// is, with no parsing. If no such row exists, the result is null.
				if(row.startsWith("Oracle")){
					return rs.getString("version");
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally{
			if(rs != null){
				try {
					rs.close();
				} catch (Exception e) {
					logger.error("关闭ResultSet异常", e);
				}
			}
			if(pstmt != null){
				try {
					pstmt.close();
				} catch (Exception e) {
					logger.error("关闭ResultSet异常", e);
				}
			}
		}
		
		return null;
	}
	
	private static String getOracleVersionTable2(Connection conn) throws SQLException{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(SQL_getOracleVersion_2);
			rs = pstmt.executeQuery();
			while(rs.next()){
				String row = rs.getString("banner");
				// Only banner rows beginning with "Oracle" are parsed, with the same markers as
				// the metadata path. A matching row without both markers is skipped and the next
				// row is tried.
				if(row.startsWith("Oracle")){
					int start = row.indexOf(INDEX_versionStart);
					if(start > -1){
						int end = row.indexOf(INDEX_versionEnd, start + INDEX_versionStart.length());
						if(end > -1){
							return row.substring(start + INDEX_versionStart.length(), end);
						}
					}
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally{
			if(rs != null){
				try {
					rs.close();
				} catch (Exception e) {
					logger.error("关闭ResultSet异常", e);
				}
			}
			if(pstmt != null){
				try {
					pstmt.close();
				} catch (Exception e) {
					logger.error("关闭ResultSet异常", e);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 关闭数据库连接、Statement或ResultSet
	 * @param obj
	 */
	public static final void close(Object obj) {
		if (obj == null) {
			return;
		}
		try {
			// CallableStatement is tested before PreparedStatement and Statement because it is a
			// subtype of both, so a more general branch placed first would take it.
			if (obj instanceof Connection) {
				((Connection) obj).close();
			} else if (obj instanceof CallableStatement) {
				CallableStatement cstmt = (CallableStatement) obj;
				cstmt.clearWarnings();
				cstmt.close();
			} else if (obj instanceof PreparedStatement) {
				((PreparedStatement) obj).close();
			} else if (obj instanceof Statement) {
				((Statement) obj).close();
			} else if (obj instanceof ResultSet) {
				((ResultSet) obj).close();
			} else {
				// Any other non-null object is rejected with DataTypeUndefinedException.
				throw new DataTypeUndefinedException("无法识别的类型：" + obj.getClass().getCanonicalName());
			}
			obj = null;
		} catch (SQLException e) {
			// SQLExceptions raised while closing are logged and not rethrown, so callers can use
			// this in finally blocks without replacing an earlier exception.
			logger.error("关闭{}异常", obj.getClass().getName(), e);
		}
	}

	public static void setNLSDateFormat(Connection conn , String formatPattern) throws SQLException{
		setNLSFormat(conn, "nls_date_format", formatPattern);
	}

	public static void setNLSTimeStampFormat(Connection conn , String formatPattern) throws SQLException{
		setNLSFormat(conn, "nls_timestamp_format", formatPattern);
	}
	
	public static void setNLSTimeStampTZFormat(Connection conn , String formatPattern) throws SQLException{
		setNLSFormat(conn, "nls_timestamp_tz_format", formatPattern);
	}
	
	public static void setNLSTimeFormat(Connection conn , String formatPattern) throws SQLException{
		setNLSFormat(conn, "nls_time_format", formatPattern);
	}
	
	public static void setNLSTimeTZFormat(Connection conn , String formatPattern) throws SQLException{
		setNLSFormat(conn, "nls_time_tz_format", formatPattern);
	}
	
	public static void setNLSFormat(Connection conn , String nlsFormat, String formatPattern) throws SQLException{
		// 转义单引号，防止格式串跳出字符串字面量
		String escapedPattern = formatPattern == null ? null : formatPattern.replace("'", "''");
		// ALTER SESSION takes the value inline, not as a bind parameter. For nls_date_format and
		// YYYY-MM-DD the statement is alter session set nls_date_format='YYYY-MM-DD', and the
		// pattern a'b becomes 'a''b'.
		String sql = new StringBuilder("alter session set ").append(nlsFormat).append("='")
				.append(escapedPattern).append("'").toString();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.execute();
		} catch (SQLException e) {
			throw e;
		} finally{
			// The statement is closed whether or not execution fails, while the session setting
			// stays on the connection.
			close(pstmt);
		}
	}
	
	/**
	 * Each value is passed to VerifyUtil.verifyEmpty with its own message naming the item.
	 */
	private static void verifyParams(String driver, String url, String username, String password){
		VerifyUtil.verifyEmpty(driver, "数据库连接驱动为空");
		VerifyUtil.verifyEmpty(url, "数据库连接Url为空");
		VerifyUtil.verifyEmpty(username, "数据库连接用户名");
		VerifyUtil.verifyEmpty(password, "数据库连接密码为空");
	}
	
}
