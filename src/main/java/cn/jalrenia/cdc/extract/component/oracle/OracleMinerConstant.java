/*
 * Holds shared constants for the Oracle LogMiner extraction: the JDBC driver class name, option
 * flags for log file registration and for starting LogMiner, and status codes for mined SQL. It
 * also holds NLS date and timestamp patterns, property keys carried on CDC entries and JDBC type
 * codes for Oracle-specific column types. A comparator that orders ColumnOrderBy values by index
 * is included too.
 */
package cn.jalrenia.cdc.extract.component.oracle;

import cn.jalrenia.cdc.extract.component.oracle.bean.ColumnOrderBy;

import java.util.Comparator;

/**
 * ORACLE操作常量定义
 */
public interface OracleMinerConstant {

    String DEFAULT_ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";

    /**
     * Orders by descending index with nulls last: indexes 3 and 1 compare as 1 - 3 = -2, so 3
     * comes first, and a null compared with any value returns 1, which places the null after it.
     */
    Comparator<ColumnOrderBy> cobComparator = new Comparator<ColumnOrderBy>() {
        public int compare(ColumnOrderBy cob1, ColumnOrderBy cob2) {
            if (cob1 == null && cob2 == null) {
                return 0;
            } else if (cob1 == null) {
                return 1;
            } else if (cob2 == null) {
                return -1;
            } else {
                return cob2.getIndex() - cob1.getIndex();
            }
        }
    };

    String ARCHIVE_MODE = "ARCHIVELOG";

    int ADD_ARCHIVELOG$NEW = 1;
    int ADD_ARCHIVELOG$REMOVEFILE = 2;//DBMS_LOGMNR.ADDFILE  DBMS_LOGMNR.REMOVEFILE
    int ADD_ARCHIVELOG$ADDFILE = 3;

    /**
     * Each flag is a distinct power of two, so several can be summed into one options value, as
     * analyzeLog does.
     */
    int START_LOGMNR$NO_DICT_RESET_ONSELECT = 1; //更改字典文件不进行重置动作
    int START_LOGMNR$COMMITTED_DATA_ONLY = 2; //仅获取已提交数据
    int START_LOGMNR$SKIP_CORRUPTION = 4; //略过数据块损坏
    int START_LOGMNR$DDL_DICT_TRACKING = 8; //类似HOT MINE字典同步模式
    int START_LOGMNR$DICT_FROM_ONLINE_CATALOG = 16; //根据在线字典解析在线日志
    int START_LOGMNR$DICT_FROM_REDO_LOGS = 32; //根据指定归档日志提取字典解析在线日志
    int START_LOGMNR$NO_SQL_DELIMITER = 64; //重做SQL不加分号分隔符
    int START_LOGMNR$PRINT_PRETTY_SQL = 512; //格式化输出SQL
    int START_LOGMNR$CONTINUOUS_MINE = 1024; //自动连续添加日志进行分析
    int START_LOGMNR$NO_ROWID_IN_STMT = 2048;//在重做SQL中不加入rowid
    int START_LOGMNR$STRING_LITERALS_IN_STMT = 4096;//在SQL中以字符串字面量表示数据

    int LOGMNR_CONTENTS$VALID_SQL = 0;//有效SQL
    int LOGMNR_CONTENTS$INVALID_SQL = 2;//无效SQL
    int LOGMNR_CONTENTS$UNGUARANTEED_SQL = 3;//不可预知SQL
    int LOGMNR_CONTENTS$CORRUPTED_BLK_IN_REDO = 4;//损坏块SQL
    int LOGMNR_CONTENTS$ASSEMBLY_REQUIRED_SQL = 5;//组装失败SQL
    int LOGMNR_CONTENTS$HOLE_IN_LOGSTREAM = 1291;//日志流空洞SQL

    /* NLS_ORACLE日期格式 */
    String DB_FORMAT_TYPE = "yyyy-mm-dd hh24:mi:ss";
    String DB_TIMESTAMP_WITH_MILLIS_FORMAT_TYPE = "yyyy-mm-dd hh24:mi:ss.FF";
    String DB_TIMESTAMP_TZ_WITH_MILLIS_FORMAT_TYPE = "yyyy-mm-dd hh24:mi:ss.FF TZR";
    /**
     * LogMinerExtractSink reads this key from transaction begin and end properties and the next
     * key from a row entry's last row, parsing both values as decimal numbers.
     */
    String TRANS_COMMIT_SCN_KEY = "TransBackupSCN";
    String ROW_UNIT_INDEX_KEY = "RowUnitIndex";
    String ROW_UNIT_SCN_KEY = "RowUnitSCN";


    //oracle特殊数据类型在JDBC的表现形式
    int ORACLE_TYPES_BLOB = 2004;
    int ORACLE_TYPES_CLOB = 2005;
    int ORACLE_TYPES_TIMESTAMPTZ = -101;
    int ORACLE_TYPES_TIMESTAMPLTZ = -102;


}
