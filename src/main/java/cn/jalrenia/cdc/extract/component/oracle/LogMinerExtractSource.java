/*
 * Reads change rows from Oracle LogMiner and turns each committed transaction into CDC entries: a
 * begin marker, row-change packets grouped by schema and capped in size, and an end marker. poll()
 * creates the analyzer result set once and then walks its rows. It feeds DML, DDL and LOB rows
 * into StoreCache per transaction, and on commit builds entries from the returned TransactionUnit
 * through generateReturnEntryList and transform. A transaction that does not fit in one call stays
 * in transUnit and is finished at the start of the next poll before more log rows are read. After
 * a full pass the saved position is the lower of the reached SCN and the earliest SCN still
 * cached, so open transactions are read again after a restart. initialize() must run before
 * poll(), since it creates the caches and sets the start SCN.
 */
package cn.jalrenia.cdc.extract.component.oracle;

import cn.jalrenia.cdc.common.bean.ColumnInfo;
import cn.jalrenia.cdc.common.bean.ExpireHashMap;
import cn.jalrenia.cdc.common.bean.TableInfo;
import cn.jalrenia.cdc.common.utils.ExtractUtils;
import cn.jalrenia.cdc.extract.ExtractException;
import cn.jalrenia.cdc.extract.component.AbstractExtractSource;
import cn.jalrenia.cdc.extract.component.oracle.bean.CDCEnumType;
import cn.jalrenia.cdc.extract.component.oracle.bean.DataResultSet;
import cn.jalrenia.cdc.extract.component.oracle.bean.LobUnitWhereClauseKey;
import cn.jalrenia.cdc.extract.component.oracle.bean.LobsUnit;
import cn.jalrenia.cdc.extract.component.oracle.bean.OracleMinerConfig;
import cn.jalrenia.cdc.extract.component.oracle.bean.RowUnit;
import cn.jalrenia.cdc.extract.component.oracle.bean.TransactionUnit;
import cn.jalrenia.cdc.extract.component.oracle.common.DatabaseManager;
import cn.jalrenia.cdc.extract.component.oracle.common.LobDetector;
import cn.jalrenia.cdc.extract.component.oracle.common.OracleEntryUtils;
import cn.jalrenia.cdc.extract.component.oracle.common.OracleMinerUtil;
import cn.jalrenia.cdc.extract.component.oracle.common.StoreCache;
import cn.jalrenia.cdc.extract.component.oracle.common.TransSenderBuffer;
import cn.jalrenia.cdc.extract.component.oracle.exception.LoadCacheException;
import cn.jalrenia.cdc.extract.component.oracle.exception.OracleMinerException;
import cn.jalrenia.cdc.extract.component.oracle.exception.UnsupportedException;
import cn.jalrenia.cdc.extract.filter.FilterConfig;
import cn.jalrenia.cdc.extract.position.ExtractPosition;
import cn.jalrenia.cdc.protocol.CDCEntry;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogMiner日志抽取组件
 */
public class LogMinerExtractSource extends AbstractExtractSource {
	
	private static final Logger logger = LoggerFactory.getLogger(LogMinerExtractSource.class);

	/**
	 * 表缓存过期时间(300s)
	 */
    private static final long expireTime= 1000 * 60 * 5;
    /**
     * SQL where语句标记
     */
    private static final String STMT_WHERE = " where ";
    /**
     * SQL where and语句标记
     */
    private static final String STMT_AND = " and ";
    
    /**
     * extractId
     */
    private String extractId;
    
    /**
     * 配置对象
     */
    private OracleMinerConfig config;
    
    /**
     * 过滤对象
     */
    private FilterConfig tableFilterCache;
    
    /**
     * 数据库连接对象
     */
    private Connection conn;
    
    /**
     * 从日志文件中分析执行的对数据库有影响的SQL语句集合
     */
    private DataResultSet rs;
    
    /**
     * LogMiner方式日志分析
     */
    private OracleLogAnalyzer analyzer;
    
    /**
     * LogMiner日志分析起始SCN号
     */
    private long startSCN;
    /**
     * LogMiner日志分析结束SCN号
     */
    private long endSCN;
    
    /**
     * 事务消息缓存对象
     */
    private TransSenderBuffer transSenderBuffer;
    
    /**
     * 每个节点第一次启动，且有位置备份时，为true
     */
    private boolean useTransSenderBuffer;
    
    /**
     * 是否包含ddl
     */
    private boolean containsDdl;
    
    /**
     * TransSenderBuffer当中缓存过的TransId集合
     */
    private Set<String> transIdSet;
    
    /**
     * TransSenderBuffer当中已处理过的RowUnitIndex号
     */
    private long rowUnitIndex;
    
    /**
     * 事务缓存对象
     */
    private TransactionUnit transUnit;
    
    /**
     * 存储lob类型数据位置检测
     */
    private LobDetector lobDetector = new LobDetector();
    
    /**
     * 当前已读取到SCN号
     */
    private Long currentSCN = null;
    
    /**
     * 当前指定的跳过行RowId
     */
    private String lobRowId = null;
    
    /**
     * 事务缓存
     */
    private StoreCache storeCache;
    
    /**
     * 表信息对象
     */
    private ExpireHashMap<String, TableInfo> tableInfoCache;
    
    /**
     * 是否为9i日志
     */
    private Boolean is9i = null;
    
	/**
	 * Returns the entries of at most one committed transaction, or of part of one when the entry
	 * limit is hit, and an empty list when the log gives nothing to send; the position is saved
	 * only when the result set has been read to the end.
	 */
	@Override
	public List<CDCEntry.Entry> poll() throws ExtractException {
		if (null != tableFilterCache && !tableFilterCache.getSchema().isEmpty()) {
			
			// do once
			if (is9i == null) {
				try {
					// Any version string that starts with "9.", such as "9.2", selects the 9i
					// column layout.
					this.is9i = DatabaseManager.getOracleVersion(conn).startsWith("9.");
				} catch (SQLException e) {
					throw new ExtractException("获取Oracle数据版本失败", e);
				}
			}
			
			// deal transUnit when exist
            if (transUnit != null) {
            	List<CDCEntry.Entry> result = new ArrayList<CDCEntry.Entry>();
            	// Passes false so that no second begin marker is sent for a transaction that was
            	// already started; an empty result means the unit was skipped as already sent, so
            	// it is dropped.
            	this.generateReturnEntryList(false, result);
            	if (!result.isEmpty()) {
            		return result;
            	} else {
            		transUnit = null;
            	}
            }
            
            // Declared outside the try block so that the catch can still record the SCN of the
            // last row that was read.
            long rowSCN = 0;
			boolean detectLob = false;
            try {
				this.initResultSet();
				// 无可分析的日志，位置不变
				if (null == rs) {
					return Collections.emptyList();
				}

				// Ensures the missing-row warning is logged at most once per poll, once the search
				// for lobRowId moves past rows at the start SCN.
				boolean isWarn = false;
				while (rs.next()) {
					rowSCN = rs.getLong("SCN");
					int typeCode = rs.getInt("OPERATION_CODE");
					currentSCN = rowSCN;
					
					// general variable
					String wholeTableName = null;
					String transId = null;
					if (this.is9i) {
						wholeTableName = rs.getString("SEG_OWNER") + "." + rs.getString("SEG_NAME");
						// On 9i the transaction id is built from three numbers, for example 5, 12
						// and 300, giving "5-12-300"; later versions read XID directly.
						transId = rs.getInt("XIDUSN") + "-" + rs.getInt("XIDSLT") + "-" + rs.getInt("XIDSQN");
					} else {
						wholeTableName = rs.getString("SEG_OWNER") + "." + rs.getString("TABLE_NAME");
						transId = rs.getString("XID");
					}
					
					Timestamp ts = rs.getTimestamp("TIMESTAMP");
					String rsId = rs.getString("RS_ID").trim();
					int ssn = rs.getInt("SSN");
					
					// Identifies one redo row across analyses; for example RS_ID "X" with SSN 2
					// gives "X$2", which is the form lobRowId is compared against.
					String rowId = rsId + "$" + ssn;
					if (null != this.lobRowId) {
						if (!isWarn) {
							if (this.startSCN != rowSCN) {
								isWarn = true;
								logger.warn("未找到rowId为[" + this.lobRowId + "]的行数据");
							}
						}
						
						if (this.lobRowId.equals(rowId)) {
							this.lobRowId = null;
						} else {
							continue;
						}
					}
					
					String sqlRedo = rs.getString("SQL_REDO");
					if (this.is9i) {
						// 9i redo SQL carries a " and ROWID = ..." suffix; everything from that
						// point on is cut off so that only the key conditions are left.
						int index = sqlRedo.indexOf(STMT_AND + "ROWID = ");
						if (index > -1) {
							sqlRedo = sqlRedo.substring(0, index);
						}
					}
					
					// Statements that still mention ROWID, or that end in two single quotes, are
					// logged and never reach the cache.
					boolean isRowId = sqlRedo.indexOf(" ROWID ") > -1 || sqlRedo.endsWith("''");
					if (isRowId) {
						logger.warn("Invalid SQL: " + sqlRedo);
						continue;
					}
					
					int csf = rs.getInt("CSF");
					// 提交事务
					if (typeCode == CDCEnumType.ViewOperation.COMMIT.getCode()) {
						// Gets the finished transaction from the cache; the result set is left
						// where it is, so a return from here lets the next poll go on with the
						// following row.
						this.transUnit = storeCache.transCommit(transId, rowSCN, 0, ts.getTime());
						lobDetector.commitBlob(transId);
						
						List<CDCEntry.Entry> result = new ArrayList<CDCEntry.Entry>();
						// True means the transaction was already sent before a restart and was
						// skipped; reading goes on with no entries returned.
						boolean isContinue = this.generateReturnEntryList(true, result);
						if (isContinue) {
							continue;
						}
						if (!result.isEmpty()) {
							return result;
						}
						continue;
					}
					
					// 回滚事务
					if (typeCode == CDCEnumType.ViewOperation.ROLLBACK.getCode()) {
						// Drops the cached statements and the LOB tracking of the transaction, so
						// nothing from it is ever sent.
						storeCache.transRollback(transId);
						lobDetector.rollbackBlob(transId);
						continue;
					}
					
					if (typeCode == CDCEnumType.ViewOperation.INSERT.getCode()
						|| typeCode == CDCEnumType.ViewOperation.DELETE.getCode()
						|| typeCode == CDCEnumType.ViewOperation.UPDATE.getCode()) {
						lobDetector.finished(transId);
						// The operation code is turned back into its enum so that transform can
						// later tell DML apart from DDL.
						storeCache.addSQLSegment(transId, rowSCN, wholeTableName, rowId, 
								sqlRedo, CDCEnumType.ViewOperation.fromCode(typeCode), ts.getTime());
						continue;
					}
					
					if (typeCode == CDCEnumType.ViewOperation.SELECT_LOB_LOCATOR.getCode()) {
						// A non-null key means the locator row was recorded; the LOB rewind point
						// is then the last SQL SCN of the transaction, or this row's SCN when
						// there is no unit yet or that SCN is 0.
						LobUnitWhereClauseKey whereClauseKey = storeCache.addLobData(transId, rowSCN, 
								wholeTableName, csf == 0, sqlRedo, ts.getTime());
						if (null != whereClauseKey) {
							long lobStartScn = 0;
							TransactionUnit tu = storeCache.getTransUnit(transId);
							if (null != tu) {
								lobStartScn = tu.getLastSqlScn();
							}
							if (0 == lobStartScn) {
								lobStartScn = rowSCN;
							}
							this.lobDetector.addLobInfo(transId, rowId, 
									wholeTableName, whereClauseKey.getColumnName(), lobStartScn);
						}
						continue;
					}
					
					if (typeCode == CDCEnumType.ViewOperation.LOB_WRITE.getCode()) {
						// Adds one LOB chunk to the cache; csf == 0 is passed on as the flag for a
						// complete statement.
						storeCache.writeLobData(transId, rowSCN, 
								wholeTableName, csf == 0, sqlRedo, ts.getTime());
						continue;
					}
					
					if (typeCode == CDCEnumType.ViewOperation.LOB_TRIM.getCode()) {
						this.lobDetector.trimBlob(transId, wholeTableName);
						continue;
					}
					
					if (typeCode == CDCEnumType.ViewOperation.DDL.getCode()) {
						// Truncate statements are always cached; any other DDL is cached only when
						// containsDdl is set.
						boolean isTruncate = sqlRedo.toLowerCase().indexOf("truncate ") > -1;
						if (isTruncate) {
							storeCache.addSQLSegment(transId, rowSCN, 
									wholeTableName, rowId, 
									sqlRedo, CDCEnumType.ViewOperation.fromCode(typeCode), ts.getTime());
						}
						
						if (!isTruncate && this.containsDdl) {
							storeCache.addSQLSegment(transId, rowSCN, 
									wholeTableName, rowId, 
									sqlRedo, CDCEnumType.ViewOperation.fromCode(typeCode), ts.getTime());
						}
						// DDL语句完整(csf=0)时直接提交事务
						if (csf == 0) {
							// Unlike a COMMIT row, this passes the row time as the third argument
							// as well; the same skip and return rules then apply.
							this.transUnit = storeCache.transCommit(transId, rowSCN, ts.getTime(), ts.getTime());
							List<CDCEntry.Entry> result = new ArrayList<CDCEntry.Entry>();
							boolean isContinue = this.generateReturnEntryList(true, result);
							if (isContinue) {
								continue;
							}
							if (!result.isEmpty()) {
								return result;
							}
							continue;
						}
						continue;
					}
				}
				
				// Reached only when the loop ran out of rows, so the LOB rewind below is never
				// applied after an error or an early return.
				detectLob = true;
				currentSCN = endSCN;
				
			} catch (SQLException e) {
				String errorMsg = e.getMessage();
				
				// For this Oracle error code the SCN that was reached is logged; changePosition is
				// not called on this path because the exception is rethrown.
				if (errorMsg.indexOf("ORA-00310") > -1) {
					currentSCN = rowSCN;
					logger.info("已处理SCN：{}", rowSCN);
				}
				
				throw new ExtractException(e);
			} finally {
				// When a LOB is still incomplete, the position moves back to the earliest tracked
				// LOB SCN and lobRowId is set, so that a later analysis starting there skips ahead
				// to that row.
				if (detectLob) {
					if (!lobDetector.isFinished()) {
						LobDetector.EarliestLobInfo eli = lobDetector.getEarliestLobInfo();
						logger.info("LOB field extraction is not complete, "
								+ "extraction go back to the position "+eli.getScn());
						this.currentSCN = eli.getScn();
						lobRowId = eli.getRsId();
					}
				}
			}
			
			// 持久化最后处理到的SCN号
			changePosition();
			
			return Collections.emptyList();
		} else {
			logger.warn("未检测到任何schema或者表的配置信息");
			return Collections.emptyList();
		}
	}

	@Override
	public void initialize() throws ExtractException {
		extractId = getExtract().getId();
		config = (OracleMinerConfig) getExtract().getConfig();
		
		try {
			config.readTableFilterInfos();
		} catch (JAXBException e) {
			throw new ExtractException(e);
		}
		tableFilterCache = config.getFilterConfig();
		
		containsDdl = config.isContainsDdl();
		
		// A non-null currentSCN means this component ran before and was re-initialized, so memory
		// wins over the stored position and the sender buffer is not checked.
		if (null != currentSCN) { // 使用内存中currentSCN
			startSCN = currentSCN;
			useTransSenderBuffer = false;
		} else {
			ExtractPosition position = getExtract().getLastExtractPostion();
			if (null != position && StringUtils.isNotEmpty(position.getPosition())) {
				// The stored position is a decimal SCN string, as written by changePosition.
				startSCN = Long.parseLong(position.getPosition(), 10);
				useTransSenderBuffer = true;
			} else {
	            startSCN = getEmptyPositionStartSCN();
	            useTransSenderBuffer = false;
			}
			currentSCN = startSCN;
		}
		logger.info("CurrentSCN : {}", currentSCN);
		
		// cleanUp leaves both caches in place, so transactions that are still open survive a
		// re-initialize.
		if (null == storeCache) {
			storeCache = new StoreCache();
		}
		
		if (null == tableInfoCache) {
			tableInfoCache = new ExpireHashMap<String, TableInfo>();
			tableInfoCache.setExpireTime(expireTime);
		}
		
	}

	/**
	 * Keeps storeCache, tableInfoCache, currentSCN, transUnit and lobRowId, which lets a following
	 * initialize and poll go on from memory.
	 */
	@Override
	public void cleanUp() throws ExtractException {
		extractId = null;
		config = null;
		conn = null;
		if (null != rs) {
			rs.close();
		}
		rs = null;
		tableFilterCache = null;
		analyzer = null;
		transIdSet = null;
		is9i = null;
	}

	@Override
	public void connect() throws IOException {
		// Closes any earlier connection first, so that reconnect can simply call this method.
		DatabaseManager.close(conn);
		try {
			conn = DatabaseManager.getConnection(config.getDriver(), config.getUrl(), config.getUsername(), config.getPassword());
		} catch (SQLException e) {
			throw new OracleMinerException(e);
		} catch (ClassNotFoundException e) {
			throw new OracleMinerException(e);
		}
	}

	@Override
	public void reconnect() throws IOException {
		connect();
	}

	@Override
	public void disconnect() throws IOException {
		try {
			// The analyzer is stopped only if an analysis was actually started, which is the case
			// when both rs and analyzer exist.
			if (null != rs && null != analyzer) {
				analyzer.stop(conn);
			}
		} catch (SQLException e) {
			logger.error("关闭LogMiner日志分析程序异常", e);
		}
		DatabaseManager.close(conn);
	}

	@Override
	public boolean isConnected() {
		try {
			if (null == conn || conn.isClosed()) {
				return false;
			}
			return true;
		} catch (SQLException e) {
			logger.error("获取java.sql.Connection连接状态失败", e);
			// After a status error the connection is dropped, so the next check reports false and
			// a new connection gets opened.
			conn = null;
			return false;
		}
	}
	
	/**
	 * 检查是否可生成返回数据
	 * @return 当前事务已发送过而被忽略时为true
	 */
	private boolean generateReturnEntryList(boolean addTransBegin, List<CDCEntry.Entry> result) {
		// Without a committed unit there is nothing to build. Example: the buffer holds A, B and
		// C, where C was last sent at row index 5; this gives transIdSet {A, B, C~}. A is skipped;
		// C is resumed from index 6; a transaction D not in the set is sent whole. The first
		// transaction that is not skipped turns the check off.
		if (null == transUnit) {
			return false;
		}
		
		if (!useTransSenderBuffer) {// first do, use storeCache
			result.addAll(transform(addTransBegin, 0));
		} else {
			// 基于TransBuffer进行判断
			if (null == transIdSet) {
				// 内存中保存的事务ID集合
				transIdSet = new HashSet<String>();
				// 已发送过的事务信息
				List<TransSenderBuffer.TransSenderInfo> tsiList = transSenderBuffer.getDatas();
				// An empty buffer leaves the set empty, so the first committed transaction takes
				// the final else branch and is sent whole.
				if (!tsiList.isEmpty()) {
					// 前向遍历，标准前向TransID集合
					for(int i = 0; i < tsiList.size() -1; i++) {
						transIdSet.add(tsiList.get(i).getTransId());
					}
					
					TransSenderBuffer.TransSenderInfo lastTsi = tsiList.get(tsiList.size()-1);
					// ~标示事务内的最后一行行记录已处理过
					transIdSet.add(lastTsi.getTransId() + "~");
					// 修正最后处理事务消息时的RowUnit索引
					this.rowUnitIndex = lastTsi.getRowUnitIndex();
				}
			}
			if (transIdSet.contains(transUnit.getKey())) {
				logger.info("事务[{}]已发送，忽略", transUnit.getKey());
				transUnit = null;
				return true;
			} else if (transIdSet.contains(transUnit.getKey() + "~")) {
				useTransSenderBuffer = false;
				// Index 0 is the value the end marker carries, so the whole transaction was
				// already sent; any other index means sending should go on after that row.
				if (this.rowUnitIndex == 0) {
					logger.info("事务[{}]已发送，忽略[END]", transUnit.getKey());
					transUnit = null;
					return true;
				} else {
					logger.info("事务[{}]未处理完毕，继续处理...", transUnit.getKey());
					result.addAll(transform(addTransBegin, this.rowUnitIndex + 1));
				}
			}else {
				useTransSenderBuffer = false;
				result.addAll(transform(addTransBegin, 0));
			}
		}		
		return false;
	}
	
	/**
	 * 将当前TransactionUnit组装成CDCEntry消息
	 * @return
	 */
	private List<CDCEntry.Entry> transform(boolean addTransBegin, long fromIndex) {
		// Headers carry the lower of the transaction's start SCN and the earliest cached SCN, so
		// that a consumer's saved position still covers transactions that are open.
		long earliestSCN = this.getStoreCacheEarliestSCN(transUnit);
		long endTime = transUnit.getEndTime();
		
		OracleMinerConfig config = (OracleMinerConfig) this.getExtract().getConfig();
		int entryListMaxSize = config.getEntryListMaxSize();
		int rowDataMaxSize = config.getRowDataMaxSize();
		
		List<CDCEntry.Entry> entryList = new ArrayList<CDCEntry.Entry>();
		CDCEntry.Entry.Builder entryBuilder;
		CDCEntry.RowChange.Builder rowChangBuilder;
		
		String transId = transUnit.getKey();
		
		// The begin marker is added only when starting from index 0 or 1; a resumed or continued
		// transaction gets no second one.
		if (addTransBegin && fromIndex <= 1) {
			entryBuilder = CDCEntry.Entry.newBuilder();
			entryBuilder.setHeader(OracleEntryUtils.getHeader(getServerId(), extractId, earliestSCN, endTime, "", CDCEntry.EntryType.TRANSACTIONBEGIN, transId));
			
			CDCEntry.TransactionBegin.Builder transBeginBuilder = CDCEntry.TransactionBegin.newBuilder();
			transBeginBuilder.addProps(OracleEntryUtils.getPairProperty(OracleMinerConstant.TRANS_COMMIT_SCN_KEY, String.valueOf(transUnit.getCommitSCN())));
			// The begin marker is tagged with row index 1 and the end marker with 0; the sender
			// buffer reads these tags back after a restart.
			transBeginBuilder.addProps(OracleEntryUtils.getPairProperty(OracleMinerConstant.ROW_UNIT_INDEX_KEY, "1"));
			entryBuilder.setTransactionBegin(transBeginBuilder.build());
			
			entryList.add(entryBuilder.build());
		}
		
		CDCEntry.Header lastHeader;
		
		Map<String, RowUnit> datas = transUnit.getDatas();
		Map<String, LobsUnit> lobsDatas = transUnit.getLobDatas();
		if (!datas.isEmpty()) {
			Iterator<Map.Entry<String, RowUnit>> iter = datas.entrySet().iterator();
			
			String lastSchemaName = null;
			String currentSchemaName;
			
			entryBuilder = CDCEntry.Entry.newBuilder();
			rowChangBuilder = CDCEntry.RowChange.newBuilder();
			
			boolean nextData = false;
			
			while (iter.hasNext()) {
				currentSchemaName = null;
				Map.Entry<String, RowUnit> entry = iter.next();
				RowUnit rowUnit = entry.getValue();
				
				// 跳过已处理过的行数据
				if (rowUnit.getIndex() < fromIndex) {
					// Rows below fromIndex were sent before a restart, so they are removed without
					// being emitted.
					iter.remove(); // 移除已无用数据
					continue;
				}
				
				try {
					String wholeTableName = rowUnit.getTableName();
					TableInfo tableInfo = null;
					CDCEntry.RowData.Builder rowDataBuilder = null;
					
					if (rowUnit.getType() == RowUnit.TYPE_SQL && rowUnit.getOperation() != CDCEnumType.ViewOperation.DDL) {
						net.sf.jsqlparser.statement.Statement statement = rowUnit.getStatement();
						
						if (statement instanceof net.sf.jsqlparser.statement.insert.Insert) {
							net.sf.jsqlparser.statement.insert.Insert insert = (net.sf.jsqlparser.statement.insert.Insert) statement;
							tableInfo = this.getTableInfoCache(wholeTableName);
							rowDataBuilder = OracleEntryUtils.parseInsertStatement(insert, tableInfo, config);
						} else if (statement instanceof net.sf.jsqlparser.statement.update.Update) {
							net.sf.jsqlparser.statement.update.Update update = (net.sf.jsqlparser.statement.update.Update) statement;
							tableInfo = this.getTableInfoCache(wholeTableName);
							
							// An update that only repeats the key of the previous INSERT or UPDATE
							// in the open packet is folded into that row instead of becoming a row
							// of its own.
							if (this.mergeClob2LastRowData(rowChangBuilder, tableInfo, update)) {
								iter.remove(); // 移除已无用数据
								continue;
							}
							
							rowDataBuilder = OracleEntryUtils.parseUpdateStatement(update, tableInfo, config);
							// 存在LOB字段，需要二次从数据库中取数据
							updateWithLob(rowDataBuilder, update, tableInfo, rowUnit.getSql());
						} else if (statement instanceof net.sf.jsqlparser.statement.delete.Delete) {
							net.sf.jsqlparser.statement.delete.Delete delete = (net.sf.jsqlparser.statement.delete.Delete) statement;
							tableInfo = this.getTableInfoCache(wholeTableName);
							rowDataBuilder = OracleEntryUtils.parseDeleteStatement(delete, tableInfo, config);
						} else {
							throw new UnsupportedException("不支持的语句类型：" + statement.getClass().getCanonicalName());
						}
					} else if (rowUnit.getType() == RowUnit.TYPE_SQL && rowUnit.getOperation() == CDCEnumType.ViewOperation.DDL) {
						// The whole row change is flagged as DDL and carries the raw SQL; the
						// schema is taken from the first part of the split table name.
						rowChangBuilder.setIsDdl(true);
						rowChangBuilder.setSql(rowUnit.getSql());
						rowDataBuilder = CDCEntry.RowData.newBuilder();
						rowDataBuilder.setTableName(wholeTableName);
						rowDataBuilder.setEventType(CDCEntry.EventType.ALTER);
						tableInfo = new TableInfo();
						tableInfo.setSchema(ExtractUtils.getSplitTableName(wholeTableName)[0]);
					} else if (rowUnit.getType() == RowUnit.TYPE_BLOB || rowUnit.getType() == RowUnit.TYPE_CLOB) {
						tableInfo = this.getTableInfoCache(wholeTableName);
						LobsUnit lobsUnit = lobsDatas.get(wholeTableName);
						if (null == lobsUnit) {
							iter.remove(); // 移除已无用数据
							continue;
						}
						
						LobUnitWhereClauseKey whereClauseKey = rowUnit.getWhereClauseKey();
						String columnName = whereClauseKey.getColumnName();
						
						// Builds an update statement so the normal update parsing can be reused;
						// for example table S.T, column DOC and the stored where clause appended
						// as is give "update S.T set DOC = ?" followed by that clause.
						String sql = "update " + wholeTableName + " set " + columnName + " = ?" + whereClauseKey.getWhereClause();
						net.sf.jsqlparser.statement.update.Update update = (net.sf.jsqlparser.statement.update.Update) ExtractUtils.parseStatement(sql);
						
						Map<LobUnitWhereClauseKey, List<String>> lobDatas = lobsUnit.getLobDatas();
						List<String> binDatas = lobDatas.get(whereClauseKey);
						if (this.mergeLob2LastRowData(rowChangBuilder, tableInfo, columnName, update, binDatas)) {
							// Once merged, the chunks are removed from the LOB data map together
							// with the row.
							lobDatas.remove(whereClauseKey);
							iter.remove(); // 移除已无用数据
							continue;
						}
						rowDataBuilder = OracleEntryUtils.parseLobStatement(update, columnName, binDatas, tableInfo, config);
						// 新值丢失
						if (null == rowDataBuilder) {
							iter.remove(); // 移除已无用数据
							continue;
						}
					} else {
						throw new UnsupportedException("不支持的RowUnit类型：" + rowUnit.getType());
					}
					
					// Each packet holds the rows of one schema only; when the schema changes, the
					// open packet is flushed under the old schema before this row is added.
					currentSchemaName = tableInfo.getSchema();
					if (lastSchemaName == null) {
						lastSchemaName = currentSchemaName;
					}
					if (!lastSchemaName.equals(currentSchemaName)) {
						//new package
						lastHeader = OracleEntryUtils.getHeader(getServerId(), extractId, earliestSCN, System.currentTimeMillis(), 
								lastSchemaName, CDCEntry.EntryType.ROWDATA, transId);
						entryBuilder.setHeader(lastHeader);
						entryBuilder.setRowChange(rowChangBuilder.build());
						entryList.add(entryBuilder.build());
						if (entryListMaxSize == entryList.size()) {
							// An early return happens before this row is added or removed, so the
							// row stays in the unit and is sent by the next call.
							return entryList;
						}
						
						rowChangBuilder = CDCEntry.RowChange.newBuilder();
						entryBuilder = CDCEntry.Entry.newBuilder();
						lastSchemaName = currentSchemaName;
						nextData = false;
					}
					
					rowDataBuilder.addProps(OracleEntryUtils.getPairProperty(OracleMinerConstant.ROW_UNIT_INDEX_KEY, String.valueOf(rowUnit.getIndex())));
					rowDataBuilder.addProps(OracleEntryUtils.getPairProperty(OracleMinerConstant.ROW_UNIT_SCN_KEY, String.valueOf(rowUnit.getScn())));
					
					// When a packet reaches rowDataMaxSize it is not flushed at once. With a
					// maximum of 2, rows 1 and 2 fill the packet and nextData becomes true. Row 3
					// then flushes it and starts a new packet. Keeping the full packet open means
					// a following LOB row can still merge into its last row.
					if (!nextData) {
						rowChangBuilder.addRowDatas(rowDataBuilder.build());
					}
					
					if (rowDataMaxSize == rowChangBuilder.getRowDatasCount() && !nextData) {
						nextData = true;
					} else if (rowDataMaxSize == rowChangBuilder.getRowDatasCount()) {
						nextData = false;
						
						lastHeader = OracleEntryUtils.getHeader(getServerId(), extractId, earliestSCN, System.currentTimeMillis(), 
								lastSchemaName, CDCEntry.EntryType.ROWDATA, transId);
						entryBuilder.setHeader(lastHeader);
						entryBuilder.setRowChange(rowChangBuilder.build());
						entryList.add(entryBuilder.build());
						if (entryListMaxSize == entryList.size()) {
							return entryList;
						}
						
						rowChangBuilder = CDCEntry.RowChange.newBuilder();
						entryBuilder = CDCEntry.Entry.newBuilder();
						
						if (null != rowDataBuilder) {
							rowChangBuilder.addRowDatas(rowDataBuilder.build());
						}
					}
				} catch (Exception e) {
					// A failure to parse any row aborts the whole call, and transUnit is left in
					// place.
					logger.error("[" + transUnit.getKey() + "]无法解析key为[" + rowUnit.getKey() +"]的行数据" +
							"，SQL语句：["+rowUnit.getSql()+"]，表名称[" + rowUnit.getTableName() + "]", e);
					// 行数据无法解析时本次抽取失败，事务不作为完整事务发送
					throw new OracleMinerException("[" + transUnit.getKey() + "]无法解析key为[" + rowUnit.getKey() +"]的行数据", e);
				}
				
				// The row is removed only after it has been packed, so a call that returns early
				// never sends it twice.
				iter.remove(); // 移除已无用数据
			}
			
			// Sends the last partial or deferred full packet; when the limit is hit here, the end
			// marker follows on the next poll.
			int count = rowChangBuilder.getRowDatasCount();
			if (count != 0) {
				lastHeader = OracleEntryUtils.getHeader(getServerId(), extractId, earliestSCN, System.currentTimeMillis(), 
						lastSchemaName, CDCEntry.EntryType.ROWDATA, transId);
				entryBuilder.setHeader(lastHeader);
				entryBuilder.setRowChange(rowChangBuilder.build());
				entryList.add(entryBuilder.build());
				if (entryListMaxSize == entryList.size()) {
					return entryList;
				}
			}
		}		
		
		entryBuilder = CDCEntry.Entry.newBuilder();
		entryBuilder.setHeader(OracleEntryUtils.getHeader(getServerId(), extractId, earliestSCN, endTime, "", CDCEntry.EntryType.TRANSACTIONEND, transId));
		CDCEntry.TransactionEnd.Builder transEndBuilder = CDCEntry.TransactionEnd.newBuilder();
		transEndBuilder.addProps(OracleEntryUtils.getPairProperty(OracleMinerConstant.TRANS_COMMIT_SCN_KEY, String.valueOf(transUnit.getCommitSCN())));
		transEndBuilder.addProps(OracleEntryUtils.getPairProperty(OracleMinerConstant.ROW_UNIT_INDEX_KEY, "0"));
		entryBuilder.setTransactionEnd(transEndBuilder.build());
		entryList.add(entryBuilder.build());
		
		// The unit is cleared only after the end marker, which is why a non-null transUnit means
		// sending is unfinished.
		transUnit = null;
		return entryList;
	}
	
	/**
	 * Reads the current LOB values of the updated row back from the database, but only when
	 * enabled in config and when the table has BLOB or CLOB columns. For example, PHOTO and NOTE
	 * give "select PHOTO, NOTE from" the full table name, followed by the clause from
	 * generateWhereStatement. Errors are logged and swallowed, so the row is still sent, just
	 * without those values.
	 */
	public void updateWithLob(CDCEntry.RowData.Builder rowDataBuilder,
			net.sf.jsqlparser.statement.update.Update update, TableInfo tableInfo, String sql) throws SQLException {
		try {
			if (!config.isUpdateWithLob()) {
				return;
			}
			
			if (tableInfo.getBlobColumns().isEmpty() && tableInfo.getClobCloumns().isEmpty()) {
				return;
			}
			
			StringBuilder builder = new StringBuilder();
			builder.append("select");
			
			Set<String> blobs = tableInfo.getBlobColumns();
			for (String column : blobs) {
				builder.append(" ").append(column).append(",");
			}
			Set<String> clobs = tableInfo.getClobCloumns();
			for (String column : clobs) {
				builder.append(" ").append(column).append(",");
			}
			// Removes the trailing comma left after the last column.
			builder.deleteCharAt(builder.length() - 1);
			builder.append(" from ").append(tableInfo.getFullName()).append(this.generateWhereStatement(update, tableInfo, sql));
			
			OracleEntryUtils.initUpdateWithLob(builder.toString(), rowDataBuilder, tableInfo, conn);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Rebuilds the where clause from the redo SQL, keeping only the primary-key conditions when
	 * every key is found. For example, "\"ID\" = '1' and \"NAME\" = 'a'" with primary key ID gives
	 * " where \"ID\" = '1'". If any key is missing, the original clause is returned; with no "
	 * where " found, the result is an empty string.
	 */
	public String generateWhereStatement(net.sf.jsqlparser.statement.update.Update update, TableInfo tableInfo, String sql) {
		String where = "";
		int index = sql.indexOf(STMT_WHERE);
		if (index > -1) {
			where = sql.substring(index+STMT_WHERE.length());
			String[] whereValues = where.split(STMT_AND);
			
			Set<String> pkSet = new LinkedHashSet<String>();
			pkSet.addAll(tableInfo.getPkColumnNames()); // 拷贝一份主键，用于where条件判断
			if (pkSet.isEmpty()) { // 不存在主键
				return new StringBuilder(STMT_WHERE).append(where).toString();
			} else {
				// 根据主键过滤where条件
				StringBuilder builder = new StringBuilder(STMT_WHERE);
				
				for (String condition : whereValues) {
					Iterator<String> iter = pkSet.iterator();
					while (iter.hasNext()) {
						String pk = iter.next();
						// A condition matches a key when it contains the quoted key name followed
						// by a space.
						if (condition.contains(new StringBuilder("\"").append(pk).append("\" ").toString())) {
							builder.append(condition).append(STMT_AND);
							iter.remove(); // 移除
						}
					}
				}
				
				// 全部主键都已匹配后，返回
				if (pkSet.isEmpty() 
						&& builder.length() > STMT_WHERE.length()) {
					// Cuts off the " and " that was added after the last kept condition.
					return builder.delete(builder.length() - STMT_AND.length(), builder.length()).toString();
				}
				
				// 主键未全部匹配，返回原始where语句
				return new StringBuilder(STMT_WHERE).append(where).toString();
			}
		}
		
		return ""; // WHERE ROWID = AAAbeCAAEAAH2IUAAD
	}
	
	/** 合并LOB字段值到上一条行数据，执行时更新LOB字段值
	 * @param rowChangBuilder
	 * @param tableInfo
	 * @param colName
	 * @param update
	 * @param lobDatas
	 * @return
	 */
	private boolean mergeLob2LastRowData(CDCEntry.RowChange.Builder rowChangBuilder, 
			TableInfo tableInfo, String colName,  net.sf.jsqlparser.statement.update.Update update, List<String> lobDatas) {
		// Joins the LOB chunks and writes the result into the matching after column of the
		// previous row, or adds that column using the table's metadata. A true result tells
		// transform to drop the LOB row, because its value now travels with the earlier row. An
		// empty join marks the column as null.
		if (!tableInfo.hasBlob()) {
			return false;
		}
		
		if (!canMergeLob(rowChangBuilder, update)) {
			return false;
		}
				
		CDCEntry.RowData.Builder lastRowDataBuilder = rowChangBuilder.getRowDatasBuilder(rowChangBuilder.getRowDatasCount() - 1);
		
		// Chunks are joined in the order they were written. If there are no chunks, the column is
		// set to null.
		StringBuilder value = new StringBuilder();
		for (String data : lobDatas) {
			value.append(data);
		}
		
		List<CDCEntry.Column.Builder> afterCols = lastRowDataBuilder.getAfterColumnsBuilderList(); 
		boolean hasCol = false;
		for (CDCEntry.Column.Builder builder : afterCols) {
			if (colName.equals(builder.getName())) {
				hasCol = true;
				if (value.length() == 0) {
					builder.setIsNull(true);
				} else {
					builder.setValue(value.toString());
					builder.setIsNull(false);
				}
			}
		}
		
		if (!hasCol) {
			ColumnInfo columnInfo = tableInfo.getColumns().get(colName);
			
			CDCEntry.Column.Builder afterColumnBuilder = CDCEntry.Column.newBuilder();
			afterColumnBuilder.setIsKey(columnInfo.isPrimaryKey());
			afterColumnBuilder.setName(colName);
			int columnType = columnInfo.getColumnType();
			afterColumnBuilder.setSqlType(columnType);
			afterColumnBuilder.setUpdated( true);
			afterColumnBuilder.setValue(value.toString());
			if (value.length() == 0) {
				afterColumnBuilder.setIsNull(true);
			} else {
				afterColumnBuilder.setValue(value.toString());
				afterColumnBuilder.setIsNull(false);
			}
			lastRowDataBuilder.addAfterColumns(afterColumnBuilder.build());
		}
		
		return true;
	}
	
	/** 合并CLOB字段值到上一条行数据，执行时随之更新CLOB类型字段
	 * @param rowChangBuilder
	 * @param tableInfo
	 * @param update
	 * @return
	 */
	private boolean mergeClob2LastRowData(CDCEntry.RowChange.Builder rowChangBuilder, TableInfo tableInfo, net.sf.jsqlparser.statement.update.Update update) {
		// Copies the values of the update's SET list into the previous row's after columns, adding
		// any that are missing; a true result makes transform drop the update row.
		if (!tableInfo.hasClob()) {
			return false;
		}
		
		if (!canMergeLob(rowChangBuilder, update)) {
			return false;
		}
		
		CDCEntry.RowData.Builder lastRowDataBuilder = rowChangBuilder.getRowDatasBuilder(rowChangBuilder.getRowDatasCount() - 1);
		
		List<CDCEntry.Column.Builder> afterCols = lastRowDataBuilder.getAfterColumnsBuilderList();
		
		List<?> colList = update.getColumns();
		List<?> values = update.getExpressions();
		Map<String, String> valuesMap = new HashMap<String, String>();
		for (int i = 0; i < colList.size(); i++) {
			net.sf.jsqlparser.schema.Column column = (net.sf.jsqlparser.schema.Column) colList.get(i);
			// Quotes are stripped so the names match the plain column names used in the row data.
			String columnName = column.getColumnName().replace("\"", "");
			valuesMap.put(columnName, OracleEntryUtils.getJSqlParserValue(values.get(i)));
		}
		
		for (CDCEntry.Column.Builder builder : afterCols) {
			String columnName = builder.getName();
			if (valuesMap.containsKey(columnName)) {
				String data = valuesMap.get(columnName);
				if (null == data) {
					builder.setIsNull(true);
				} else {
					builder.setValue(data);
					builder.setIsNull(false);
				}
				valuesMap.remove(columnName);
			}
		}
		
		
		if (!valuesMap.isEmpty()) {
			Iterator<Map.Entry<String, String>> iter = valuesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String colName = entry.getKey();
				
				ColumnInfo columnInfo = tableInfo.getColumns().get(colName);
				
				CDCEntry.Column.Builder afterColumnBuilder = CDCEntry.Column.newBuilder();
				afterColumnBuilder.setIsKey(columnInfo.isPrimaryKey());
				afterColumnBuilder.setName(colName);
				int columnType = columnInfo.getColumnType();
				afterColumnBuilder.setSqlType(columnType);
				afterColumnBuilder.setUpdated( true);
				if (null == entry.getValue()) {
					afterColumnBuilder.setIsNull(true);
				} else {
					afterColumnBuilder.setValue(entry.getValue());
					afterColumnBuilder.setIsNull(false);
				}
				lastRowDataBuilder.addAfterColumns(afterColumnBuilder.build());
			}
		}
		
		return true;
	}
	
	/** 检查是否可以合并上一条数据
	 * @param rowChangBuilder
	 * @param update
	 * @return
	 */
	private boolean canMergeLob(CDCEntry.RowChange.Builder rowChangBuilder, net.sf.jsqlparser.statement.update.Update update) {
		// Merging is allowed only when the previous row in the open packet is an INSERT or UPDATE
		// on the same table and every where condition of the update equals that row's value.
		// Example: the previous INSERT has ID '1', and a LOB update with where ID = '1' merges
		// into it.
		int count = rowChangBuilder.getRowDatasCount();
		if (count == 0) {
			return false;
		}
		
		CDCEntry.RowData.Builder lastRowDataBuilder = rowChangBuilder.getRowDatasBuilder(count - 1);
		CDCEntry.EventType eventType = lastRowDataBuilder.getEventType();
		if (eventType != CDCEntry.EventType.INSERT && eventType != CDCEntry.EventType.UPDATE) {
			return false;
		}
		
		String updateTableName = update.getTable().getName().replace("\"", "");
		if (!updateTableName.equals(lastRowDataBuilder.getTableName())) {
			return false;
		}
		OracleMinerConfig config = (OracleMinerConfig) this.getExtract().getConfig();
		Map<String, Integer> dateComp = new HashMap<String, Integer>();
		Map<String, String> where = new HashMap<String, String>();
		// For an UPDATE, after values are put in after the before values, so an after value wins
		// when a column appears in both; LOB columns are left out.
		if (eventType == CDCEntry.EventType.UPDATE) {
			List<CDCEntry.Column.Builder> beforeCols = lastRowDataBuilder.getBeforeColumnsBuilderList();
			for (CDCEntry.Column.Builder builder : beforeCols) {
				this.putDateComp(builder, dateComp);
				if (builder.getIsNull()) {
					where.put(builder.getName(), null);
				} else {
					where.put(builder.getName(), builder.getValue());
				}
			}
			
			List<CDCEntry.Column.Builder> afterCols = lastRowDataBuilder.getAfterColumnsBuilderList();
			for (CDCEntry.Column.Builder builder : afterCols) {
				int sqlType = builder.getSqlType();
				if (sqlType == Types.BLOB || sqlType == Types.CLOB) {
					continue;
				}
				putDateComp(builder, dateComp);
				if (builder.getIsNull()) {
					where.put(builder.getName(), null);
				} else {
					where.put(builder.getName(), builder.getValue());
				}
			}
		} else {	// insert
			List<CDCEntry.Column.Builder> afterCols = lastRowDataBuilder.getAfterColumnsBuilderList();
			for (CDCEntry.Column.Builder builder : afterCols) {
				int sqlType = builder.getSqlType();
				if (sqlType == Types.BLOB || sqlType == Types.CLOB) {
					continue;
				}
				this.putDateComp(builder, dateComp);
				if (builder.getIsNull()) {
					where.put(builder.getName(), null);
				} else {
					where.put(builder.getName(), builder.getValue());
				}
			}
		}
		
		List<String[]> whereList = OracleEntryUtils.getWhereList(update.getWhere());
		for (String[] data : whereList) {
			if (!where.containsKey(data[0])) {
				return false;
			}
			String value = where.get(data[0]);
			if (dateComp.containsKey(data[0])) {
				// Date columns are normalised with the configured format before comparing, since
				// redo text and row values may differ in form.
				data[1] = OracleEntryUtils.getDateValue(data[1], dateComp.get(data[0]), config);
			}
			// Both values null counts as a match; a null on only one side does not.
			if (data[1] == null && value == null) {
				continue;
			}
			if (data[1] == null && value != null) {
				return false;
			}
			if (!data[1].equals(value)) {
				return false;
			}
		}
		
		return true;
	}
	
	/** 记录日期时间类型字段及其类型
	 * @param builder
	 * @param dateComp
	 */
	private void putDateComp(CDCEntry.Column.Builder builder, Map<String, Integer> dateComp) {
		// Records columns of date, time or timestamp type, including the two Oracle time-zone
		// timestamp types, with their type code, so canMergeLob can normalise them.
		int columnType = builder.getSqlType();
		if (columnType == Types.DATE 
				|| columnType == Types.TIME
				|| columnType == Types.TIMESTAMP
				|| columnType == OracleMinerConstant.ORACLE_TYPES_TIMESTAMPTZ // Oracle TIMESTAMP WITH TIME ZONE
				|| columnType == OracleMinerConstant.ORACLE_TYPES_TIMESTAMPLTZ) { // Oracle TIMESTAMP WITH LOCAL TIME ZONE
			dateComp.put(builder.getName(), columnType);
		}
	}
	
	/**
	 * 获取存储缓存最早SCN号
	 * @return
	 */
	private long getStoreCacheEarliestSCN(TransactionUnit transUnit) {
		// Returns the lower of the two values; for example, start 500 and cache earliest 420 give
		// 420, and a null cache earliest leaves 500.
		long backupSCN = transUnit.getStartSCN();
		
		Long earliestSCN = storeCache.getEarliestSCN();
		if (null != earliestSCN && earliestSCN < backupSCN) {
			backupSCN = earliestSCN;
		}
		
		return backupSCN;
	}
	
	/**
	 * 初始化相关对象(DataResultSet及LogMiner Log Mgnt)
	 * @throws SQLException 
	 */
	private void initResultSet() throws SQLException {
		// The analysis is created only once per result set; the continuous-mine setting chooses
		// the automatic or the manual analyzer type.
		if (null == rs) {
			analyzer = new OracleLogAnalyzer(config.isUseOnlineLog(), tableFilterCache, is9i);
			try {
				rs = analyzer.analyzeLog(conn, this.startSCN, 
						config.isContinuousMine() ? CDCEnumType.AnalyzerType.Automatic 
								: CDCEnumType.AnalyzerType.Manual);
				this.endSCN = analyzer.getEndSCN();
			} catch (SQLException e) {
				throw e;
			} 
		}
	}
	
	/**
	 * 获取缓存表数据
	 * @param tableName
	 * @return
	 */
	private TableInfo getTableInfoCache(String tableName) {
		// An empty name gives null. A miss loads the table from the database and caches it under
		// its full name; a null load raises an error naming the table.
		if (StringUtils.isNotEmpty(tableName)) {
			TableInfo tableInfo = this.tableInfoCache.get(tableName);
			if (tableInfo == null) {
				try {
					tableInfo = DatabaseManager.getTableInfo(tableName, conn);
					if (null == tableInfo) {
						throw new NullPointerException("无法加载表[" + tableName + "]缓存");
					}
					tableInfoCache.put(tableInfo.getFullName(), tableInfo);
					return tableInfo;
				} catch (SQLException e) {
					throw new LoadCacheException(e);
				}
			} else {
				return tableInfo;
			}
		} 
		
		return null;
	}
	
	/**
	 * 获取启动SCN号
	 * @return
	 * @throws ExtractException 
	 */
	private long getEmptyPositionStartSCN() throws ExtractException {
		// Picks the start SCN when no position is stored, connecting first if needed; a current
		// SCN of 0 is treated as a failure.
		long currentSCN = 0;
		try {
			if (!this.isConnected()) {
				this.connect();
			}
			currentSCN = OracleMinerUtil.getCurrentSCN(conn);
			if (currentSCN == 0) {
				throw new ExtractException("无法获取数据库当前SCN号");
			}
		} catch (IOException e) {
			throw new ExtractException("获取数据库连接失败", e);
		} catch (SQLException e) {
			throw new ExtractException("获取数据库当前SCN号失败", e);
		}
		
		int startLevel = this.config.getStartLevel();
		// Level 1 uses the current SCN; level 2 uses the configured SCN capped at the current one.
		// For example, 900 configured and 800 current give 800, which is also written back to
		// config.
		if (startLevel == 1) {
			return currentSCN;
		} else if (startLevel == 2) {
			if (this.config.getStartScn() > currentSCN) {
				this.config.setStartScn(currentSCN);
			}
			return this.config.getStartScn();
		} else if (startLevel == 3) {
			Date date = this.config.getStartDateValue();
			try {
				return OracleMinerUtil.getSCNByTimestamp(new Timestamp(date.getTime()), conn);
			} catch (SQLException e) {
				logger.error("根据时间(" + this.config.getStartDate() +")获取数据当前SCN失败，使用当前SCN号初始化程序", e);
				return currentSCN;
			}
		}  else {
			try {
				return OracleMinerUtil.getEarliestSCN(conn);
			} catch (SQLException e) {
				logger.error("根据时间(" + this.config.getStartDate() +")获取数据当前SCN失败，使用当前SCN号初始化程序", e);
				return currentSCN;
			}
		} 
	}
	
	/**
	 * 修改组件当前解析到的位置
	 */
	private void changePosition() {
		// Saves the lower of the reached SCN and the earliest cached SCN. For example, 1000 and
		// 950 save "950", so that open transactions are read again after a restart.
		long savePos = currentSCN;
		// Make the system commit is not lost
		Long eSCN = storeCache.getEarliestSCN();
		if (null != eSCN) {
			if (eSCN < savePos) {
				savePos = eSCN;
			}
		}
		ExtractPosition newPosition = new ExtractPosition();
		newPosition.setExtractId(extractId);
		newPosition.setPosition(String.valueOf(savePos));
		this.getExtract().saveExtractPosition(newPosition);
	}
	
	/**
	 * 设置启动时未处理到的CDCEntry消息
	 * @param transSenderBuffer
	 */
	public void setTransSenderBuffer(TransSenderBuffer transSenderBuffer) {
		// Must be set before any poll when the position is restored from storage, because
		// generateReturnEntryList then reads this buffer.
		this.transSenderBuffer = transSenderBuffer;
	}

	@Override
	public void cleanUpStaticResource() throws ExtractException {
		super.cleanUpStaticResource();
		// Also clears the sender buffer, which holds the records of entries sent before this
		// start.
		if (transSenderBuffer != null) {
			transSenderBuffer.cleanUp();
		}
	}
}
