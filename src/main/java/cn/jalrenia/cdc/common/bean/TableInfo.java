/*
 * Describes one database table: schema and name, columns keyed by name in insertion order, primary
 * key column names, and sets of CLOB and BLOB column names. Key state lives in two places, the
 * pkColumnNames set and each ColumnInfo's primary key flag. The add methods update both, but
 * removeColumn changes only the column map.
 */
package cn.jalrenia.cdc.common.bean;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TableInfo {
	private String schema;
	private String tableName;
	//key 为 column name
	private Map<String, ColumnInfo> columns = new LinkedHashMap<String,ColumnInfo>();
	private Set<String> pkColumnNames = new LinkedHashSet<String>();
	/**
	 * No method here adds to this set; callers reach it through getClobCloumns, which returns the
	 * set itself. The same holds for blobColumns.
	 */
	private Set<String> clobCloumns = new LinkedHashSet<String>();
	private Set<String> blobColumns = new LinkedHashSet<String>();
	public TableInfo(){
	}
	public TableInfo(String schema,String tableName){
		this.schema = schema;
		this.tableName = tableName;
	}
	/**
	 * Copies schema, name, columns and primary keys, but not the CLOB or BLOB sets. The ColumnInfo
	 * objects are shared, so changing one changes both tables.
	 */
	public TableInfo newSameEntry(){
		TableInfo clone = new TableInfo();
		clone.setSchema(this.schema);
		clone.setTableName(this.tableName);
		clone.addColumns(this.columns);
		clone.addAllPkColumn(this.pkColumnNames);
		return clone;
	}
	public String getFullName(){
		// Schema "hr" and table "emp" give hr.emp; a null or empty schema yields just the table
		// name.
		if(StringUtils.isNotEmpty(this.schema)){
			return this.schema + "." + this.tableName;
		}
		return this.tableName;
	}
	/**
	 * This is the live set, so changes made by callers affect this table.
	 */
	public Set<String> getPkColumnNames() {
		return pkColumnNames;
	}
	/**
	 * A key named before its column is added is recorded in the set, but addColumn will not later
	 * set that column's flag.
	 */
	public void addPkColumn(String columnName){
		if(columnName != null){
			pkColumnNames.add(columnName);
			ColumnInfo columnInfo = columns.get(columnName);
			if(columnInfo != null){
				columnInfo.setPrimaryKey(true);
			}
		}
	}
	public void addAllPkColumn(Collection<String> columnNames){
		if(columnNames == null || columnNames.isEmpty()){
			return;
		}
		for(String columnName:columnNames){
			this.addPkColumn(columnName);
		}
	}
	
	public String getSchema() {
		return schema;
	}
	public void setSchema(String schema) {
		this.schema = schema;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public void addColumn(ColumnInfo columnInfo){
		if(columnInfo != null){
			// A column with the same name replaces the earlier one, but the name stays in
			// pkColumnNames even if the new column is not a key.
			columns.put(columnInfo.getColumnName(), columnInfo);
			if(columnInfo.isPrimaryKey()){
				pkColumnNames.add(columnInfo.getColumnName());
			}
		}
	}
	public void addColumns(Collection<ColumnInfo> columnInfos){
		if(columnInfos == null || columnInfos.isEmpty()){
			return;
		}
		for(ColumnInfo columnInfo:columnInfos){
			this.addColumn(columnInfo);
		}
	}
	public void addColumns(Map<String, ColumnInfo> columnInfos){
		if(columnInfos == null || columnInfos.isEmpty()){
			return;
		}
		for(Iterator<Map.Entry<String, ColumnInfo>> iter = columnInfos.entrySet().iterator(); iter.hasNext();){
			Map.Entry<String, ColumnInfo> entry = iter.next();
			// The map key, not ColumnInfo's own name, decides the column name here.
			columns.put(entry.getKey(),entry.getValue());
			if(entry.getValue().isPrimaryKey()){
				pkColumnNames.add(entry.getKey());
			}
		}
	}
	public void removeColumn(String columnName){
		// The name stays in pkColumnNames, so a removed key column still appears there.
		this.columns.remove(columnName);
	}
	
	public Map<String, ColumnInfo> getColumns() {
		return columns;
	}
	public int getColumnCount(){
		return this.columns.size();
	}
	
	public boolean hasClob(){
		return !this.clobCloumns.isEmpty();
	}
	public boolean hasBlob(){
		return !this.blobColumns.isEmpty();
	}
	/**
	 * Returns true at the first name found among the CLOB columns, skipping null entries. It
	 * returns false for a null or empty collection, or when the table has no CLOB columns.
	 */
	public boolean containsClobAtLeastOne(Collection<String> collection){
		if(this.hasClob() && collection != null && !collection.isEmpty()){
			for(Iterator<String> iter = collection.iterator(); iter.hasNext();){
				String value = iter.next();
				if(value != null && this.clobCloumns.contains(value)){
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * Same test against the BLOB columns.
	 */
	public boolean containsBlobAtLeastOne(Collection<String> collection){
		if(this.hasBlob() && collection != null && !collection.isEmpty()){
			for(Iterator<String> iter = collection.iterator(); iter.hasNext();){
				String value = iter.next();
				if(value != null && this.blobColumns.contains(value)){
					return true;
				}
			}
			return false;
		}
		return false;
	}
	public Set<String> getClobCloumns() {
		return clobCloumns;
	}
	public Set<String> getBlobColumns() {
		return blobColumns;
	}


	
}
