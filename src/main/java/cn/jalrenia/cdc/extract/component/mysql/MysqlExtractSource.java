/*
 * Reads a MySQL binary log as a replication stream and turns the decoded events into CDC entries,
 * returning at most one entry per poll. The call order is initialize(), then connect(), then
 * poll(). connect() opens the main connection and picks a start position: the saved extract
 * position, or else the configured start level. It then forks a metadata connection for the table
 * meta cache, sends a binlog dump and starts a fetcher on the socket. poll() decodes events from
 * that fetcher and drops those before the start position or start time. disconnect() releases both
 * connections and the parser, so the next connect() runs initialize() again.
 */
package cn.jalrenia.cdc.extract.component.mysql;

import cn.jalrenia.cdc.extract.ExtractException;
import cn.jalrenia.cdc.extract.component.AbstractExtractSource;
import cn.jalrenia.cdc.extract.component.mysql.binlog.BinLogPosition;
import cn.jalrenia.cdc.extract.component.mysql.exception.MySqlCDCSourceException;
import cn.jalrenia.cdc.extract.component.mysql.position.EntryPosition;
import cn.jalrenia.cdc.extract.component.mysql.position.LogIdentity;
import cn.jalrenia.cdc.extract.component.mysql.position.LogPosition;
import cn.jalrenia.cdc.extract.position.ExtractPosition;
import cn.jalrenia.cdc.protocol.CDCEntry;

import com.alibaba.otter.canal.parse.driver.mysql.MysqlConnector;
import com.alibaba.otter.canal.parse.driver.mysql.packets.server.ResultSetPacket;
import com.google.gson.Gson;
import com.taobao.tddl.dbsync.binlog.LogContext;
import com.taobao.tddl.dbsync.binlog.LogDecoder;
import com.taobao.tddl.dbsync.binlog.LogEvent;
import com.taobao.tddl.dbsync.binlog.event.FormatDescriptionLogEvent;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * mysql数据源获取解析类
 */
public class MysqlExtractSource extends AbstractExtractSource {
	static final Logger logger = LoggerFactory.getLogger(MysqlExtractSource.class);

	/**
	 * Offset of the first event in a binlog file, after the file's magic header. Lower start
	 * offsets are raised to it, and timestamp searches scan each file from it.
	 */
	protected final static long BINLOG_START_OFFEST = 4L;

	/**
	 * Main connection: it answers the start-position queries, then carries the dump stream that
	 * poll() reads. It is null after disconnect().
	 */
	private MysqlConnection mysqlConnection = null;
	/**
	 * Forked from the main connection in connect() and handed to the table meta cache, so metadata
	 * queries do not share the dump session.
	 */
	private MysqlConnection metaConnection = null;
	private MySqlSourceConfig sourceConfig = null;
	private LogEventConvert binlogParser = null;
	private TableMetaCache tableMetaCache = null;

	/**
	 * Created in connect() after the dump request is sent; poll() pulls raw events from it.
	 */
	private DirectLogFetcher fetcher = null;
	private LogDecoder logDecoder = null;
	/**
	 * Keeps the current log position and the format description across decode calls. poll() reads
	 * its position to compare with startBinLogPosition.
	 */
	private LogContext logContext = null;
	/**
	 * Set in connect() to the chosen start. poll() drops events before it and clears it once an
	 * event passes.
	 */
	private BinLogPosition startBinLogPosition = null;
	//only set when cdc.extract.start.level==3 
	private Long startTimestamp = 0L;
	
	public MysqlExtractSource() {
		
	}
	
	/**
	 * 断链关闭连接
	 */
	@Override
	public void stop() {
		// Superclass stop runs before the connections close. A poll blocked in fetch then fails,
		// sees running cleared and returns null.
		super.stop();
		try {
			disconnect();
		} catch (IOException e) {
			// Disconnect failures are only logged, so stop() never propagates them.
			logger.error("Stop mysql Source error:{}", ExceptionUtils.getFullStackTrace(e));
		}
	}
	
	/**
	 * 初始化参数
	 */
	@Override
	public void initialize() throws ExtractException {
		// sourceConfig must be assigned before buildParser(), which reads charset and filter flags
		// from it.
		this.sourceConfig = (MySqlSourceConfig) getExtract().getConfig();
		this.binlogParser = buildParser();
		this.mysqlConnection = buildMysqlConnection(sourceConfig);
		// 解码事件类型范围 0..164
		this.logDecoder = new LogDecoder(0, 164);
		// A fresh context on every initialize; its format description is set later in connect()
		// from the server's checksum setting.
		logContext = new LogContext();
	}

	private MysqlConnection buildMysqlConnection(MySqlSourceConfig origin) {
		return new MysqlConnection(origin);
	}
	
	private void preDump(MysqlConnection connection) {
	}

	/**
	 * Null-safe, and it logs failures instead of throwing, so disconnect() still reaches the
	 * second connection when the first fails to close.
	 */
	private void afterDump(MysqlConnection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.disconnect();
		} catch (IOException e) {
			logger.error("disconnect meta connection for address:{}", connection.getConnector().getAddress(), e);
		}
	}
	
	protected LogEventConvert buildParser() {
		LogEventConvert convert = new LogEventConvert();
		convert.setExtract(this.getExtract());
		convert.setServerId(getServerId());
		convert.setCharset(Charset.forName(sourceConfig.getCharset()));
		convert.setFilterQueryDcl(sourceConfig.isFilterQueryDcl());
		convert.setFilterQueryDml(sourceConfig.isFilterQueryDml());
		// The flag is inverted: with containsDdl false, DDL query events are filtered out.
		convert.setFilterQueryDdl(!sourceConfig.isContainsDdl());
		convert.setFilterTableError(sourceConfig.isFilterTableError());
		return convert;
	}
	
	/**
	 * 按行取mysql binlog日志
	 * @return List<Entry>
	 */
	@Override
	public List<CDCEntry.Entry> poll() throws ExtractException {
		// Returns a list holding at most one entry, or null when no entry was produced. That
		// happens when running turns false or fetch() returns false first. Events that parse to
		// null or throw are skipped without ending the loop.
		MysqlConnector connector = mysqlConnection.getConnector();
		if (connector == null) {
			throw new ExtractException("No MysqlConnector in MysqlConnection.");
		}
		try {
			List<CDCEntry.Entry> entries = new ArrayList<>();
			while (running && fetcher.fetch()) {
				LogEvent event = logDecoder.decode(fetcher, logContext);
				if (event == null) {
					// A null from the decoder is treated as a stream failure, not as an event to
					// skip.
					throw new ExtractException("parse failed");
				}
				
				//if startBinLogPosition not empty,parse events after startBinLogPosition
				if (startBinLogPosition != null && logContext.getLogPosition().compareTo(startBinLogPosition.getFileName(), startBinLogPosition.getPosition()) < 0) {
					// A negative compareTo means the decoded event's file and offset lie before
					// the start position, which happens when the dump starts earlier than that
					// position.
					continue;
				}
				
				// getWhen() is in seconds and startTimestamp in milliseconds. For example,
				// when=100 gives 100000 ms, which is skipped if startTimestamp is 150000. With
				// startTimestamp 0, no event is skipped here.
				if (event.getWhen()*1000L < startTimestamp) {
		        	
		        	// A new formatter is built per skipped event, only for the debug message.
		        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		    		logger.debug("Ignore event, SpecialStartDate:{},currentDataTime:{},Long:{}", format.format(new Date(startTimestamp)),format.format(new Date(event.getWhen()*1000L)), event.getWhen()*1000L);
		        	continue;
		        }
				// The position and date filters only matter until the first event passes both.
				// Clearing them stops both checks on every later event.
				startBinLogPosition = null;
				startTimestamp = 0L;

				try {
					CDCEntry.Entry entry = binlogParser.parse(event);
					if (entry == null) {
						continue;
					}
					entries.add(entry);
				} catch (Exception e) {
					// Parse failures are logged and the event is dropped, so one bad event does
					// not end the poll.
					logger.error(ExceptionUtils.getFullStackTrace(e));
					continue;
				}
				// Stops after the first entry, which is what limits each poll to one entry.
				break;
			}
			
			if (entries.isEmpty()) {
				// Callers get null rather than an empty list when nothing was produced.
				entries = null;
			}
			return entries;
		} catch (IOException e) {
			// stop()已清除running并关闭连接: 等待中的fetch抛出, 与无更多事件一样结束
			if (!running) {
				return null;
			}
			// With running still set, the read failure is real and is wrapped for the caller.
			throw new ExtractException(e);
		}
	}
	
	/**
	 * Takes the first two values of "show master status", the current binlog file and offset. The
	 * result is the newest position, used as the "current" start and as the timestamp search's
	 * end. An empty result or an IOException becomes MySqlCDCSourceException.
	 */
	private EntryPosition findEndPosition(MysqlConnection mysqlConnection) {
        try {
            ResultSetPacket packet = mysqlConnection.query("show master status");
            List<String> fields = packet.getFieldValues();
            if (CollectionUtils.isEmpty(fields)) {
                throw new MySqlCDCSourceException("command : 'show master status' has an error! pls check. 1)you need (at least one of) the SUPER,REPLICATION CLIENT privilege(s) for this operation; 2)Database should enable the binary log.");
            }
            return new EntryPosition(new BinLogPosition(fields.get(0), Long.valueOf(fields.get(1))),null,null);
        } catch (IOException e) {
            throw new MySqlCDCSourceException("command : 'show master status' has an error!", e);
        }
	}
	
	/**
	 * The first row of "show binlog events limit 1" gives the first event of the oldest binlog
	 * file still present. It serves as start level 0 and as the oldest file for the timestamp
	 * search.
	 */
	private EntryPosition findStartPosition(MysqlConnection mysqlConnection) {
        try {
            ResultSetPacket packet = mysqlConnection.query("show binlog events limit 1");
            List<String> fields = packet.getFieldValues();
            if (CollectionUtils.isEmpty(fields)) {
                throw new MySqlCDCSourceException("command : 'show binlog events limit 1' has an error! pls check. 1)you need (at least one of) the SUPER,REPLICATION CLIENT privilege(s) for this operation; 2)Database should enable the binary log.");
            }
            return new EntryPosition(new BinLogPosition(fields.get(0), Long.valueOf(fields.get(1))),null,null);
        } catch (IOException e) {
            throw new MySqlCDCSourceException("command : 'show binlog events limit 1' has an error!", e);
        }
	}
	
	/**
	 * Logs only. It prefers the last successfully parsed position and otherwise falls back to the
	 * searched file and offset.
	 */
	protected void processError(Exception e,LogPosition lastPosition, String startBinlogFile, long startPosition) {
        if (lastPosition != null) {
            logger.warn(String.format(" parse this event has an error , last position : [%s]", lastPosition.getPostion()), e);
        } else {
            logger.warn(String.format("parse this event has an error , last position : [%s,%s]", startBinlogFile,startPosition), e);
        }
	}
	
	 /**
	  * The entry header stores its position as EntryPosition JSON. It is paired with an identity
	  * built from the configured address and -1.
	  */
	 protected LogPosition buildLastPosition(CDCEntry.Entry entry) {
	        LogPosition logPosition = new LogPosition();
	        String jsonPos = entry.getHeader().getPosition();
	        Gson gson = new Gson();
	        EntryPosition position = gson.fromJson(jsonPos, EntryPosition.class);
	        logPosition.setPostion(position);
	        LogIdentity identity = new LogIdentity(sourceConfig.getInetSocketAddress(), -1L);
	        logPosition.setIdentity(identity);
	        return logPosition;
	}
	
	/**
	 * Scans one binlog file from offset 4 and records the end of each TRANSACTIONEND seen as the
	 * pending start candidate. The callback returns false once a transaction begins at or after
	 * startTimestamp, or once the scan reaches endPosition in the same file; otherwise it returns
	 * running. The last candidate recorded is returned, or null if no transaction ended before the
	 * scan stopped.
	 */
	private EntryPosition findAsPerTimestampInSpecificLogFile(MysqlConnection mysqlConnection,final Long startTimestamp, final EntryPosition endPosition,final String searchBinlogFile) {
		// A final holder lets the anonymous callback publish the candidate back to this method.
		final LogPosition logPosition = new LogPosition();
        try {
        	// Reconnects before every seek, since findByStartTimeStamp calls this once per file on
        	// the same connection.
        	mysqlConnection.reconnect();
        	mysqlConnection.seek(searchBinlogFile, BINLOG_START_OFFEST, new SinkFunction<LogEvent>() {

                private LogPosition lastPosition;

                @Override
                public boolean sink(LogEvent event) {
                    EntryPosition entryPosition = null;
                    try {
                        CDCEntry.Entry entry = binlogParser.parse(event);

                        if (entry == null) {
                            return true;
                        }
                        
                        String jsonPos = entry.getHeader().getPosition();
                        Gson gson = new Gson();
                        EntryPosition position = gson.fromJson(jsonPos, EntryPosition.class);
                        
                        String logfilename = position.getCurrentLogPosition().getFileName();
            	    	// The previous position is the event's start offset; adding the event
            	    	// length gives its end. For example, 120 + 31 = 151.
            	    	Long logfileoffset = position.getCurrentLogPosition().getPreviousPosition();
            	    	Long logposTimestamp = position.getTimestamp();
            	    	
                        if (CDCEntry.EntryType.TRANSACTIONBEGIN.equals(entry.getHeader().getEntryType())) {
                            logger.debug("compare exit condition:{},{},{}, startTimestamp={}...", logfilename, logfileoffset, logposTimestamp,startTimestamp);
                            // The earlier candidate stays, because the transaction that ended just
                            // before this begin is the last one before the start time.
                            if (logposTimestamp >= startTimestamp) {
                                return false;
                            }
                        } 
                       
                        logger.debug("compare exit condition:endPosition.FileName:{},Current FileName:{},endPosition.Position{}, current Position:{}", endPosition.getCurrentLogPosition().getFileName(), 
                            logfilename,endPosition.getCurrentLogPosition().getPosition(), logfileoffset+event.getEventLen());
                        // endPosition is the master position taken before the search, so events
                        // past it in that file are not scanned.
                        if (StringUtils.equals(endPosition.getCurrentLogPosition().getFileName(), logfilename) && (endPosition.getCurrentLogPosition().getPosition() <= logfileoffset + event.getEventLen())) {
                            return false;
                        }
                        
                        if (CDCEntry.EntryType.TRANSACTIONEND.equals(entry.getHeader().getEntryType())) {

                            // A transaction end at start 120 with length 31 gives the candidate
                            // offset 151, right after that transaction.
                            BinLogPosition curPosition = new BinLogPosition(logfilename, logfileoffset + event.getEventLen());
                            entryPosition = new EntryPosition(curPosition, null,logposTimestamp);
                            logger.debug("set {} to be pending start position before finding another proper one...", entryPosition);
                            logPosition.setPostion(entryPosition);
                        }
                        // Kept only so processError can log where parsing last succeeded.
                        lastPosition = buildLastPosition(entry);
                        
                    } catch (Exception e) {
                        // Errors on one event are logged and the scan carries on.
                        processError(e, lastPosition, searchBinlogFile,BINLOG_START_OFFEST);
                    }

                    return running;
                }
            });

        } catch (IOException e) {
        	// A failed reconnect or seek is logged, and whatever candidate was found so far is
        	// still returned.
        	logger.error("ERROR ## findAsPerTimestampInSpecificLogFile has an error", e);
        }

        if (logPosition.getPostion() != null) {
            return logPosition.getPostion();
        } else {
            return null;
        }
    }
	/**
	 * 从开始时间查找mysql-bin.index,依次从后面开始查.
	 * @param mysqlConnection
	 * @param startDateText
	 * @return
	 */
	private EntryPosition findByStartTimeStamp(MysqlConnection mysqlConnection,String startDateText) {
		// Walks binlog files from the newest toward the oldest until a file yields a candidate
		// position before the start date. The date string must match yyyy-MM-dd HH:mm:ss or an
		// exception is thrown.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date startDate;
		try {
			startDate = sdf.parse(startDateText);
		} catch (ParseException e) {
			throw new MySqlCDCSourceException("cdc.extract.start.date="+startDateText+" is invalid ,date format is yyyy-MM-dd HH:mm:ss.");
		}
        Long startTimestamp = startDate.getTime();
        // Also stored in the field so poll() drops events before the date after the dump starts
        // from the candidate position.
        this.startTimestamp = startTimestamp;
        
        EntryPosition endPosition = findEndPosition(mysqlConnection);
        EntryPosition startPosition = findStartPosition(mysqlConnection);
        String maxBinlogFileName = endPosition.getCurrentLogPosition().getFileName(); 
        String minBinlogFileName = startPosition.getCurrentLogPosition().getFileName(); 
        logger.info("show master status to set search end condition:{} ", endPosition);
        // The search begins at the master's current file and steps back one file at a time.
        String startSearchBinlogFile = endPosition.getCurrentLogPosition().getFileName();//从当前开始
        boolean shouldBreak = false;
        while (running && !shouldBreak) {
        	try {
		        	EntryPosition entryPosition = findAsPerTimestampInSpecificLogFile(mysqlConnection, startTimestamp, endPosition, startSearchBinlogFile);
		        	if (entryPosition == null) {
		                // Reaching the oldest listed file without a candidate ends the search.
		                if (StringUtils.equalsIgnoreCase(minBinlogFileName, startSearchBinlogFile)) {//search to min
		                	shouldBreak = true;
		                	logger.warn("Didn't find the corresponding binlog files from {} to {} by StartTimestamp[{}].",minBinlogFileName,maxBinlogFileName,startDateText);
		                } else {
		                	// The sequence is the text after the first dot. For example,
		                	// "mysql-bin.000012" gives 12, and the next file tried is
		                	// "mysql-bin.000011", padded to six digits with the prefix kept up to
		                	// the dot.
		                	int binlogSeqNum = Integer.parseInt(startSearchBinlogFile.substring(startSearchBinlogFile.indexOf(".") + 1));
		                	// Sequence 1 or lower has no older file to try.
		                	if (binlogSeqNum <= 1) {
		                		logger.warn("Didn't find the corresponding binlog files");
		                		shouldBreak = true;
		                	}else {
			                	int nextBinlogSeqNum = binlogSeqNum - 1;
			                	String binlogFileNamePrefix = startSearchBinlogFile.substring(0, startSearchBinlogFile.indexOf(".") + 1);
			                	String binlogFileNameSuffix = String.format("%06d", nextBinlogSeqNum);
			                	startSearchBinlogFile = binlogFileNamePrefix + binlogFileNameSuffix;
		                	}
		                }
		            } else {
		            	logger.info("found and return:{} in findByStartTimeStamp operation.", entryPosition);
		            	return entryPosition;
		            }
        	}catch(Exception e) {
            	// Any failure on a file, such as a purged file, moves to the previous file the
            	// same way as a miss.
            	logger.warn("the binlogfile:{} doesn't exist, to continue to search the next binlogfile , caused by {}",startSearchBinlogFile,ExceptionUtils.getFullStackTrace(e));
            	int binlogSeqNum = Integer.parseInt(startSearchBinlogFile.substring(startSearchBinlogFile.indexOf(".") + 1));
            	
	            if (binlogSeqNum <= 1) {
	            	logger.warn("Didn't find the corresponding binlog files");
	            	shouldBreak = true;
	            }else {
		            int nextBinlogSeqNum = binlogSeqNum - 1;
		            String binlogFileNamePrefix = startSearchBinlogFile.substring(0, startSearchBinlogFile.indexOf(".") + 1);
		            String binlogFileNameSuffix = String.format("%06d", nextBinlogSeqNum);
		            startSearchBinlogFile = binlogFileNamePrefix + binlogFileNameSuffix;
	            }
            }
        }
        // Reached when running was cleared or no file gave a candidate; the caller turns null into
        // an error.
        return null;
	}
	
	/**
	 * A non-empty saved extract position always wins; the configured start level applies only
	 * without one.
	 */
	private EntryPosition findStartPosition() {
		ExtractPosition extractPos = getLastExtractPosition(getExtract().getId());
		String jsonPos = extractPos == null?null:extractPos.getPosition();
		if(jsonPos == null || jsonPos.equals("")) {
			MySqlSourceConfig source = (MySqlSourceConfig)getExtract().getConfig();
			logger.info("cdc.extract.start.level = {}",source.getStartLevel());
			EntryPosition position = null;
			String errMsg = null;
			// Level 0 is the oldest position, 2 an explicit file:offset, and 3 a start date. Any
			// other level, 1 included, starts at the current master position.
			switch(source.getStartLevel()) {
				case 0://从最小开始
					logger.info("prepare to find start position - oldest data");
					position = findStartPosition(mysqlConnection);
					break;
				case 2://从指定binlog位置开始
					String strPosition = source.getStartPosition();
					logger.info("prepare to find start position - special startPosition = {}",source.getStartPosition());
					if(strPosition == null) { 
						errMsg = "cdc.extract.start.position not set in extract.properties, can't find start position by special StartBinlogPosition, ["+source.getStartPosition()+"]"; 
					}else {
						// "mysql-binlog.000001:4" splits into the file and the offset 4. A file
						// name containing a colon gives more than two parts and is rejected.
						String[] startPositions = strPosition.split(":");
						if(startPositions.length != 2) {
							errMsg = "cdc.extract.start.position="+strPosition+" is invalid, format should be:filename:postion,example:mysql-binlog.000001:4";
						}else {
							// A non-numeric offset makes Long.valueOf throw NumberFormatException.
							BinLogPosition binLogPosition = new BinLogPosition(startPositions[0],Long.valueOf(startPositions[1]));
							position  = new EntryPosition(binLogPosition,null,null);
						}
					}
					break;
				case 3://从绝对时间开始
					logger.info("prepare to find start position - special startDate= {}",source.getStartDate());
					position = findByStartTimeStamp(mysqlConnection,source.getStartDate());
					if(position == null) { errMsg = "Can't find start position by special StartDate["+source.getStartDate()+"]"; }
					break;
				default://默认从当前开始同步
					logger.info("prepare to find start position - current data");
					position = findEndPosition(mysqlConnection);
					if(position == null) { errMsg = "Can't find the latest position."; }
					break;
			}
			
			// The specific message is used when one was set; level 0 has none and gets the generic
			// one.
			if(position == null) {
				if(errMsg != null) throw new MySqlCDCSourceException(errMsg);
				throw new MySqlCDCSourceException("Cant get extract start position.");
			}
			
			// Missing or too-small offsets are raised to 4. For example, "file:0" starts at 4.
			if(position.getCurrentLogPosition().getPosition() == null || position.getCurrentLogPosition().getPosition() < BINLOG_START_OFFEST) {
				position.getCurrentLogPosition().setPosition(BINLOG_START_OFFEST);
			}
			return position;
		}else {
			Gson gson = new Gson();
			logger.info("prepare to find start position - previous position.");
			// A saved position is used as stored, without the offset clamp applied above.
			return gson.fromJson(jsonPos, EntryPosition.class);
		}
	}
	
	@Override
	public void connect() throws IOException {
		// disconnect()释放了连接及解析器, 再次连接前重新建立
		if (mysqlConnection == null) {
			initialize();
		}
		preDump(mysqlConnection);
		// The connection must be open before findStartPosition(), which queries the server.
		mysqlConnection.connect();
		EntryPosition startPosition = findStartPosition();
		// poll() uses this to drop any events the dump returns before the chosen start.
		startBinLogPosition = startPosition.getCurrentLogPosition();
		logger.info("extract start position : {}", startPosition.toString());
		// The position queries ran on this session; the dump is sent after a reconnect.
		mysqlConnection.reconnect();
		if (binlogParser != null && binlogParser instanceof LogEventConvert) {
			// The fork is connected separately, and its failure is wrapped as
			// MySqlCDCSourceException.
			metaConnection = mysqlConnection.fork();
			try {
				metaConnection.connect();
			} catch (IOException e) {
				throw new MySqlCDCSourceException(e);
			}
			tableMetaCache = new TableMetaCache(metaConnection);
			
			binlogParser.setTableMetaCache(tableMetaCache);
			
			try {
				// Server settings are refreshed before reading the checksum algorithm and binlog
				// format below.
				mysqlConnection.updateSettings();
				// 解码器须知道主库的checksum算法, 否则dump开头的Rotate事件带上校验字节
				logContext.setFormatDescription(new FormatDescriptionLogEvent(4, mysqlConnection.getBinlogChecksum()));

				MysqlConnection.BinlogFormat format = mysqlConnection.getBinlogFormat();
				// Non-row formats are allowed, but row events then lack before and after column
				// values.
				if (!format.isRow()) {
					logger.warn("binlog_format : {} , it will not have rowData before/after columns", format.toString());
				}
				
				String binLogFile = null;
				Long position = 0L;
				// A clear-tables position overrides the current position both for where the dump
				// starts and for what the parser is given. Otherwise the current position is
				// passed to the parser in its place.
				if(startPosition.getClearTablesLogPosition() != null) { //CLEAR Table模式
					binLogFile = startPosition.getClearTablesLogPosition().getFileName();
					position = startPosition.getClearTablesLogPosition().getPosition();
					binlogParser.setClearTablesLogPosition(startPosition.getClearTablesLogPosition());
				}else {
					binLogFile = startPosition.getCurrentLogPosition().getFileName();
					position = startPosition.getCurrentLogPosition().getPosition();
					binlogParser.setClearTablesLogPosition(startPosition.getCurrentLogPosition());
				}
				
				// Asks the server to stream events from the chosen file and offset; everything
				// after this reads that stream.
				mysqlConnection.sendBinlogDump(binLogFile, position);
				// The fetcher buffer is sized to the socket's receive buffer and reads from the
				// connector's channel, which poll() then drains.
				fetcher = new DirectLogFetcher(mysqlConnection.getConnector().getReceiveBufferSize());
				fetcher.start(mysqlConnection.getConnector().getChannel());
			} catch (IOException e) {
				throw new MySqlCDCSourceException(e);
			}
		}else {
			throw new MySqlCDCSourceException("not LogEventConvert");
		}
	}

	@Override
	public void reconnect() throws IOException {
		// A full disconnect then connect, so initialize() runs again and the start position is
		// found anew, from the saved extract position when there is one.
		disconnect();
		connect();
	}

	@Override
	public void disconnect() throws IOException {
		// The main connection closes first, then the metadata one; each failure is only logged.
		afterDump(mysqlConnection);
		afterDump(metaConnection);
		
		// After this, isConnected reports false until connect, through initialize, assigns a new
		// connection.
		binlogParser = null;
		mysqlConnection = null;
	}

	@Override
	public boolean isConnected() {
		// False whenever disconnect() has cleared the connection, without touching the server.
		if (mysqlConnection != null) {
			return mysqlConnection.isConnected();
		}
		return false;
	}
}
