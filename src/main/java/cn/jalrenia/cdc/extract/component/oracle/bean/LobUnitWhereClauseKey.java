/*
 * Identifies one LOB column of one row by pairing a where clause with a column name, and serves as
 * a map key whose equality and hash both come from the two strings joined together.
 */
package cn.jalrenia.cdc.extract.component.oracle.bean;

public class LobUnitWhereClauseKey {
	//where条件
	private String whereClause;
	//LOB列名称
	private String columnName;
	public LobUnitWhereClauseKey() {
	}
	public LobUnitWhereClauseKey(String whereClause, String columnName) {
		this.whereClause = whereClause;
		this.columnName = columnName;
	}
	public String getWhereClause() {
		// A null field is replaced by "" on first read, so equals, hashCode and generateRowId
		// never see null; toString reads the fields directly and can still print null.
		if(whereClause == null) {
			whereClause = "";
		}
		return whereClause;
	}
	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}
	public String getColumnName() {
		if(columnName == null) {
			columnName = "";
		}
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	/**
	 * 描述：生成一个回溯的Key
	 */
	public String generateRowId() {
		// For example where clause " where ID = 1" and column "DATA" give " where ID = 1$DATA".
		return getWhereClause() + "$" + getColumnName();
	}
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof LobUnitWhereClauseKey)) {
			return false;
		}
		LobUnitWhereClauseKey target = (LobUnitWhereClauseKey) obj;
		return (getWhereClause() + getColumnName()).equals((target.getWhereClause() + target.getColumnName()));
	}
	@Override
	public int hashCode() {
		return (getWhereClause() + getColumnName()).hashCode();
	}
	@Override
	public String toString() {
		return "{whereClause=" + whereClause + ",columnName=" + columnName + "}";
	}
}
