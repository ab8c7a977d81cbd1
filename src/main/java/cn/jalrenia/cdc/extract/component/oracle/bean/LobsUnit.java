/*
 * Collects LOB data for one table from redo SQL: declare parses a "select <col> into loc_b/loc_c
 * ... where ... for update;" statement into a key and records the LOB type, then addData assembles
 * the following write statements, which may arrive in several segments, and stores the quoted
 * literal of each under that key. The current key, LOB type, segment buffer and expected write
 * offset are shared between the two calls, so addData has no effect until a declare has produced a
 * key.
 */
package cn.jalrenia.cdc.extract.component.oracle.bean;

import cn.jalrenia.cdc.extract.component.oracle.common.OracleMinerUtil;
import cn.jalrenia.cdc.extract.component.oracle.exception.OracleMinerException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LobsUnit {
	// for update;
	public static final String  FOR_UPDATE = "for update;";
	// select 
	public static final String  SELECT_INTO = "select ";
	// where 
	public static final String  WHERE = " where ";
	
	private static final Log logger = LogFactory.getLog(LobsUnit.class);
	
	private static final String errorMsg = "解析LOB数据信息异常，数据可能已经丢失";
	// 表名
	private String tableName;
	// 数据
	private Map<LobUnitWhereClauseKey, List<String>> datas = new LinkedHashMap<LobUnitWhereClauseKey, List<String>>();
	
	// 数据拼接器
	private StringBuffer builder = new StringBuffer();
	/**
	 * Key from the latest declare; null until one yields a key, or after a declare whose SQL holds
	 * no "select ", which makes addData ignore writes until the next declare.
	 */
	private LobUnitWhereClauseKey lastWhereClauseKey;
	private int lobType; // 2 -> clob, 1 -> blob
	
	// 下一个Offset
	private int nextPos = 0;
	
	public LobsUnit(String tableName) {
		if(StringUtils.isNotEmpty(tableName)) {
			this.tableName = tableName;
		} else {
			throw new NullPointerException("表名称为null或者为空");
		}
	}
	
	public LobUnitWhereClauseKey declare(long rowSCN, String sql) {
		// Each declare restarts offset tracking, so the first write after it is accepted at any
		// position.
		nextPos = 0;
		if(StringUtils.isNotEmpty(sql)) {
			lastWhereClauseKey = getWhereClauseKey(sql);
		} else {
			// An empty statement keeps the previous key, so later writes still go to the earlier
			// column.
			logger.warn("SEL_LOB_LOCATOR is empty.");
		}
		return lastWhereClauseKey;
	}
	
	public void addData(long rowSCN, String sqlSegment, boolean sqlEnd) {
		if(lastWhereClauseKey == null || StringUtils.isEmpty(sqlSegment)) {
			return;
		}
		// Segments are buffered until sqlEnd; the buffer is emptied before any check, so a
		// rejected statement never leaks into the next one.
		if(sqlEnd) {
			String wholeSql = null;
			if(builder.length() > 0) {
				wholeSql = builder.append(sqlSegment).toString().trim();
				builder.delete(0, builder.length());
			} else {
				wholeSql = sqlSegment.trim();
			}
			
			// Writes through the buffer of the other LOB type than the one declared are skipped.
			if(wholeSql.startsWith("buf_c") && lobType != RowUnit.TYPE_CLOB) {
				return;
			}
			if(wholeSql.startsWith("buf_b") && lobType != RowUnit.TYPE_BLOB) {
				return;
			}
			
			// The data runs from just after the first quote to the last quote before the final
			// "dbms_lob.write"; startIndex 0 means no quote was found.
			int startIndex = wholeSql.indexOf('\'') + 1;
			if(startIndex == 0) {
				logger.warn(errorMsg + "(1)", new OracleMinerException(wholeSql));
				return;
			}
			int dbmsIndex = wholeSql.lastIndexOf("dbms_lob.write");
			if(dbmsIndex == -1) {
				logger.warn(errorMsg + "(2)", new OracleMinerException(wholeSql));
				return;
			}
			int endIndex = wholeSql.lastIndexOf('\'', dbmsIndex);
			if(endIndex == -1) {
				logger.warn(errorMsg + "(3)", new OracleMinerException(wholeSql));
				return;
			}
			
			// For "... dbms_lob.write(loc_c, 4, 1, buf_c);" this yields length 4 and position 1.
			int[] infos = getDbmsInfo(wholeSql.substring(dbmsIndex));
			if(infos.length == 0) {
				return;
			} else {
				// 只接受与上一次写入位置连续的片段
				if(nextPos == 0 || nextPos == infos[1]) {
					// With length 4 at position 1, nextPos becomes 5, so the next write is kept
					// only if its position is 5.
					nextPos = infos[0] + infos[1];
				} else {
					return;
				}
			}
			
			String grabData = wholeSql.substring(startIndex, endIndex);
			
			//添加
			List<String> grabDatas = datas.get(lastWhereClauseKey);
			if(grabDatas == null) {
				grabDatas = new ArrayList<String>();
				datas.put(lastWhereClauseKey, grabDatas);
			}
			// Fragments are kept in write order; identical consecutive fragments are all kept.
			grabDatas.add(grabData);
		} else {
			builder.append(sqlSegment);
		}
	}
	
	/**
	 * Reads the second and third comma-separated fields after the call name as length and
	 * position; a non-numeric field is logged and an empty array returned, which addData treats as
	 * a skip.
	 */
	private int[] getDbmsInfo(String dbmsInfo) {
		int startIndex;
		int endIndex;
		int length;
		int pos;
		try {
			startIndex = dbmsInfo.indexOf(',');
			endIndex = dbmsInfo.indexOf(',', startIndex + 1);
			length = Integer.parseInt(dbmsInfo.substring(startIndex + 1, endIndex).trim(), 10);
			startIndex = dbmsInfo.indexOf(',', endIndex + 1);
			pos = Integer.parseInt(dbmsInfo.substring(endIndex + 1, startIndex).trim(), 10);
			return new int[] {length, pos};
		} catch (NumberFormatException e) {
			logger.warn(e);
			return new int[] {};
		}
	}
	
	public String getTableName() {
		return tableName;
	}
	public Map<LobUnitWhereClauseKey, List<String>> getLobDatas() {
		return datas;
	}
	public boolean hasLobData() {
		return !datas.isEmpty();
	}
	/**
	 * After formatting, the column name lies between "select " and the next space, and the five
	 * characters six past that space give the type: "select DATA into loc_c from T where ID = 1
	 * for update;" yields column DATA, type loc_c and where clause " where ID = 1", its leading
	 * space kept and the space before "for update;" dropped.
	 */
	private LobUnitWhereClauseKey getWhereClauseKey(String sqlSegment) {
		sqlSegment = OracleMinerUtil.formatRedoSQL(sqlSegment);
		int index = sqlSegment.indexOf(SELECT_INTO);
		if(index > -1) {
			int endIndex = sqlSegment.indexOf(' ', index + SELECT_INTO.length());
			String type = sqlSegment.substring(endIndex + 6, endIndex + 11);
			if("loc_b".equals(type)) {
				lobType = RowUnit.TYPE_BLOB;
			} else if("loc_c".equals(type)) {
				lobType = RowUnit.TYPE_CLOB;
			} else {
				// An unrecognized type leaves lobType at its previous value.
				logger.warn("Unrecognized LobType : " + type);
			}
			String colName = sqlSegment.substring(index + SELECT_INTO.length(), endIndex);
			
			int whereIndex = sqlSegment.indexOf(WHERE, index);
			int forUpdateIndex = sqlSegment.indexOf(FOR_UPDATE, index);
			String whereClause = sqlSegment.substring(whereIndex, forUpdateIndex - 1);
			return new LobUnitWhereClauseKey(whereClause, colName);
		}
		return null;
	}
	public LobUnitWhereClauseKey getLastWhereClauseKey() {
		return lastWhereClauseKey;
	}
	public int getLobType() {
		return lobType;
	}
	public void setLobType(int lobType) {
		this.lobType = lobType;
	}
}
