/*
 * Records the moment a client disconnected, with its client id, extract id, two last-use times and
 * an untyped referenced object. Each field is a plain get/set property.
 */
package cn.jalrenia.cdc.dataservice.model;

public class TimeRef {
	//客户端断开时槽时间
	private long disconnectTime;
	
	//客户端ID
	private String clientId;
	
	//主动断开连接时的抽取进程ID
	private String extractId;
	
	//最后使用时间
	private long refLastUseTime;
	
	//订阅的最后使用时间
	private long subLastUseTime;
	//引用对象
	private Object ref;
	
	/**
	 * Leaves every time at 0 and every reference null.
	 */
	public TimeRef() {
		
	}
	
	/**
	 * Stamps disconnectTime with the current clock in milliseconds, so the disconnect moment is
	 * taken when the object is built rather than passed in.
	 */
	public TimeRef(String extractId, String clientId,long refLastUseTime,long subLastUseTime,Object ref) {
		this.clientId = clientId;
		this.extractId = extractId;
		this.disconnectTime = System.currentTimeMillis();
		this.refLastUseTime = refLastUseTime;
		this.subLastUseTime = subLastUseTime;
		this.ref = ref;
	}

	public long getDisconnectTime() {
		return disconnectTime;
	}
	public void setDisconnectTime(long disconnectTime) {
		this.disconnectTime = disconnectTime;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getExtractId() {
		return extractId;
	}
	public void setExtractId(String extractId) {
		this.extractId = extractId;
	}

	public long getRefLastUseTime() {
		return refLastUseTime;
	}


	public void setRefLastUseTime(long refLastUseTime) {
		this.refLastUseTime = refLastUseTime;
	}

	public Object getRef() {
		return ref;
	}
	public void setRef(Object ref) {
		this.ref = ref;
	}

	public long getSubLastUseTime() {
		return subLastUseTime;
	}

	public void setSubLastUseTime(long subLastUseTime) {
		this.subLastUseTime = subLastUseTime;
	}
	
}
