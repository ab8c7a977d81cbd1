/*
 * Accumulates the SQL of one row change in segments, tagged with its key, operation, SCN, index,
 * table and the LOB key it belongs to, and joins, formats and parses that SQL on demand. The type
 * marks it as a plain statement by default or as BLOB or CLOB data, the two values that LobsUnit
 * also uses for its lobType.
 */
package cn.jalrenia.cdc.extract.component.oracle.bean;

import cn.jalrenia.cdc.extract.component.oracle.common.OracleMinerUtil;

import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;

/**
 * 描述：行数据
 * 
 */
public class RowUnit {
	/**
	 * SQL语句
	 */
	public static final int TYPE_SQL        = 0;
	/**
	 * BLOB数据
	 */
	public static final int TYPE_BLOB       = 1;
	/**
	 * CLOB数据
	 */
	public static final int TYPE_CLOB       = 2;
	
	private int type = TYPE_SQL;
	
	// 主键
	private String key;
	// 操作类型
	private CDCEnumType.ViewOperation operation;
	
	// sql语句储存器
	private final Set<String> sqlSegment = new LinkedHashSet<String>();
	
	private Statement statement;
	
	private long scn;
	
	private long index;
	
	private String tableName;
	
	private LobUnitWhereClauseKey whereClauseKey;
	
	public RowUnit(String key, CDCEnumType.ViewOperation operation) {
		this.key = key;
		this.operation = operation;
	}
	
	public String getKey() {
		return key;
	}
	public CDCEnumType.ViewOperation getOperation() {
		return operation;
	}
	public String getSql() {
		StringBuilder sql = new StringBuilder();
		for(String segment : sqlSegment) {
			sql.append(segment);
		}
		//格式化
		return OracleMinerUtil.formatRedoSQL(sql.toString());
	}
	public void append(String segment) {
		// A segment equal to one already held is dropped, so getSql joins each distinct segment
		// once in arrival order; null is ignored.
		if(segment != null && !sqlSegment.contains(segment)) {
			sqlSegment.add(segment);
		}
	}
	public Statement getStatement() throws JSQLParserException {
		String sql = getSql();
		// Parsing happens only on the first call with non-empty SQL and the result is cached, so
		// segments appended later do not change the returned statement; with empty SQL and nothing
		// cached it returns null, and parse errors surface as JSQLParserException.
		if(statement == null && sql.length() > 0) {
			CCJSqlParserManager sqlParserManager = new CCJSqlParserManager();
			statement = sqlParserManager.parse(new StringReader(sql));
		}
		return statement;
	}
	public long getScn() {
		return scn;
	}
	public void setScn(long scn) {
		this.scn = scn;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public LobUnitWhereClauseKey getWhereClauseKey() {
		return whereClauseKey;
	}
	public void setWhereClauseKey(LobUnitWhereClauseKey whereClauseKey) {
		this.whereClauseKey = whereClauseKey;
	}
	public long getIndex() {
		return index;
	}
	public void setIndex(long index) {
		this.index = index;
	}
}
