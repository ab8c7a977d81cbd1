/*
 * Collects column names for one schema and table and returns them as fully qualified names.
 * addColumn refuses null or empty names but keeps duplicates, and getFullColumnNames prefixes each
 * stored name with the schema and table.
 */
package cn.jalrenia.cdc.extract.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TableConfigInfo {
	private final List<String> columns = new ArrayList<String>();
	private String schema;
	private String tableName;

	public TableConfigInfo(String schema, String tableName) {
		this.schema = schema;
		this.tableName = tableName;
	}

	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("{schema:").append(String.valueOf(this.schema)).append(", tableName:").append(this.tableName)
		        .append("}");
		return builder.toString();
	}

	public boolean addColumn(final String cname) {
		// Null or empty names return false and are not stored; a repeated name is added again.
		if (StringUtils.isEmpty(cname)) {
			return false;
		}
		return this.columns.add(cname);
	}

	public List<String> getFullColumnNames() {
		if (!this.columns.isEmpty()) {
			// For schema S, table T and column C the result is S.T.C; a null schema gives null.T.C
			// through string concatenation.
			final String pre = this.schema + '.' + this.tableName + '.';
			final List<String> newColumns = new ArrayList<String>();
			for (final String column : columns) {
				newColumns.add(pre + column);
			}
			return newColumns;
		}
		// This shared empty list cannot be modified, unlike the new list returned when columns
		// exist.
		return Collections.emptyList();
	}

	public void clearColumns() {
		this.columns.clear();
	}

	public String getSchema() {
		return this.schema;
	}

	public String getTableName() {
		return this.tableName;
	}
}
