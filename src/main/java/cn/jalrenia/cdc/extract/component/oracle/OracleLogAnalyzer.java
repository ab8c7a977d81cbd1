/*
 * Runs one round of Oracle LogMiner analysis and returns the mined rows as a DataResultSet.
 * analyzeLog sets the session's NLS date and timestamp formats, picks the LogMiner options and
 * reads the current SCN. In manual mode it also registers online or archived log files, whose
 * range can lower that upper bound. It then starts LogMiner from the given start SCN to the bound,
 * records the bound in endSCN and queries v$logmnr_contents with a filter built from the
 * configured schemas and tables. stop ends the LogMiner session on the same connection.
 */
package cn.jalrenia.cdc.extract.component.oracle;

import cn.jalrenia.cdc.extract.component.oracle.bean.CDCEnumType;
import cn.jalrenia.cdc.extract.component.oracle.bean.DataResultSet;
import cn.jalrenia.cdc.extract.component.oracle.bean.LogFileInfo;
import cn.jalrenia.cdc.extract.component.oracle.common.DatabaseManager;
import cn.jalrenia.cdc.extract.component.oracle.common.OracleMinerUtil;
import cn.jalrenia.cdc.extract.component.oracle.common.VerifyUtil;
import cn.jalrenia.cdc.extract.component.oracle.exception.DataTypeUndefinedException;
import cn.jalrenia.cdc.extract.filter.FilterConfig;
import cn.jalrenia.cdc.extract.filter.Schema;
import cn.jalrenia.cdc.extract.filter.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleLogAnalyzer {
    private static final Logger logger = LoggerFactory.getLogger(OracleLogAnalyzer.class);
    /**
     * Result columns follow these arrays in order, so column positions differ between this list
     * and the 9i list, which has XIDUSN, XIDSLT and XIDSQN in place of XID and no TABLE_NAME.
     */
    private static final String[] queryFields10g = new String[]{
            "SCN", "TIMESTAMP", "SEG_OWNER", "SEG_NAME", "TABLE_NAME",
            "ROLLBACK", "OPERATION", "OPERATION_CODE", "XID",
            "RS_ID", "SSN", "CSF", "SESSION#", "SERIAL#", "SQL_REDO"
    };
    private static final String[] queryFields9i = new String[]{
            "SCN", "TIMESTAMP", "SEG_OWNER", "SEG_NAME", "ROLLBACK",
            "OPERATION", "OPERATION_CODE", "XIDUSN", "XIDSLT", "XIDSQN",
            "RS_ID", "SSN", "CSF", "SESSION#", "SERIAL#", "SQL_REDO"};
    private boolean usingOnlineLog = true;//是否使用在线日志
    /**
     * Never null: both the constructor and setTableInfos replace null with an empty FilterConfig.
     */
    private FilterConfig tableInfos = null; //需要分析的表对象列表
    private boolean is9i = false;
    /**
     * Upper SCN of the last analyzeLog call that reached startLogMiner; it keeps its old value
     * when a call returns null or throws before that point.
     */
    private long endSCN;

    public OracleLogAnalyzer(boolean usingOnlineLog,
                             FilterConfig tableInfos,
                             boolean is9i) {
        this.usingOnlineLog = usingOnlineLog;
        this.is9i = is9i;
        if (tableInfos == null) {
            this.tableInfos = new FilterConfig();
        } else {
            this.tableInfos = tableInfos;
        }
    }

    public DataResultSet analyzeLog(Connection conn,
                                    long startSCN,
                                    CDCEnumType.AnalyzerType analyzerType) throws SQLException {
        // Fails before any session setting on the connection is changed.
        VerifyUtil.verifyNull(analyzerType, new NullPointerException("分析类型(自动/手动)为null"));
        DatabaseManager.setNLSDateFormat(conn, OracleMinerConstant.DB_FORMAT_TYPE);
        DatabaseManager.setNLSTimeStampFormat(conn, OracleMinerConstant.DB_TIMESTAMP_WITH_MILLIS_FORMAT_TYPE);
        DatabaseManager.setNLSTimeStampTZFormat(conn, OracleMinerConstant.DB_TIMESTAMP_TZ_WITH_MILLIS_FORMAT_TYPE);
        //oracle9i不存在在线日志分析方式
        int options = OracleMinerConstant.START_LOGMNR$DICT_FROM_ONLINE_CATALOG;
        if (is9i) {
            analyzerType = CDCEnumType.AnalyzerType.Manual;
        } else {
            // The option flags are distinct powers of two, so adding them equals OR-ing them: 16 +
            // 2048 = 2064 here, and automatic mode adds 1024 to reach 3088, while 9i keeps only
            // 16.
            options += OracleMinerConstant.START_LOGMNR$NO_ROWID_IN_STMT;
        }
        // Read once and used as both the LogMiner upper bound and endSCN, so the next round can
        // continue from it. With archived logs only, both stop at the last archived SCN.
        long currentSCN = OracleMinerUtil.getCurrentSCN(conn);
        //根据分析类型设定要添加的日志
        if (analyzerType == CDCEnumType.AnalyzerType.Automatic) {
            // The start is beyond the current SCN, so there is nothing to mine; endSCN keeps its
            // previous value.
            if (startSCN > currentSCN) {
                return null;
            }
            options += OracleMinerConstant.START_LOGMNR$CONTINUOUS_MINE;
        } else if (analyzerType == CDCEnumType.AnalyzerType.Manual) {
            //添加本次SCN范围所对应的日志文件
            currentSCN = addLogFiles(conn, startSCN, currentSCN);
            if (currentSCN == -1) {
                return null;
            }

        } else {
            throw new DataTypeUndefinedException("未知的分析类型(自动/手动)");
        }
        //执行分析和获取数据
        OracleMinerUtil.startLogMiner(conn, startSCN, currentSCN, options);
        // endSCN is set only after startLogMiner returns, so a failure there keeps the previous
        // bound.
        this.endSCN = currentSCN;
        try {
            return queryLogMinerContents(conn, startSCN);
        } catch (SQLException e) {
            //TODO 在此处可以增加对ORA-310,ORA-314等错误的捕捉
            throw e;
        }

    }

    //添加需要进行分析的日志文件
    private long addLogFiles(Connection conn,
                                long startSCN,
                                long currentSCN) throws SQLException {
        // Returns the end SCN of the added logs, or -1 when no files were added, meaning there is
        // nothing to analyze.
        List<LogFileInfo> logFiles = new ArrayList<LogFileInfo>();
        if (usingOnlineLog) {
            List<LogFileInfo> onlineLogList = OracleMinerUtil.getCurrentOnlineLog(conn);
            // Starts at currentSCN so the minimum below never exceeds it; for example, online
            // members with first SCNs 5000 and 6000 give 5000.
            long onlineFirstSCN = currentSCN;
            for (LogFileInfo onlineLog : onlineLogList) {
                onlineLog.setLastSCN(currentSCN);  //设置在线日志每个组成文件的SCN结束值
                if (onlineLog.getFirstSCN() < onlineFirstSCN) {
                    onlineFirstSCN = onlineLog.getFirstSCN();
                }
            }
            // With that 5000, a start of 4500 takes the archived branch, and the bound drops to
            // the highest last SCN among those logs. A start of 5500 uses the online members and
            // keeps currentSCN as the bound.
            if (onlineFirstSCN > startSCN) {  //起始SCN早于在线日志,需要读取归档日志
                Map<Integer, LogFileInfo> archLogs = OracleMinerUtil.getArchivedLogsBySCN(conn, startSCN);
                // The end becomes the last archived SCN, or -1 when no archived log matched.
                currentSCN = addArchLogs2Logs(archLogs, logFiles);
            } else {
                logFiles.addAll(onlineLogList);
            }
        } else {
            Map<Integer, LogFileInfo> archLogs = OracleMinerUtil.getArchivedLogsBySCN(conn, startSCN);
            currentSCN = addArchLogs2Logs(archLogs, logFiles);
        }
        // An empty file list or a -1 bound both end the round with -1 and register nothing with
        // LogMiner.
        if (!logFiles.isEmpty() && currentSCN != -1) {
            OracleMinerUtil.addLogFiles(conn, logFiles);
        } else {
            return -1;
        }
        return currentSCN;
    }

    //查询LogMiner内容
    private DataResultSet queryLogMinerContents(Connection conn, long startSCN) throws SQLException {
        String sql = constructLogMinerContentsSQL(startSCN);
        logger.info(new StringBuilder("$QueryLogMinerContents SQL:").append(sql).toString());
        PreparedStatement pstmt = null;
        try {
            long start = System.currentTimeMillis();
            // On success the statement is not closed here; it is handed to DataResultSet together
            // with its result set.
            pstmt = conn.prepareStatement(sql);
            logger.debug(new StringBuilder("查询LogMiner用时：").append((System.currentTimeMillis() - start)).append("毫秒").toString());
            return new DataResultSet(pstmt, pstmt.executeQuery());
        } catch (SQLException e) {
            DatabaseManager.close(pstmt);
            throw e;
        }
    }

    //构造查询LogMiner内容的SQL
    private String constructLogMinerContentsSQL(long startSCN) {
        StringBuilder sql = new StringBuilder();
        StringBuilder condition = new StringBuilder();

        sql.append("select ");

        String[] queryFields = null;
        if (is9i) {
            queryFields = queryFields9i;
        } else {
            queryFields = queryFields10g;
        }
        for (String field : queryFields) {
            sql.append(field).append(", ");
        }
        // Removes the comma of the trailing ", " and keeps the space before "from"; for example,
        // "select SCN, SQL_REDO, " becomes "select SCN, SQL_REDO from".
        sql.deleteCharAt(sql.length() - 2).append(
                "from v$logmnr_contents where SCN >= ").append(
                startSCN).append(" and (((");

        List<Schema> schemaList = tableInfos.getSchema();

        // A schema with no tables yields (SEG_OWNER = 'A'). A schema with tables yields (SEG_OWNER
        // = 'A' and (TABLE_NAME = 'T1' or TABLE_NAME = 'T2')). Each clause is followed by " or ".
        for (Schema schema : schemaList) {
            condition.append("(").append("SEG_OWNER = '").append(schema.getName()).append("'");
            List<Table> tables = schema.getTable();
            if (tables != null && !tables.isEmpty()) {
                condition.append(" and (");
                for (Table table : tables) {
                    //注意9i与10g及其之后的动态视图字段有区别,9i使用SEG_NAME,10g及之后使用TABLE_NAME
                    if (is9i) {
                        condition.append("SEG_NAME = '");
                    } else {
                        condition.append("TABLE_NAME = '");
                    }
                    condition.append(table.getName()).append("' or ");
                }
                // Cuts the four characters of the last " or " before closing the table group.
                condition.delete(condition.length() - 4, condition.length()).append(")");
            }
            condition.append(")");
            sql.append(condition.toString()).append(" or ");
            // condition is reused for the next schema, so it is emptied after each one is copied
            // into sql.
            condition.delete(0, condition.length());
        }

        // Drops the last schema's trailing " or ". The result reads SCN >= start and (((schemas)
        // and (data operation codes)) or COMMIT or ROLLBACK). Commit and rollback rows come back
        // for every owner, while data and LOB operations are limited to the configured tables.
        sql.delete(sql.length() - 4, sql.length()).append(") and (OPERATION_CODE = ").append(
                CDCEnumType.ViewOperation.INSERT.getCode()).append(" or OPERATION_CODE = ").append(
                CDCEnumType.ViewOperation.DELETE.getCode()).append(" or OPERATION_CODE = ").append(
                CDCEnumType.ViewOperation.UPDATE.getCode()).append(" or OPERATION_CODE = ").append(
                CDCEnumType.ViewOperation.DDL.getCode()).append(" or OPERATION_CODE = ").append(
                CDCEnumType.ViewOperation.SELECT_LOB_LOCATOR.getCode()).append(" or OPERATION_CODE = ").append(
                CDCEnumType.ViewOperation.LOB_WRITE.getCode()).append(" or OPERATION_CODE = ").append(
                CDCEnumType.ViewOperation.LOB_TRIM.getCode()).append(")) or OPERATION_CODE = ").append(
                CDCEnumType.ViewOperation.COMMIT.getCode()).append(" or OPERATION_CODE = ").append(
                CDCEnumType.ViewOperation.ROLLBACK.getCode()).append(")");

        return sql.toString();
    }

    /**
     * Appends every archived log in the map's iteration order and returns the highest lastSCN
     * among them, or -1 for an empty map; addLogFiles uses that value as the LogMiner upper bound.
     */
    private long addArchLogs2Logs(Map<Integer, LogFileInfo> archLogs, List<LogFileInfo> logFiles) {
        long lastSCN = -1;
        Iterator<Map.Entry<Integer, LogFileInfo>> iter = archLogs.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, LogFileInfo> entry = iter.next();
            LogFileInfo logFileInfo = entry.getValue();
            logFiles.add(logFileInfo);
            if (logFileInfo.getLastSCN() > lastSCN) {
                lastSCN = logFileInfo.getLastSCN();
            }
        }
        return lastSCN;
    }


    //终止和清理
    public void stop(Connection conn) throws SQLException {
        // Ends the LogMiner session opened on this connection by analyzeLog.
        OracleMinerUtil.endLogMiner(conn);
    }


    public boolean isUsingOnlineLog() {
        return usingOnlineLog;
    }

    public void setUsingOnlineLog(boolean usingOnlineLog) {
        this.usingOnlineLog = usingOnlineLog;
    }

    public FilterConfig getTableInfos() {
        return tableInfos;
    }

    /**
     * Same null handling as the constructor, so constructLogMinerContentsSQL always has a
     * FilterConfig to read schemas from.
     */
    public void setTableInfos(FilterConfig tableInfos) {

        if (tableInfos == null) {
            this.tableInfos = new FilterConfig();
        } else {
            this.tableInfos = tableInfos;
        }
    }

    public long getEndSCN() {
        return endSCN;
    }
}
