/*
 * Pairs a source identity with its entry position; the identity can be set but not read back here.
 */
package cn.jalrenia.cdc.extract.component.mysql.position;

/**
 * 数据源标识及其位点
 */
public class LogPosition {
	private LogIdentity identity;
	private EntryPosition postion;

	public EntryPosition getPostion() {
		return postion;
	}

	public void setPostion(EntryPosition postion) {
		this.postion = postion;
	}

	public void setIdentity(LogIdentity identity) {
		this.identity = identity;
	}
}
