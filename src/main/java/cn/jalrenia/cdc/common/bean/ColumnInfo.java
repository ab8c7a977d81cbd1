/*
 * Holds the metadata of one table column: its table, name, label, type code and type name, Java
 * class, display size, precision, scale, and the nullable, read-only and primary-key flags. Only
 * the name, type code and primary-key flag can be read back through getters here.
 */
package cn.jalrenia.cdc.common.bean;

/**
 * 表的列信息
 */
public class ColumnInfo {

	private String tableName;
	private String columnName;
	private String columnLabel;
	/**
	 * Numeric type code, kept apart from the textual type name in columnTypeName.
	 */
	private int columnType;
	private String columnTypeName;
	private String columnClassName;
	private int columnDisplaySize;
	private int precision;
	private int scale;
	private boolean nullable;
	private boolean readOnly;
	private boolean primaryKey;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getColumnType() {
		return columnType;
	}

	public void setColumnType(int columnType) {
		this.columnType = columnType;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setColumnLabel(String columnLabel) {
		this.columnLabel = columnLabel;
	}

	public void setColumnTypeName(String columnTypeName) {
		this.columnTypeName = columnTypeName;
	}

	public void setColumnClassName(String columnClassName) {
		this.columnClassName = columnClassName;
	}

	public void setColumnDisplaySize(int columnDisplaySize) {
		this.columnDisplaySize = columnDisplaySize;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
