/*
 * Caches column definitions per table, keyed by the quoted schema.table name that is also placed
 * into the show columns query; an entry loads on first use and stays until clear removes it.
 */
package cn.jalrenia.cdc.extract.component.mysql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表结构缓存: 每列为show columns的一行(Field, Type, Null, Key, Default, Extra)
 */
public class TableMetaCache {
	private final MysqlConnection connection;
	private final Map<String, List<String[]>> fields = new ConcurrentHashMap<>();

	public TableMetaCache(MysqlConnection connection) {
		this.connection = connection;
	}

	public List<String[]> getFields(String schema, String table) throws IOException {
		String name = name(schema, table);
		List<String[]> result = fields.get(name);
		if (result == null) {
			// Values arrive as one flat list, six per column, so 12 values become two String[6]
			// rows.
			List<String> values = connection.query("show columns from " + name).getFieldValues();
			result = new ArrayList<>();
			for (int i = 0; i < values.size(); i += 6) {
				result.add(values.subList(i, i + 6).toArray(new String[6]));
			}
			fields.put(name, result);
		}
		return result;
	}

	/**
	 * DDL后清除该表的缓存
	 */
	public void clear(String schema, String table) {
		fields.remove(name(schema, table));
	}

	private static String name(String schema, String table) {
		// Quotes both parts: schema db and table t1 give `db`.`t1`.
		return "`" + schema + "`.`" + table + "`";
	}
}
