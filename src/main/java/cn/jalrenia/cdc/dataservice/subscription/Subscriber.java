/*
 * Holds one subscriber's id, extract id, filter config and consume position as a mutable record.
 * ExtractDataMsgService reads the filter config for every row and takes the position object during
 * initialize.
 */
package cn.jalrenia.cdc.dataservice.subscription;

import cn.jalrenia.cdc.common.subcription.model.SubFilterConfig;
import cn.jalrenia.cdc.dataservice.position.ConsumePosition;

public class Subscriber {
	private String subId = null;
	private String extractId = null;
	private SubFilterConfig filterConfig = null;
	
	/**
	 * The same object is held by ExtractDataMsgService, which replaces its read and ack positions
	 * in place.
	 */
	private ConsumePosition position = null;
	
	/**
	 * Transient, so Gson and Java serialization skip it. It holds a System.nanoTime reading,
	 * useful only for comparing elapsed time.
	 */
	private transient long lastUseTime = 0;
	
	public Subscriber(String subId,String extractId) {
		this.subId = subId;
		this.extractId = extractId;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getExtractId() {
		return extractId;
	}

	public void setExtractId(String extractId) {
		this.extractId = extractId;
	}

	public SubFilterConfig getFilterConfig() {
		return filterConfig;
	}

	public void setFilterConfig(SubFilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	public ConsumePosition getPosition() {
		return position;
	}

	public void setPosition(ConsumePosition position) {
		this.position = position;
	}

	public void modifyLastUseTime() {
		this.lastUseTime = System.nanoTime();
	}

	public long getLastUseTime() {
		return lastUseTime;
	}

	
}
