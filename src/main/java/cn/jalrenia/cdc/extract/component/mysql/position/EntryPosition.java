/*
 * Bundles the current event position, the last transaction boundary and the event time in
 * milliseconds. LogEventConvert serializes it with Gson into each entry header, and toString
 * yields the same JSON.
 */
package cn.jalrenia.cdc.extract.component.mysql.position;

import cn.jalrenia.cdc.extract.component.mysql.binlog.BinLogPosition;

import com.google.gson.Gson;

/**
 * Entry位点, 以JSON形式保存在Header.position中
 */
public class EntryPosition {
	/** 当前事件位点 */
	private BinLogPosition currentLogPosition;
	/** 最近的事务边界, 重启时从此处开始dump */
	private BinLogPosition clearTablesLogPosition;
	/** 事件时间(毫秒) */
	private Long timestamp;

	public EntryPosition(BinLogPosition currentLogPosition, BinLogPosition clearTablesLogPosition, Long timestamp) {
		this.currentLogPosition = currentLogPosition;
		this.clearTablesLogPosition = clearTablesLogPosition;
		this.timestamp = timestamp;
	}

	public BinLogPosition getCurrentLogPosition() {
		return currentLogPosition;
	}

	public BinLogPosition getClearTablesLogPosition() {
		return clearTablesLogPosition;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		// Builds a new Gson on each call; Gson's defaults leave null fields out of the output.
		return new Gson().toJson(this);
	}
}
