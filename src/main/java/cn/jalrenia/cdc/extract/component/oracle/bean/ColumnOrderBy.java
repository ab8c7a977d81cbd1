/*
 * Immutable holder for one sort column: its name, an index and its direction, all fixed at
 * construction with no setters.
 */
package cn.jalrenia.cdc.extract.component.oracle.bean;

/**
 * 描述：SQL排序
 * 
 */
public class ColumnOrderBy {
	private String columnName;
	private int index;
	/**
	 * true表示asc，false表示desc
	 */
	private boolean asc;
	public ColumnOrderBy(String columnName, int index, boolean asc) {
		this.columnName = columnName;
		this.index = index;
		this.asc = asc;
	}
	public String getColumnName() {
		return columnName;
	}
	public int getIndex() {
		return index;
	}
	public boolean isAsc() {
		return asc;
	}
}
