/*
 * Buffers redo fragments per transaction id until the transaction commits or rolls back.
 * addSQLSegment and addLobData create the TransactionUnit on first sight through getOrCreate and
 * file each fragment under a row key inside it, while writeLobData only appends to a LOB unit that
 * an earlier addLobData created for that table. transCommit hands the whole unit out and drops it,
 * transRollback drops it, and getEarliestSCN scans the start SCNs of the units still held.
 */
package cn.jalrenia.cdc.extract.component.oracle.common;

import cn.jalrenia.cdc.extract.component.oracle.bean.CDCEnumType;
import cn.jalrenia.cdc.extract.component.oracle.bean.LobUnitWhereClauseKey;
import cn.jalrenia.cdc.extract.component.oracle.bean.LobsUnit;
import cn.jalrenia.cdc.extract.component.oracle.bean.RowUnit;
import cn.jalrenia.cdc.extract.component.oracle.bean.TransactionUnit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 事务缓存：按事务ID缓存未提交事务的重做语句片段，提交时整体取出，回滚时丢弃
 */
public class StoreCache {
	// 事务ID -> 事务单元
	private final Map<String, TransactionUnit> transUnits = new LinkedHashMap<String, TransactionUnit>();

	private TransactionUnit getOrCreate(String transId, long scn) {
		TransactionUnit unit = transUnits.get(transId);
		if (unit == null) {
			unit = new TransactionUnit(transId);
			transUnits.put(transId, unit);
		}
		unit.setStartSCN(scn);
		return unit;
	}

	// 同一行(RS_ID$SSN)的续行片段(CSF=1)拼接到同一RowUnit
	private void addRowUnit(TransactionUnit unit, String rowId, CDCEnumType.ViewOperation op, long scn, String tableName, String sql, int type, LobUnitWhereClauseKey key) {
		// Row units are keyed by rowId, so fragments sharing a key append to one unit in arrival
		// order. A new unit takes the transaction's next row index, which fixes its place among
		// the rows, and keeps the op, SCN, table, type and where key of its first fragment only.
		RowUnit rowUnit = unit.getDatas().get(rowId);
		if (rowUnit == null) {
			rowUnit = new RowUnit(rowId, op);
			rowUnit.setScn(scn);
			rowUnit.setTableName(tableName);
			rowUnit.setType(type);
			rowUnit.setWhereClauseKey(key);
			rowUnit.setIndex(unit.getIncrementRowUnitIndex());
			unit.getDatas().put(rowId, rowUnit);
		}
		rowUnit.append(sql);
	}

	public void addSQLSegment(String transId, long scn, String tableName, String rowId, String sqlRedo, CDCEnumType.ViewOperation op, long timestamp) {
		TransactionUnit unit = getOrCreate(transId, scn);
		// Only SQL fragments move the last SQL SCN; LOB locator and write calls leave it
		// unchanged.
		unit.setLastSqlScn(scn);
		addRowUnit(unit, rowId, op, scn, tableName, sqlRedo, RowUnit.TYPE_SQL, null);
	}

	/**
	 * LOB定位语句(SELECT_LOB_LOCATOR)：登记该表LOB数据的行与列，返回其where条件键，无法识别时为null
	 */
	public LobUnitWhereClauseKey addLobData(String transId, long scn, String tableName, boolean complete, String sqlRedo, long timestamp) {
		TransactionUnit unit = getOrCreate(transId, scn);
		LobsUnit lobsUnit = unit.getLobDatas().get(tableName);
		if (lobsUnit == null) {
			lobsUnit = new LobsUnit(tableName);
			unit.getLobDatas().put(tableName, lobsUnit);
		}
		// The key comes from the table's LobsUnit, which is created on the table's first locator
		// and then reused for later locators and writes.
		LobUnitWhereClauseKey key = lobsUnit.declare(scn, sqlRedo);
		if (key != null) {
			// The row key is the table name, "$" and the key's generated row id, so repeated
			// locators for the same row of one table fall into one row unit; a null key creates no
			// row unit and null goes back to the caller.
			addRowUnit(unit, tableName + "$" + key.generateRowId(), CDCEnumType.ViewOperation.SELECT_LOB_LOCATOR, scn, tableName, null, lobsUnit.getLobType(), key);
		}
		return key;
	}

	/**
	 * LOB写入语句(LOB_WRITE)：数据追加到该表最近定位的LOB
	 */
	public void writeLobData(String transId, long scn, String tableName, boolean complete, String sqlRedo, long timestamp) {
		// Looks up without creating: a write for an unknown transaction, or for a table with no
		// earlier locator, is dropped without error.
		TransactionUnit unit = transUnits.get(transId);
		LobsUnit lobsUnit = unit == null ? null : unit.getLobDatas().get(tableName);
		if (lobsUnit != null) {
			lobsUnit.addData(scn, sqlRedo, complete);
		}
	}

	/**
	 * 提交事务：取出并移除事务单元；未缓存任何数据的事务返回null
	 */
	public TransactionUnit transCommit(String transId, long commitScn, long startTime, long endTime) {
		// remove returns null for an id never buffered or already committed or rolled back, so
		// committing the same id twice gives null the second time.
		TransactionUnit unit = transUnits.remove(transId);
		if (unit != null) {
			unit.setCommitSCN(commitScn);
			unit.setEndTime(endTime);
		}
		return unit;
	}

	public void transRollback(String transId) {
		transUnits.remove(transId);
	}

	public TransactionUnit getTransUnit(String transId) {
		return transUnits.get(transId);
	}

	/**
	 * 未提交事务中最早的SCN，无未提交事务时为null
	 */
	public Long getEarliestSCN() {
		Long earliest = null;
		for (TransactionUnit unit : transUnits.values()) {
			// A linear scan over every held unit: start SCNs 500 and 300 give 300.
			if (earliest == null || unit.getStartSCN() < earliest) {
				earliest = unit.getStartSCN();
			}
		}
		return earliest;
	}
}
