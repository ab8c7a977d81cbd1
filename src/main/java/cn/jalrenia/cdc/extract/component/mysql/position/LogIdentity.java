/*
 * Identifies a source by its address and the server id used for the dump; the fields have no
 * getters.
 */
package cn.jalrenia.cdc.extract.component.mysql.position;

import java.net.InetSocketAddress;

/**
 * 数据源标识: 数据库地址及slaveId
 */
public class LogIdentity {
	private InetSocketAddress sourceAddress;
	private Long slaveId;

	public LogIdentity(InetSocketAddress sourceAddress, Long slaveId) {
		this.sourceAddress = sourceAddress;
		this.slaveId = slaveId;
	}
}
