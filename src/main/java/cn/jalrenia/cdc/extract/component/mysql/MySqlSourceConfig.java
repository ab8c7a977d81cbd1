/*
 * Holds the MySQL or MariaDB source settings as bean properties: server address, the server id
 * used for the dump, charset, how to choose the dump start, and switches that drop DML or DCL
 * queries or tables that cannot be read.
 */
package cn.jalrenia.cdc.extract.component.mysql;

import cn.jalrenia.cdc.extract.component.SourceConfig;

import java.net.InetSocketAddress;

/**
 * MySQL/MariaDB数据源配置, 取值见conf/&lt;id&gt;/extract.properties
 */
public class MySqlSourceConfig extends SourceConfig {
	/** 数据库地址, host:port */
	private String address;
	/** dump时使用的server_id, 须与主库及其他从库不同 */
	private long slaveId;
	private String charset = "UTF-8";
	/** 0-最早, 2-指定binlog位置, 3-指定时间, 其他-当前位置 */
	private int startLevel = 1;
	private String startPosition;
	private String startDate;
	private boolean filterQueryDml;
	private boolean filterQueryDcl;
	private boolean filterTableError;

	/**
	 * Splits at the last colon, so "db1:3306" gives db1 and 3306 and "::1:3306" gives ::1 and
	 * 3306. A value without a colon throws StringIndexOutOfBoundsException, and a non-numeric port
	 * throws NumberFormatException.
	 */
	public InetSocketAddress getInetSocketAddress() {
		int colon = address.lastIndexOf(':');
		return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getSlaveId() {
		return slaveId;
	}

	public void setSlaveId(long slaveId) {
		this.slaveId = slaveId;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public int getStartLevel() {
		return startLevel;
	}

	public void setStartLevel(int startLevel) {
		this.startLevel = startLevel;
	}

	public String getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(String startPosition) {
		this.startPosition = startPosition;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public boolean isFilterQueryDml() {
		return filterQueryDml;
	}

	public void setFilterQueryDml(boolean filterQueryDml) {
		this.filterQueryDml = filterQueryDml;
	}

	public boolean isFilterQueryDcl() {
		return filterQueryDcl;
	}

	public void setFilterQueryDcl(boolean filterQueryDcl) {
		this.filterQueryDcl = filterQueryDcl;
	}

	public boolean isFilterTableError() {
		return filterTableError;
	}

	public void setFilterTableError(boolean filterTableError) {
		this.filterTableError = filterTableError;
	}
}
