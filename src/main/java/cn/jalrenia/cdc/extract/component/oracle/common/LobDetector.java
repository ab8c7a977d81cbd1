/*
 * Tracks, per transaction id, the one LOB column currently being written (row id, table, column
 * and start SCN), so getEarliestLobInfo can report the lowest start SCN still pending. Each
 * transaction holds a single LobDetectorInner whose fields are replaced when the table or column
 * changes. Entries leave the cache on commit, rollback, finished, or a trimBlob with a matching
 * table name. They also leave when getEarliestLobInfo finds them older than the timeout. The cache
 * is a plain HashMap with no locking.
 */
package cn.jalrenia.cdc.extract.component.oracle.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BLOB字段处理辅助类
 */
public class LobDetector {
	/**
	 * One hour in milliseconds: 1 × 60 × 60 × 1000 = 3,600,000.
	 */
	public final static int LOB_TIMEOUT = 1 * 60 * 60 * 1000;
	private int lobTimeout = LOB_TIMEOUT;
	
	/**
	 * This counter is static, so sequence numbers rise across every LobDetector and break SCN ties
	 * by the order in which entries were recorded.
	 */
	private static AtomicLong lobDetectorInnerSeqNo = new AtomicLong(1L);
	private Logger logger = LoggerFactory.getLogger(LobDetector.class);
	// <transId, lobDetectorInner>
	private Map<String, LobDetectorInner> cache;
    
	public LobDetector(){
		this.cache = new HashMap<String, LobDetectorInner>(256);
	}

	public void addLobInfo(String transId, String rsId, String tableName, String colName, long lobStartSCN){
		LobDetectorInner inner;
		boolean putCache = false;
		inner = this.cache.get(transId);
		if(inner == null){
			putCache = true;
			inner = new LobDetectorInner();
		}
		// A new entry is cached only if it was created here and its arguments are valid; an
		// existing entry is already in the map and is updated in place. A first call with an empty
		// row id therefore caches nothing.
		putCache &= inner.addLobInfo(rsId, tableName, colName, lobStartSCN);
		if(putCache){
			this.cache.put(transId, inner);
		}
	}
	
	/**
	 * 修剪LOB信息，事务中记录的表名与给定表名一致时清除该事务的LOB信息
	 * @param transId
	 * @param tableName    按照表名匹配
	 */
	public void trimBlob( String transId, String tableName){
		LobDetectorInner inner;
		inner = this.cache.get(transId);
		// 参数不完整或者找不到transId，无法修剪
		if(inner == null || !validNotEmptyParams(transId,tableName)){
			return;
		}else{
			// 匹配表名
			if(tableName.equals(inner.getTableName())){
				cache.remove(transId);
			}
		}
	}
	
	/**
	 * 事务提交时，不再需要LOB信息，直接清除
	 * @param transId
	 */
	public void  commitBlob(String transId){
		if(validNotEmptyParams(transId)){
			this.cache.remove(transId);
		}
	}
	
	/**
	 * 事务回滚时，直接清除cache中的transId即可 不再需要对ROLLBACK的数据进行处理
	 * @param transId
	 */
	public void  rollbackBlob(String transId){
		if(validNotEmptyParams(transId)){
			this.cache.remove(transId);
		}
	}
	
	/**
	 * 获取最早一条LOB的开始SCN
	 * @return
	 */
	public EarliestLobInfo getEarliestLobInfo(){
		if(this.cache.isEmpty()){
			return null;
		}
		
		LobDetectorInner rs = null;
		// 遍历cache，依次获取每条LOB信息的开始SCN，然后取最小开始SCN，同时移除已超时的记录
		LobDetectorInner ldi;
		Iterator<Map.Entry<String, LobDetectorInner>> iter = this.cache.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, LobDetectorInner> entry = iter.next();
			String transId = entry.getKey();
			ldi = entry.getValue();
			// 超时的记录从缓存中移除
			if(ldi.isTimeout()){
				logger.warn("LOB记录[{}]已超时，从LOB缓存中移除（超时时间[{}]毫秒）", new StringBuilder("\"transId\":\"")
						.append(transId).append("\", \"tableName\":\"").append(ldi.getTableName()).append("\"").toString(), this.lobTimeout);
				iter.remove();
			}else{
				if(rs == null){
					// 设置rs等于一个有值的情况
					rs = ldi;
				}else{
					// 找到开始SCN最小的记录，如果SCN相等，则找序列最小的记录
					if(ldi.getLobStartSCN() < rs.getLobStartSCN() 
							|| (ldi.getLobStartSCN() == rs.getLobStartSCN() && ldi.getSeqNo() < rs.getSeqNo())){
						rs = ldi;
					}
				}
			}
		}
		
		if(rs != null){
			// The chosen entry's row id is returned as rsId.
			return new EarliestLobInfo(rs.getLobStartSCN(), rs.getRowId());
		}else{
			return null;
		}
	}
	
	public void finished(String transId){
		this.cache.remove(transId);
	}
	
	public boolean isFinished(){
		return this.cache.isEmpty();
	}
	
	/**
	 * 参数非空判断
	 * @param args
	 * @return
	 */
	private boolean validNotEmptyParams(String... args){
		// Called with no arguments, the check passes.
		if(args == null || args.length == 0){
			return true;
		}
		
		for(String value : args){
			if(StringUtils.isEmpty(value)){
				return false;
			}
		}
		return true;
	}
	
	public boolean containsTrans(String transId){
		return this.cache.containsKey(transId);
	}
	
	/**
	 * 内部类，用于记录一条LOB信息
	 */
	private class LobDetectorInner{
		private long lobStartSCN;
		private String rowId;
		private String tableName;
		private String colName;
		private long seqNo;
		private long genTime;
		
		public LobDetectorInner(){
			this.genTime = System.currentTimeMillis();
		}
		
		/**
		 * 
		 * @param rsId
		 * @param tableName
		 * @param colName
		 * @param lobStartSCN
		 * @return true：参数合法；false：行ID、表或列名称为空
		 */
		public boolean addLobInfo(String rsId, String tableName, String colName, long lobStartSCN){
			// true : 合法的数据 false : 存在空参数
			boolean paramValid = validNotEmptyParams(rsId, tableName, colName);
			// 行ID、表、栏位名称其中有一个为空，无法确定超时时间计算点
			if(!paramValid){
				return false;
			}
			// 表、字段名称发生改变时，重新记录LOB信息并重新计算超时时间
			if(!tableName.equals(this.tableName) || !colName.equals(this.colName)){
				this.lobStartSCN = lobStartSCN;
				this.rowId = rsId;
				this.tableName = tableName;
				this.colName = colName;
				this.seqNo = lobDetectorInnerSeqNo.getAndIncrement();
				this.genTime = System.currentTimeMillis();
			}
			
			return true;
		}

		public long getLobStartSCN() {
			return lobStartSCN;
		}
		
		public String getRowId() {
			return rowId;
		}

		public String getTableName() {
			return tableName;
		}

		public long getSeqNo() {
			return seqNo;
		}

		public boolean isTimeout(){
			// Compares against the enclosing detector's lobTimeout; an age exactly equal to the
			// timeout is not yet expired.
			if((System.currentTimeMillis() - genTime) > lobTimeout){
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * This is a non-static inner class, so each instance needs an enclosing LobDetector and is
	 * created by getEarliestLobInfo.
	 */
	public class EarliestLobInfo{
		private long scn;
		private String rsId;
		
		public EarliestLobInfo(long scn, String rsId){
			this.scn = scn;
			this.rsId = rsId;
		}
		
		public long getScn() {
			return scn;
		}
		public String getRsId() {
			return rsId;
		}
	}
}
