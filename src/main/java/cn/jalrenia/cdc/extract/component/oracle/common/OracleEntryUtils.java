/*
 * Converts Oracle DML statements already parsed by JSqlParser into CDCEntry row builders and
 * headers. INSERT values become after columns, UPDATE SET pairs become after columns with its
 * WHERE equalities as before columns, and DELETE yields only before columns. Each column's key
 * flag and SQL type come from TableInfo, looked up by the column name with double quotes removed,
 * and date and time values are reformatted with the SourceConfig patterns. LOB values are either
 * joined from collected chunks or read back over JDBC and merged into the after columns. All
 * methods are static and share no state except the logger.
 */
package cn.jalrenia.cdc.extract.component.oracle.common;

import cn.jalrenia.cdc.common.TimestampDataFormat;
import cn.jalrenia.cdc.common.bean.ColumnInfo;
import cn.jalrenia.cdc.common.bean.TableInfo;
import cn.jalrenia.cdc.common.utils.ExtractUtils;
import cn.jalrenia.cdc.extract.component.SourceConfig;
import cn.jalrenia.cdc.extract.component.oracle.exception.UnsupportedException;
import cn.jalrenia.cdc.protocol.CDCEntry;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle Entry操作
 * 
 */
public class OracleEntryUtils {
	private static final Logger logger = LoggerFactory.getLogger(OracleEntryUtils.class);

	/** Oracle TIMESTAMP WITH TIME ZONE */
	private static final int ORACLE_TIMESTAMPTZ = -101;

	/** Oracle TIMESTAMP WITH LOCAL TIME ZONE */
	private static final int ORACLE_TIMESTAMPLTZ = -102;

	/**
	 * 获取Header
	 * @param serverId
	 * @param extractId
	 * @param position
	 * @param executeTime
	 * @param schemaName
	 * @param entryType
	 * @param transId
	 * @return
	 */
	public static CDCEntry.Header getHeader(String serverId, String extractId,
								   long position, long executeTime, String schemaName, CDCEntry.EntryType entryType, String transId) {
		// Every header gets the fixed encoding "utf-8" and source type ORACLE; the other fields
		// come straight from the arguments.
		CDCEntry.Header.Builder headerBuilder = CDCEntry.Header.newBuilder();
		headerBuilder.setServerId(serverId);
		headerBuilder.setExtractId(extractId);
		// The numeric position is stored as its decimal string, so 12345 becomes "12345".
		headerBuilder.setPosition(String.valueOf(position));
		headerBuilder.setEnCoding("utf-8");
		// Extract time is the wall-clock time when the header is built, while executeTime is
		// supplied by the caller.
		headerBuilder.setExtractTime(System.currentTimeMillis());
		headerBuilder.setExecuteTime(executeTime);
		headerBuilder.setSourceType(CDCEntry.DBType.ORACLE);
		headerBuilder.setSchemaName(schemaName);
		headerBuilder.setEntryType(entryType);
		headerBuilder.setTransactionId(transId);
		return headerBuilder.build();
	}  
	
	/**
	 * 处理Insert语句
	 * @param insert
	 * @param tableInfo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static CDCEntry.RowData.Builder parseInsertStatement(Insert insert, TableInfo tableInfo, SourceConfig baseConfig){
		CDCEntry.RowData.Builder rowDataBuilder = CDCEntry.RowData.newBuilder();
		// Quotes are stripped so that a quoted identifier such as "EMP" matches the name TableInfo
		// and downstream consumers use.
		rowDataBuilder.setTableName(insert.getTable().getName().replace("\"", ""));
		rowDataBuilder.setEventType(CDCEntry.EventType.INSERT);
		List<?> colList = insert.getColumns();
		// The cast assumes a VALUES list; its expressions pair by index with the named columns.
		List<?> values = ((ExpressionList)insert.getItemsList()).getExpressions();		
		// The INSERT must list its columns, because buildAfterColumns iterates the column list and
		// reads the value at the same index.
		buildAfterColumns(rowDataBuilder, colList, values, tableInfo, baseConfig);
		return rowDataBuilder;
	}
	
	/**
	 * 处理Update语句
	 * @param update
	 * @param tableInfo
	 * @return
	 */	
	@SuppressWarnings("unchecked")
	public static CDCEntry.RowData.Builder parseUpdateStatement(Update update, TableInfo tableInfo, SourceConfig baseConfig){
		CDCEntry.RowData.Builder rowDataBuilder = CDCEntry.RowData.newBuilder();
		rowDataBuilder.setTableName(update.getTable().getName().replace("\"", ""));
		rowDataBuilder.setEventType(CDCEntry.EventType.UPDATE);
		List<?> colList = update.getColumns();
		// Column i of the SET clause is assigned expression i.
		List<?> values = update.getExpressions();
		buildAfterColumns(rowDataBuilder, colList, values, tableInfo, baseConfig);
		Expression expression = update.getWhere();
		// The WHERE clause supplies the before image, so only columns it names with = or IS NULL
		// appear there.
		buildBeforeColumns(rowDataBuilder, expression, tableInfo, baseConfig);
		return rowDataBuilder;
	}	
	
	/**
	 * 处理Delete语句
	 * @param delete
	 * @param tableInfo
	 * @return
	 */	
	public static CDCEntry.RowData.Builder parseDeleteStatement(Delete delete, TableInfo tableInfo, SourceConfig baseConfig){
		CDCEntry.RowData.Builder rowDataBuilder = CDCEntry.RowData.newBuilder();
		rowDataBuilder.setTableName(delete.getTable().getName().replace("\"", ""));
		rowDataBuilder.setEventType(CDCEntry.EventType.DELETE);
		// A DELETE has no after columns; the row is identified entirely by its WHERE equalities.
		Expression expression = delete.getWhere();
		buildBeforeColumns(rowDataBuilder, expression, tableInfo, baseConfig);
		return rowDataBuilder;
	}

	/**
	 * 处理LOB生成的Update语句
	 * @param update
	 * @param columnName
	 * @param binDatas
	 * @param tableInfo
	 * @return
	 */
	public static CDCEntry.RowData.Builder parseLobStatement(Update update, String columnName, List<String> binDatas, TableInfo tableInfo, SourceConfig baseConfig){
		// Returns null rather than an empty builder when no chunks were collected, so callers must
		// check for null.
		if (binDatas == null || binDatas.isEmpty()){
			return null;
		}
		CDCEntry.RowData.Builder rowDataBuilder = CDCEntry.RowData.newBuilder();
		// The table name comes from TableInfo, not from the statement, so no quote stripping is
		// needed here.
		rowDataBuilder.setTableName(tableInfo.getTableName());
		rowDataBuilder.setEventType(CDCEntry.EventType.UPDATE);
		
		// The column name is used as given, without removing quotes, unlike buildAfterColumns.
		ColumnInfo columnInfo = tableInfo.getColumns().get(columnName);
		CDCEntry.Column.Builder afterColumnBuilder = CDCEntry.Column.newBuilder();
		afterColumnBuilder.setIsKey(columnInfo.isPrimaryKey());
		afterColumnBuilder.setName(columnName);
		int columnType = columnInfo.getColumnType();
		afterColumnBuilder.setSqlType(columnType);
		afterColumnBuilder.setUpdated(true);
		StringBuilder value = new StringBuilder();
		// The chunks are joined in the order they were written.
		for (String data : binDatas) {
			value.append(data);
		}
		afterColumnBuilder.setValue(value.toString());
		rowDataBuilder.addAfterColumns(afterColumnBuilder.build());
		Expression expression = update.getWhere();
		// Before columns come from the UPDATE's WHERE, exactly as for an ordinary update.
		buildBeforeColumns(rowDataBuilder, expression, tableInfo, baseConfig);
		return rowDataBuilder;
	}	

	
	/**
	 * 编译新值列
	 * @param rowDataBuilder
	 * @param colList
	 * @param values
	 * @param tableInfo
	 */
	public static void buildAfterColumns(CDCEntry.RowData.Builder rowDataBuilder, List<?> colList, List<?> values, TableInfo tableInfo, SourceConfig baseConfig){
		// colList and values must line up index for index; values needs at least as many entries
		// as colList.
		for (int i = 0; i < colList.size(); i++) {
			Column column = (Column) colList.get(i);
			String columnName = column.getColumnName().replace("\"", "");
			// Every named column must exist in TableInfo, since its key flag and type are read
			// without a check.
			ColumnInfo columnInfo = tableInfo.getColumns().get(columnName);
			CDCEntry.Column.Builder afterColumnBuilder = CDCEntry.Column.newBuilder();
			afterColumnBuilder.setIsKey(columnInfo.isPrimaryKey());
			afterColumnBuilder.setName(columnName);
			int columnType = columnInfo.getColumnType();
			afterColumnBuilder.setSqlType(columnType);
			afterColumnBuilder.setUpdated(true);
			
			String value = getJSqlParserValue(values.get(i));
			// A SQL NULL literal maps to null in getJSqlParserValue, so it sets the null flag and
			// no value.
			if (value == null){
				afterColumnBuilder.setIsNull(true);
			} else {
				// Only date and time types are reformatted; numbers and strings keep the text
				// getJSqlParserValue produced.
				if (columnType == Types.TIMESTAMP || columnType == Types.DATE || columnType == Types.TIME
						|| columnType == ORACLE_TIMESTAMPTZ || columnType == ORACLE_TIMESTAMPLTZ){
					value = getDateValue(value, columnType, baseConfig);
				}
				afterColumnBuilder.setValue(value);
			}
			rowDataBuilder.addAfterColumns(afterColumnBuilder.build());	
		}		
	}
	
	/**
	 * 编译原值列
	 * @param rowDataBuilder
	 * @param expression
	 * @param tableInfo
	 */
	public static void buildBeforeColumns(CDCEntry.RowData.Builder rowDataBuilder, Expression expression, TableInfo tableInfo, SourceConfig baseConfig){
		List<String[]> whereList = getWhereList(expression);
		// getWhereList collects conditions from the right end of the AND chain backwards, so
		// iterating in reverse restores written order: WHERE A=1 AND B=2 yields [B, A], which adds
		// A then B.
		for (int i = whereList.size() -1; i >= 0; i--) {
			String[] data = whereList.get(i);
			ColumnInfo columnInfo = tableInfo.getColumns().get(data[0]);
			CDCEntry.Column.Builder beforeColumnBuilder = CDCEntry.Column.newBuilder();
			beforeColumnBuilder.setIsKey(columnInfo.isPrimaryKey());
			beforeColumnBuilder.setName(data[0]);
			int columnType = columnInfo.getColumnType();
			beforeColumnBuilder.setSqlType(columnType);
			// Before columns are marked not updated, unlike after columns, which are always marked
			// updated.
			beforeColumnBuilder.setUpdated(false);
			
			String value = data[1];
			// A null value here comes from an IS NULL condition, or from an unrecognised condition
			// whose column name is empty.
			if (value == null){
				beforeColumnBuilder.setIsNull(true);	
			} else {
				if (columnType == Types.TIMESTAMP || columnType == Types.DATE || columnType == Types.TIME
						|| columnType == ORACLE_TIMESTAMPTZ || columnType == ORACLE_TIMESTAMPLTZ){
					value = getDateValue(value, columnType, baseConfig);
				}
				beforeColumnBuilder.setValue(value);
			}
			rowDataBuilder.addBeforeColumns(beforeColumnBuilder.build());	
		}
	}	
	
	/**
	 * 转换日期字段
	 * @param value
	 * @param columnType
	 * @param baseConfig
	 * @return
	 */
	public static String getDateValue(String value, int columnType, SourceConfig baseConfig){
		// Without a config there are no target patterns, so the source text is returned unchanged.
		if (value == null || baseConfig == null){
			return value;
		}
		
		try {
			// A trailing dot is dropped, so "2020-01-02 03:04:05." becomes "2020-01-02 03:04:05".
			if (value.endsWith(".")){
				value = value.substring(0, value.length() - 1);
			}
			SimpleDateFormat sdf = null;
			if (columnType == Types.TIMESTAMP || columnType == ORACLE_TIMESTAMPTZ || columnType == ORACLE_TIMESTAMPLTZ) {
				String[] arr = value.split(" ");
				String timezone = null;
				// Three space-separated parts mean a zone suffix: "2020-01-02 03:04:05.1 +08:00"
				// gives the zone "+0800" and the value "2020-01-02 03:04:05.1".
				boolean hasTimezone = (arr.length == 3);
				if (hasTimezone){
					timezone = arr[2].replace(":", "");
					value = new StringBuilder(arr[0]).append(' ').append(arr[1]).toString();
				}
				
				// Timestamp.valueOf accepts only yyyy-mm-dd hh:mm:ss[.f...]; any other text
				// throws, is caught below, and the partly trimmed value is returned.
				Timestamp ts = Timestamp.valueOf(value);
				TimestampDataFormat tsdf = new TimestampDataFormat(baseConfig.getDatetimeFormat());
				if (hasTimezone){
					// The stripped zone is appended after the formatted time, so the offset
					// survives reformatting.
					return new StringBuilder(tsdf.format(ts)).append(' ').append(timezone).toString();
				} else {
					return tsdf.format(ts);
				}
			} else if (columnType == Types.DATE){
				// A DATE value may carry a time of day; without a space it is parsed as date only,
				// e.g. "2020-01-02".
				if (value.indexOf(' ') > -1) {
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				} else {
					sdf = new SimpleDateFormat("yyyy-MM-dd");
				}
				Date date = sdf.parse(value);
				// The parsed Date is re-rendered with the configured date pattern, so a time part
				// is kept only if that pattern includes one.
				sdf = new SimpleDateFormat(baseConfig.getDateFormat());
				return sdf.format(date);
			} else if (columnType == Types.TIME) {
				sdf = new SimpleDateFormat("HH:mm:ss");
				Date date = sdf.parse(value);
				sdf = new SimpleDateFormat(baseConfig.getTimeFormat());
				return sdf.format(date);
			} else {
				// An unrecognised type is logged and the value returned as is.
				logger.warn("无法识别的日期类型：" + columnType);
			}
		} catch (Exception e) {
			logger.warn("转换数据库日期错误", e);
		}
		// Reached after a logged warning or a parse failure; the value may already have lost its
		// trailing dot or zone suffix.
		return value;
	}
	

	/**
	 * 获取PKColumn列表
	 * @param expression
	 * @return
	 */
	public static List<String[]> getWhereList(Expression expression){
		List<String[]> whereList = new ArrayList<>();
		// For the left-nested chain ((A=1 AND B=2) AND C IS NULL), the loop adds C, then B, and A
		// is added after the loop, giving [C, B, A].
		while (expression instanceof AndExpression){
			AndExpression andExpression = (AndExpression) expression;
			expression = andExpression.getLeftExpression();
			String[] right = getSimpleExpression(andExpression.getRightExpression());
			whereList.add(right);
		}
		String[] simpleExpression = getSimpleExpression(expression);
		whereList.add(simpleExpression);
		return whereList;
	}
	
	/**
	 * 获取简单表达式
	 * @param expression
	 * @return
	 */
	public static String[] getSimpleExpression(Expression expression){
		String columnName = null;
		String value = null;
		// Only column = value and column IS NULL conditions are understood, and the result is
		// always the pair {columnName, value}.
		if (expression instanceof EqualsTo) {
			EqualsTo equalsTo = (EqualsTo) expression;
			columnName = getExpressionString(equalsTo.getLeftExpression());
			value = getJSqlParserValue(equalsTo.getRightExpression());
		} else if (expression instanceof IsNullExpression) {
			IsNullExpression isNullExpression = (IsNullExpression) expression;
			// The value stays null, which marks the before column as null.
			columnName = getExpressionString(isNullExpression.getLeftExpression());
		} else {
			// The exception is created only to give the log a stack trace; it is not thrown, and
			// the pair returned has an empty column name and null value.
			UnsupportedException e = new UnsupportedException(expression.getClass().getCanonicalName());
			logger.error("无法识别的JSQLParser表达式Expression：{}", expression.getClass(), e);
			columnName = "";
		}

		return new String[]{columnName, value};		
	}
	
	/**
	 * 获取表达式的字符串值
	 * @param expression
	 * @return
	 */
	public static String getExpressionString(Expression expression){
		if (expression == null) {
		 return null;
		} else if (expression instanceof Column) {
		 return ((Column) expression).getColumnName().replace("\"", "");
		} else {
		 return expression.toString();
		}		
	}
	
	/**
	 * 获取JSqlParser表达式实际值
	 * @param obj
	 * @return
	 */
	public static String getJSqlParserValue(Object obj){
		if (obj == null) {
			return null;
		} else if (obj instanceof NullValue) {
			return null;
		} else if (obj instanceof StringValue) {
			// String literals use getNotExcapedValue instead of toString.
			return ((StringValue) obj).getNotExcapedValue();
		} else if (obj instanceof DoubleValue || obj instanceof LongValue){
			return obj.toString();
		} else if (obj instanceof Function){
			// The function's SQL text is handed to FuntionUtil, which determines the returned
			// string.
			return FuntionUtil.getFuntionStringValue(((Function) obj).toString());
		} else if (obj instanceof JdbcParameter) {
			// A bind placeholder has no value in the statement, so the literal "?" is returned.
			return "?";
		} else if (obj instanceof DateValue) {
			// The Z pattern adds the JVM default time zone's offset, so a date literal renders
			// like "2020-01-02 +0800".
			return new SimpleDateFormat("yyyy-MM-dd Z").format(((DateValue) obj).getValue());
		} else if (obj instanceof TimestampValue) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(((TimestampValue) obj).getValue());
		} else if (obj instanceof TimeValue) {
			return new SimpleDateFormat("HH:mm:ss Z").format(((TimeValue) obj).getValue());
		} else {
			 if (logger.isWarnEnabled()) {
				logger.warn("无法识别的JSqlParser类型：{\"class\":\"{}\", \"value\":\"{}\"}", obj.getClass().getCanonicalName(), obj.toString());
			}
			// Unknown expression types fall back to their SQL text after a warning.
			return obj.toString();
		}
	}
	
	/**
	 * 获取PairProperty
	 * @param key
	 * @param value
	 * @return
	 */
	public static CDCEntry.Pair getPairProperty(String key, String value) {
		// Both key and value are set directly on the builder.
		CDCEntry.Pair.Builder pairBuilder = CDCEntry.Pair.newBuilder();
		pairBuilder.setKey(key);
		pairBuilder.setValue(value);
		return pairBuilder.build();
	}
	
	/**
	 * Re-reads the row with the given query and writes every BLOB and CLOB column of the table
	 * into the builder's after columns; an empty query does nothing.
	 */
	public static void initUpdateWithLob(String sql, CDCEntry.RowData.Builder rowDataBuilder, TableInfo tableInfo, Connection conn) 
			throws SQLException, IOException{
		if (StringUtils.isEmpty(sql)){
			return;
		}
        
        // The statement is executed as given through JDBC, so a trailing semicolon is removed
        // first.
        if (sql.endsWith(";")){
            sql = sql.substring(0, sql.length() - 1);
        }
        
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            // Only the first row of the result is used; an empty result leaves the builder
            // unchanged.
            if(rs.next()){
                Set<String> blobs = tableInfo.getBlobColumns();
                // One 1 KB buffer is reused for every read of every BLOB column.
                byte[] data = new byte[1024];
                for (String column : blobs) {
                    Blob blob = rs.getBlob(column);
                    if(blob != null){
                        StringBuilder value = new StringBuilder();
                        int len = 0;
                        InputStream in = blob.getBinaryStream();
                        while ((len = in.read(data)) != -1) {
                            // A short read is copied to an exact-length array so stale bytes from
                            // the previous read are not encoded: a 2500-byte BLOB read as 1024,
                            // 1024 and 452 bytes encodes exactly 2500 bytes.
                            if (len != data.length) {
                                byte[] temp = new byte[len];
                                System.arraycopy(data, 0, temp, 0, len);
                                value.append(ExtractUtils.byte2hex(temp));
                            } else {
                                value.append(ExtractUtils.byte2hex(data));
                            }
                        }
                        in.close();
                        initUpdateWithLobValue(rowDataBuilder, tableInfo, column, value.toString());
                    } else {
                        // A null BLOB still passes through the merge, so an existing after column
                        // is flagged null and a missing one is added as null.
                        initUpdateWithLobValue(rowDataBuilder, tableInfo, column, null);
                    }
                }
                
                // CLOB columns are read as plain strings, with no encoding.
                Set<String> clobs = tableInfo.getClobCloumns();
                for (String column : clobs) {  
                    String value  = rs.getString(column);
                    initUpdateWithLobValue(rowDataBuilder, tableInfo, column, value);
                }
            }
        } catch (SQLException e) {
            // SQL errors reach the caller unchanged; the finally block still closes the result
            // set, then the statement.
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    // A failure to close is thrown from the finally block and replaces any
                    // exception already in flight.
                    throw e;
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    throw e;
                }
            }
        }
	}
	
	/**
	 * Merges one LOB value into the after columns, updating an existing column of the same name or
	 * appending a new one.
	 */
	private static void initUpdateWithLobValue(CDCEntry.RowData.Builder rowDataBuilder, TableInfo tableInfo, String colName, String value){
        List<CDCEntry.Column.Builder> afterCols =  rowDataBuilder.getAfterColumnsBuilderList();
        boolean hasCol = false;
        // Every after column with a matching name is updated, not just the first.
        for (CDCEntry.Column.Builder builder : afterCols) {
            if(colName.equals(builder.getName())){
                hasCol = true;
                // A null value only sets the null flag; a value already on the builder is left as
                // it was.
                if(value == null){
                    builder.setIsNull(true);
                } else {
                    builder.setValue(value);
                }
            }
        }
        // An absent column is added as updated, with its key flag and type from TableInfo, which
        // must contain it.
        if (!hasCol){
            ColumnInfo columnInfo = tableInfo.getColumns().get(colName);
            CDCEntry.Column.Builder afterColumnBuilder = CDCEntry.Column.newBuilder();
            afterColumnBuilder.setIsKey(columnInfo.isPrimaryKey());
            afterColumnBuilder.setName(colName);
            int columnType = columnInfo.getColumnType();
            afterColumnBuilder.setSqlType(columnType);
            afterColumnBuilder.setUpdated(true);
            if(value == null){
                afterColumnBuilder.setIsNull(true);
            } else {                                
                afterColumnBuilder.setValue(value);    
            }
            rowDataBuilder.addAfterColumns(afterColumnBuilder.build());    
        }
    }
}
