/*
 * Turns decoded MySQL binlog events into CDCEntry entries. parse dispatches on event type:
 * transaction boundaries become TRANSACTIONBEGIN or TRANSACTIONEND, row events are filtered by
 * schema and table and expanded into column images using TableMetaCache, and query events are
 * classified by regex as DDL, DML or DCL. Each entry header carries a JSON position that includes
 * clearTablesLogPosition, which parse advances at every boundary, so events must arrive in binlog
 * order. The setters must be called before parsing.
 */
package cn.jalrenia.cdc.extract.component.mysql;

import cn.jalrenia.cdc.common.utils.ExtractUtils;
import cn.jalrenia.cdc.extract.Extract;
import cn.jalrenia.cdc.extract.component.mysql.binlog.BinLogPosition;
import cn.jalrenia.cdc.extract.component.mysql.position.EntryPosition;
import cn.jalrenia.cdc.protocol.CDCEntry;

import com.google.gson.Gson;
import com.taobao.tddl.dbsync.binlog.LogEvent;
import com.taobao.tddl.dbsync.binlog.event.QueryLogEvent;
import com.taobao.tddl.dbsync.binlog.event.RowsLogBuffer;
import com.taobao.tddl.dbsync.binlog.event.RowsLogEvent;
import com.taobao.tddl.dbsync.binlog.event.TableMapLogEvent;
import com.taobao.tddl.dbsync.binlog.event.UnknownLogEvent;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * binlog事件转换为Entry: BEGIN/COMMIT/XID为事务边界, 行事件为ROWDATA, DDL/DML/DCL语句按配置输出, 其他事件返回null
 */
public class LogEventConvert {
	/**
	 * Captures the table after CREATE, ALTER, DROP, TRUNCATE or RENAME TABLE, skipping TEMPORARY
	 * and IF [NOT] EXISTS: "ALTER TABLE `db`.`t1` ADD c INT" captures "`db`.`t1`".
	 */
	private static final Pattern DDL = Pattern.compile("^\\s*(?:create|alter|drop|truncate|rename)\\s+(?:temporary\\s+)?table\\s+(?:if\\s+(?:not\\s+)?exists\\s+)?([`\\w.$]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the target of INSERT or REPLACE [IGNORE] [INTO], UPDATE [IGNORE] or DELETE [IGNORE]
	 * FROM: "insert into t2 values (1)" captures "t2".
	 */
	private static final Pattern DML = Pattern.compile("^\\s*(?:(?:insert|replace)(?:\\s+ignore)?(?:\\s+into)?|update(?:\\s+ignore)?|delete(?:\\s+ignore)?\\s+from)\\s+([`\\w.$]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures no name, so DCL entries use the event's default database as schema.
	 */
	private static final Pattern DCL = Pattern.compile("^\\s*(?:grant|revoke|(?:create|drop|rename|alter)\\s+user|set\\s+password)\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * Width per integer base type, looked up after cutting the type at its first non-word
	 * character: "int(10) unsigned" gives "int", 32.
	 */
	private static final Map<String, Integer> UNSIGNED_BITS = Map.of("tinyint", 8, "smallint", 16, "mediumint", 24, "int", 32, "bigint", 64);

	private final Gson gson = new Gson();
	private Extract extract;
	private String serverId;
	private Charset charset;
	private boolean filterQueryDcl;
	private boolean filterQueryDml;
	private boolean filterQueryDdl;
	private boolean filterTableError;
	private TableMetaCache tableMetaCache;
	/** 最近的事务边界, 重启时从此处dump以重新读到Table_map事件 */
	private BinLogPosition clearTablesLogPosition;

	public CDCEntry.Entry parse(LogEvent event) throws IOException {
		// 未解码的事件(如seek时的行事件)
		if (event instanceof UnknownLogEvent) {
			return null;
		}
		switch (event.getHeader().getType()) {
		case LogEvent.QUERY_EVENT:
			return parseQuery((QueryLogEvent) event);
		case LogEvent.XID_EVENT:
			// The boundary is the end of the XID event, so a restart resumes after the commit.
			clearTablesLogPosition = position(event, event.getLogPos());
			return createEntry(event, CDCEntry.EntryType.TRANSACTIONEND).build();
		case LogEvent.WRITE_ROWS_EVENT_V1:
		case LogEvent.WRITE_ROWS_EVENT:
			return parseRows((RowsLogEvent) event, CDCEntry.EventType.INSERT);
		case LogEvent.UPDATE_ROWS_EVENT_V1:
		case LogEvent.UPDATE_ROWS_EVENT:
			return parseRows((RowsLogEvent) event, CDCEntry.EventType.UPDATE);
		case LogEvent.DELETE_ROWS_EVENT_V1:
		case LogEvent.DELETE_ROWS_EVENT:
			return parseRows((RowsLogEvent) event, CDCEntry.EventType.DELETE);
		default:
			return null;
		}
	}

	/**
	 * BEGIN and COMMIT are checked first, then DDL; dml.find runs only when DDL did not match, so
	 * a statement is never treated as both.
	 */
	private CDCEntry.Entry parseQuery(QueryLogEvent event) {
		String sql = event.getQuery();
		if ("BEGIN".equalsIgnoreCase(sql)) {
			// Records the event start, not its end, so a dump from here re-reads BEGIN and the
			// Table_map events after it: logPos 500 with length 80 gives 420.
			clearTablesLogPosition = position(event, event.getLogPos() - event.getEventLen());
			return createEntry(event, CDCEntry.EntryType.TRANSACTIONBEGIN).build();
		}
		if ("COMMIT".equalsIgnoreCase(sql)) {
			clearTablesLogPosition = position(event, event.getLogPos());
			return createEntry(event, CDCEntry.EntryType.TRANSACTIONEND).build();
		}
		Matcher ddl = DDL.matcher(sql);
		Matcher dml = DML.matcher(sql);
		boolean isDdl = ddl.find();
		if (isDdl || dml.find()) {
			// "`db`.`t1`" gives schema db and table t1; an unqualified "t2" takes the event's
			// default database.
			String[] names = (isDdl ? ddl : dml).group(1).replace("`", "").split("\\.");
			String schema = names.length > 1 ? names[0] : event.getDbName();
			String table = names[names.length - 1];
			if (isDdl) { // DDL自成事务, 并使表结构缓存失效
				clearTablesLogPosition = position(event, event.getLogPos());
				// The cache entry is dropped before the filter check, so even a filtered-out table
				// is re-read after DDL.
				if (tableMetaCache != null) {
					tableMetaCache.clear(schema, table);
				}
			}
			if ((isDdl ? filterQueryDdl : filterQueryDml) || !extract.getConfig().filter(schema, table, null)) {
				return null;
			}
			CDCEntry.RowChange.Builder rowChange = CDCEntry.RowChange.newBuilder().setIsDdl(isDdl).setSql(sql);
			if (isDdl) {
				// Every matched DDL, CREATE and DROP included, gets one row tagged ALTER holding
				// only the table name.
				rowChange.addRowDatas(CDCEntry.RowData.newBuilder().setTableName(table).setEventType(CDCEntry.EventType.ALTER));
			}
			return rowEntry(event, schema, rowChange);
		}
		// Other statements pass only when they match DCL and DCL is not filtered out.
		if (filterQueryDcl || !DCL.matcher(sql).find()) {
			return null;
		}
		return rowEntry(event, event.getDbName(), CDCEntry.RowChange.newBuilder().setSql(sql));
	}

	/**
	 * The filter runs before the metadata lookup, so excluded tables never cause a show columns
	 * query.
	 */
	private CDCEntry.Entry parseRows(RowsLogEvent event, CDCEntry.EventType eventType) throws IOException {
		TableMapLogEvent table = event.getTable();
		if (!extract.getConfig().filter(table.getDbName(), table.getTableName(), null)) {
			return null;
		}
		List<String[]> fields;
		try {
			fields = tableMetaCache.getFields(table.getDbName(), table.getTableName());
		} catch (IOException e) {
			// 表不存在或无权限
			if (filterTableError) {
				return null;
			}
			throw e;
		}
		CDCEntry.RowChange.Builder rowChange = CDCEntry.RowChange.newBuilder();
		RowsLogBuffer buffer = event.getRowsBuf(charset);
		while (buffer.nextOneRow(event.getColumns())) {
			CDCEntry.RowData.Builder rowData = CDCEntry.RowData.newBuilder().setTableName(table.getTableName()).setEventType(eventType);
			List<CDCEntry.Column> columns = parseColumns(buffer, table, event.getColumns(), fields, null);
			if (eventType == CDCEntry.EventType.INSERT) {
				rowData.addAllAfterColumns(columns);
			} else {
				rowData.addAllBeforeColumns(columns);
			}
			// 更新事件的后镜像紧随前镜像
			if (eventType == CDCEntry.EventType.UPDATE && buffer.nextOneRow(event.getChangeColumns())) {
				// Reads the after image with the changed-column bitmap and compares it with the
				// before columns to set the updated flags.
				rowData.addAllAfterColumns(parseColumns(buffer, table, event.getChangeColumns(), fields, columns));
			}
			rowChange.addRowDatas(rowData);
		}
		return rowEntry(event, table.getDbName(), rowChange);
	}

	/**
	 * Decodes only the columns present in the row bitmap; fields.get(i) relies on show columns
	 * listing columns in binlog order.
	 */
	private List<CDCEntry.Column> parseColumns(RowsLogBuffer buffer, TableMapLogEvent table, BitSet bits, List<String[]> fields, List<CDCEntry.Column> before) {
		List<CDCEntry.Column> columns = new ArrayList<>();
		TableMapLogEvent.ColumnInfo[] infos = table.getColumnInfo();
		for (int i = 0; i < infos.length; i++) {
			if (!bits.get(i)) {
				continue;
			}
			String[] field = fields.get(i);
			buffer.nextValue(field[0], i, infos[i].type, infos[i].meta, field[1].startsWith("binary") || field[1].startsWith("varbinary"));
			Serializable value = buffer.getValue();
			// binlog按有符号给出整数, unsigned列按列宽取无符号值
			int width = UNSIGNED_BITS.getOrDefault(field[1].replaceAll("\\W.*", ""), 0);
			if (field[1].contains("unsigned") && width > 0 && value instanceof Number && ((Number) value).longValue() < 0) {
				long signed = ((Number) value).longValue();
				// Adds 2^width to a negative value: int unsigned read as -1 gives 4294967295;
				// bigint uses the unsigned string, so -1 gives 18446744073709551615.
				value = width == 64 ? new BigInteger(Long.toUnsignedString(signed)) : BigInteger.valueOf(signed + (1L << width));
			}
			// text列以字节返回, 按字符集解码; 其他二进制值转为十六进制
			boolean text = value instanceof byte[] && field[1].contains("text");
			CDCEntry.Column.Builder column = CDCEntry.Column.newBuilder().setName(field[0]).setIsKey("PRI".equals(field[3]))
					.setSqlType(text ? Types.LONGVARCHAR : buffer.getJavaType()).setIsNull(buffer.isNull());
			if (value != null) {
				column.setValue(text ? new String((byte[]) value, charset) : value instanceof byte[] ? ExtractUtils.byte2hex((byte[]) value) : value.toString());
			}
			// True only when no before column has the same name, null flag and value: before id=1,
			// name=a and after id=1, name=b marks just name.
			column.setUpdated(before != null && before.stream().noneMatch(c -> c.getName().equals(field[0])
					&& c.getIsNull() == column.getIsNull() && c.getValue().equals(column.getValue())));
			columns.add(column.build());
		}
		return columns;
	}

	/**
	 * Binlog time is in seconds; the stored position holds event end and start, so logPos 1200
	 * with length 200 stores 1200 and 1000.
	 */
	private CDCEntry.Entry.Builder createEntry(LogEvent event, CDCEntry.EntryType entryType) {
		long when = event.getWhen() * 1000L;
		EntryPosition position = new EntryPosition(new BinLogPosition(event.getHeader().getLogFileName(), event.getLogPos(),
				event.getLogPos() - event.getEventLen()), clearTablesLogPosition, when);
		CDCEntry.Entry.Builder entry = CDCEntry.Entry.newBuilder();
		entry.getHeaderBuilder().setServerId(serverId).setExtractId(extract.getId()).setPosition(gson.toJson(position))
				.setEnCoding(charset.name()).setExtractTime(System.currentTimeMillis()).setExecuteTime(when)
				.setSourceType(CDCEntry.DBType.MYSQL).setEntryType(entryType);
		return entry;
	}

	private CDCEntry.Entry rowEntry(LogEvent event, String schemaName, CDCEntry.RowChange.Builder rowChange) {
		CDCEntry.Entry.Builder entry = createEntry(event, CDCEntry.EntryType.ROWDATA).setRowChange(rowChange);
		entry.getHeaderBuilder().setSchemaName(schemaName);
		return entry.build();
	}

	private BinLogPosition position(LogEvent event, long offset) {
		return new BinLogPosition(event.getHeader().getLogFileName(), offset);
	}

	public void setExtract(Extract extract) {
		this.extract = extract;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	public void setFilterQueryDcl(boolean filterQueryDcl) {
		this.filterQueryDcl = filterQueryDcl;
	}

	public void setFilterQueryDml(boolean filterQueryDml) {
		this.filterQueryDml = filterQueryDml;
	}

	public void setFilterQueryDdl(boolean filterQueryDdl) {
		this.filterQueryDdl = filterQueryDdl;
	}

	public void setFilterTableError(boolean filterTableError) {
		this.filterTableError = filterTableError;
	}

	/**
	 * parseRows requires this cache, while parseQuery skips clearing it when it is null.
	 */
	public void setTableMetaCache(TableMetaCache tableMetaCache) {
		this.tableMetaCache = tableMetaCache;
	}

	/**
	 * Seeds the boundary written into headers until the first BEGIN, COMMIT, XID or DDL arrives.
	 */
	public void setClearTablesLogPosition(BinLogPosition clearTablesLogPosition) {
		this.clearTablesLogPosition = clearTablesLogPosition;
	}
}
