/*
 * Carries one row delivered to a subscriber as plain fields with getters and setters.
 */
package cn.jalrenia.cdc.dataservice.client;

import java.util.List;

/**
 * 一行订阅数据：操作类型(EventType的编号)、表名及按订阅列顺序的列值
 */
public class RowDataInfo {

	/**
	 * Kept as text, so it is compared as a string such as "1", not as a number.
	 */
	private String operType;

	private String tablename;

	/**
	 * Values may be of mixed types, one element per subscribed column.
	 */
	private List<Object> columnValues;

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public List<Object> getColumnValues() {
		return columnValues;
	}

	public void setColumnValues(List<Object> columnValues) {
		this.columnValues = columnValues;
	}
}
