/*
 * Groups one transaction's row changes and LOB units by string key in insertion order, alongside
 * its start and commit SCN, end time, a running row index and the SCN of its latest SQL; getDatas
 * and getLobDatas return the maps themselves, so callers fill them directly.
 */
package cn.jalrenia.cdc.extract.component.oracle.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransactionUnit {

	private String key;

	private long endTime;

	private long startSCN;

	private long commitSCN;

	private long rowUnitIndex = 1;

	private long lastSqlScn = 0L;

	public TransactionUnit(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Map<String, RowUnit> getDatas() {
		return datas;
	}

	public Map<String, LobsUnit> getLobDatas() {
		return lobDatas;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartSCN() {
		return startSCN;
	}

	public void setStartSCN(long startSCN) {
		// Keeps the smallest positive SCN seen: while unset (0) any value is taken, afterwards
		// only a smaller positive one, so 500 then 300 then 800 leaves 300.
		if(this.startSCN == 0 || (startSCN > 0 && startSCN < this.startSCN)) {
			this.startSCN = startSCN;
		}
	}

	public long getCommitSCN() {
		return commitSCN;
	}

	public void setCommitSCN(long commitSCN) {
		this.commitSCN = commitSCN;
	}

	public long getRowUnitIndex() {
		return rowUnitIndex;
	}

	public void setRowUnitIndex(long rowUnitIndex) {
		this.rowUnitIndex = rowUnitIndex;
	}

	public long getIncrementRowUnitIndex() {
		// Pre-increments: the counter starts at 1, so the first call returns 2.
		rowUnitIndex++;
		return rowUnitIndex;
	}

	public long getLastSqlScn() {
		return lastSqlScn;
	}

	public void setLastSqlScn(long lastSqlScn) {
		this.lastSqlScn = lastSqlScn;
	}

	// Datas
	private Map<String, RowUnit> datas = new LinkedHashMap<String, RowUnit>();
	// LobDatas
	private Map<String, LobsUnit> lobDatas = new LinkedHashMap<String, LobsUnit>();
}
