/*
 * Holds a binlog position as a file name plus offsets; LogEventConvert builds these and Gson
 * serializes them inside EntryPosition.
 */
package cn.jalrenia.cdc.extract.component.mysql.binlog;

/**
 * binlog位点: 文件名, 事件结束位置(即下一事件的开始位置)及事件开始位置
 */
public class BinLogPosition {
	private String fileName;
	private Long position;
	private Long previousPosition;

	/**
	 * Leaves previousPosition null; LogEventConvert uses this form for transaction boundaries,
	 * where only one offset matters.
	 */
	public BinLogPosition(String fileName, Long position) {
		this.fileName = fileName;
		this.position = position;
	}

	public BinLogPosition(String fileName, Long position, Long previousPosition) {
		this(fileName, position);
		this.previousPosition = previousPosition;
	}

	public String getFileName() {
		return fileName;
	}

	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	public Long getPreviousPosition() {
		return previousPosition;
	}
}
