/*
 * Streams change rows from the sorted .cdc files under dataFileDir/extractId to one client in
 * batches, and tracks how far that client has read and acknowledged. A ConsumePosition holds a
 * read position (file name, entry offset, row offset) that next advances, and an ack position that
 * commit stores through the meta manager; rollback copies the ack position back over the read
 * position. Each row passes the subscriber's schema filter, then a table and column filter that
 * projects the configured columns in config order and converts Date-typed values to epoch
 * milliseconds. Calls go in this order: setMetaManager, initialize, start, then next and commit;
 * next returns null while the inherited running flag is false.
 */
package cn.jalrenia.cdc.dataservice.subscription;

import cn.jalrenia.cdc.common.AbstractCDC;
import cn.jalrenia.cdc.common.subcription.exception.TypeConvertException;
import cn.jalrenia.cdc.common.subcription.model.SubFilterConfig;
import cn.jalrenia.cdc.config.CDCConfiger;
import cn.jalrenia.cdc.datacache.file.FileReader;
import cn.jalrenia.cdc.dataservice.DataServiceException;
import cn.jalrenia.cdc.dataservice.position.ConsumePosition;
import cn.jalrenia.cdc.dataservice.position.DataFilePosition;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol;
import cn.jalrenia.cdc.protocol.CDCEntry;
import cn.jalrenia.cdc.protocol.ClientIdentity;

import com.google.gson.Gson;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractDataMsgService extends AbstractCDC {

	private static final String FILE_SUFFIX = ".cdc";
	private static final String NULL = "NULL";
	/**
	 * Property keys looked up in the extract's configuration to override the default parse
	 * patterns for DATE and TIME columns.
	 */
	static String DATE_FORMAT_FIELD = "cdc.extract.format.date";
	static String DATETIME_FORMAT_FIELD = "cdc.extract.format.datetime";
	static String TIME_FORMAT_FIELD = "cdc.extract.format.time";
	private static Logger logger = LoggerFactory.getLogger(ExtractDataMsgService.class);

	private String dataFileDir = null;
	private String extractId = null;
	private String clientId = null;

	/**
	 * Cached sorted listing of candidate files. It is rebuilt only when empty or exhausted, so
	 * files written later are found by the re-list in changeFile.
	 */
	private String[] filenames = null;
	private CDCMetaManager metaManager = null;

	private String batchId = null;
	private ClientIdentity clientIdentity = null;
	/**
	 * Name of the file currently open; nextFile returns only names sorted strictly after it.
	 */
	private String currentFilename = null;

	private FileReader fileReader = new FileReader();
	private ConsumePosition consumePosition = null;

	/**
	 * Entry whose rows were only partly sent because a batch filled up; the next call to next
	 * finishes it before reading further entries.
	 */
	private CDCEntry.Entry currentEntry = null;

	/**
	 * 用于缓存未提交BatchId
	 */
	private List<String> batchIdsCache = new ArrayList<String>();

	/**
	 * 用于缓存最后使用时间
	 */
	private long lastUseTime = 0;

	public ExtractDataMsgService() {

	}

	/**
	 * Only this constructor sets clientIdentity, which initialize and commit depend on; the
	 * no-argument constructor leaves it null.
	 */
	public ExtractDataMsgService(String dataFileDir, String extractId, String clientId) {
		this.dataFileDir = dataFileDir;
		this.extractId = extractId;
		this.clientId = clientId;

		this.clientIdentity = new ClientIdentity(extractId, clientId);
	}

	/**
	 * Demo driver: pulls batches of two messages, prints them and commits each batch id, stopping
	 * at the first null or empty batch.
	 */
	public static void main(String[] args) {
		ExtractDataMsgService service = new ExtractDataMsgService(
				"E:/Work/SRC/TI_CDC/src/trunk/TI-CDC/data", "mysql", "cli1");
		CDCMsgMetaManager meta = new CDCMsgMetaManager();
		meta.setDataServiceDir(
				"E:/Work/SRC/TI_CDC/src/trunk/TI-CDC/dataservice");
		service.metaManager = meta;
		service.initialize();
		service.start();
		try {
			while (true) {

				DataServiceProtocol.Messages msgs = service.next(2);
				if (msgs == null || msgs.getMessagesCount() == 0) {
					return;
				}

				List<ByteString> messages = msgs.getMessagesList();
				System.out.println("BatchId: " + msgs.getBatchId());
				for (ByteString byteString : messages) {
					System.out.println(CDCEntry.RowData.parseFrom(byteString).toString());
				}
				service.commit(msgs.getBatchId());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public CDCMetaManager getMetaManager() {
		return metaManager;
	}

	public void setMetaManager(CDCMetaManager metaManager) {
		this.metaManager = metaManager;
	}

	@Override
	public void initialize() {
		try {
			// Resumes reading at the last acknowledged position. The ack position is cloned so
			// that advancing the read position never moves the ack. Any failure, including an
			// unset metaManager, surfaces as DataServiceException.
			Subscriber sub = metaManager.getSubscriber(clientIdentity);
			this.consumePosition = sub.getPosition();
			consumePosition.setReadPosition((DataFilePosition) consumePosition.getAckPosition().clone());
		}catch(Exception ex) {
			throw new DataServiceException(ex);
		}
	}

	/**
	 * With a null position, every .cdc file qualifies. With entry offset -1, the position's file
	 * was fully read, so only later names qualify. Otherwise that file itself is kept because it
	 * still has entries to read. Returns null when the directory can't be listed.
	 */
	private String[] listSortedFilesWithoutPath(final DataFilePosition currentPostion) {
		String extractDataDir = dataFileDir + File.separator + extractId;
		File dir = new File(extractDataDir);

		String[] filenames = dir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (currentPostion == null) {
					return filename.endsWith(FILE_SUFFIX);
				} else {
					String previousFilename = currentPostion.getFilename();
					if (previousFilename == null)
						previousFilename = "";
					if (currentPostion.getEntryOffset() == -1) {
						if (filename.compareTo(previousFilename) > 0 && filename.endsWith(FILE_SUFFIX))
							return true;
						else
							return false;
					} else {
						if (filename.compareTo(previousFilename) >= 0 && filename.endsWith(FILE_SUFFIX))
							return true;
						else
							return false;
					}
				}

			}
		});
		// Ordering is by plain string comparison, so file names must sort in write order; nextFile
		// and the filter above both rely on this.
		if (filenames != null) {
			Arrays.sort(filenames);
		}
		return filenames;
	}

	/**
	 * Example: with files a.cdc and b.cdc and currentFilename "a.cdc", this returns "b.cdc". On
	 * the first call currentFilename becomes "", so the first file is returned. It returns null
	 * when no later name is cached.
	 */
	public String nextFile() {
		if (filenames == null || filenames.length == 0) {
			if (consumePosition != null && consumePosition.getReadPosition() != null) {
				filenames = listSortedFilesWithoutPath(consumePosition.getReadPosition());
			} else
				filenames = listSortedFilesWithoutPath(null);
		}
		if (currentFilename == null)
			currentFilename = "";
		if (filenames != null) {
			for (String filename : filenames) {
				if (filename.compareTo(currentFilename) > 0)
					return filename;
			}
			return null;
		} else
			return null;
	}

	private boolean changeFile() throws IOException {
		// Closes the current reader first, so a false return leaves no file being read through the
		// old reader.
		fileReader.close();
		String nextfile = nextFile();
		if (nextfile == null) {
			// A retry with a fresh listing picks up files that appeared after the cached listing
			// was taken.
			filenames = listSortedFilesWithoutPath(consumePosition == null ? null : consumePosition.getReadPosition());
			if (filenames != null && filenames.length > 0)
				nextfile = nextFile();
		}
		logger.info("ChangeFile = {}", nextfile);
		if (nextfile != null) {
			this.currentFilename = nextfile;
			fileReader.open(dataFileDir + File.separator + extractId + File.separator + currentFilename);

			// Needs initialize to have run, since consumePosition is dereferenced here without a
			// null check.
			String readFile = consumePosition.getReadPosition().getFilename();
			// Reopening the file named in the read position means resuming: seek to the stored
			// entry offset. An offset of -1 marks that file as already finished, so false is
			// returned.
			if (readFile != null && !"".equals(readFile) && currentFilename.equals(readFile)) {
				if (consumePosition.getReadPosition().getEntryOffset() > -1) {
					fileReader.seekTo(consumePosition.getReadPosition().getEntryOffset());
				} else {
					return false;
				}

			} else {
				// A file not yet recorded in the position starts from its first entry and first
				// row.
				consumePosition.getReadPosition().setFilename(currentFilename);
				consumePosition.getReadPosition().setEntryOffset(0);
				consumePosition.getReadPosition().setRowOffset(0);
			}
			return true;
		} else
			return false;
	}

       /**
        * 过滤订阅数据服务，主要是判断schemaName是否匹配
        * @param entry
        * @return
        */
	private boolean filterSchema(CDCEntry.Entry entry) {
		// The subscriber is fetched from the meta manager on every row, so filter changes made
		// there apply to the next row.
		Subscriber sub = this.getMetaManager().getSubscriber(clientIdentity);
		if (sub.getFilterConfig() != null && entry.getHeader() != null) {
			if (entry.getHeader().getSchemaName() != null
					&& entry.getHeader().getSchemaName().equals(sub.getFilterConfig().getSchemaName()))
				return true;
		}

		return false;
	}
   /**
    * 过滤表名称和字段内容
    * @param data
    * @return
    */
	private DataServiceProtocol.MsgData filterTableAndData(CDCEntry.RowData data) {
		// Builds a new identity from the same ids as clientIdentity, so the lookup should reach
		// the same subscriber.
		ClientIdentity clientIndentity = new ClientIdentity();
		clientIndentity.setClientId(this.clientId);
		clientIndentity.setExtractId(this.extractId);

		Subscriber sub = this.getMetaManager().getSubscriber(clientIndentity);
		DataServiceProtocol.MsgData.Builder rowInfoBuilder = DataServiceProtocol.MsgData.newBuilder();
		// Returns null when no configured table matches; readEntry then drops the row and still
		// counts it as consumed.
		if (data.getTableName() == null)
			return null;
		else
			for (SubFilterConfig.Table table : sub.getFilterConfig().getTables()) {
				// The configured name is trimmed and compared case-insensitively; the first
				// matching table wins.
				if (table.getName().trim().equalsIgnoreCase(data.getTableName())) {
					if (table.getColumns() == null || table.getColumns().isEmpty()) {
						logger.warn("client Id :" + clientId + " extractId Id " + this.extractId + " table : "
								+ data.getTableName() + " have not filter columns");
						return null;
					}
					List<SubFilterConfig.Column> columnList = table.getColumns();
					CDCEntry.EventType eventType = data.getEventType();
					// Exactly one ColumnData is appended per configured column, in config order.
					// Missing columns get an isNull placeholder, so positions stay aligned with
					// the config for the receiver.
					for (SubFilterConfig.Column cl : columnList) {
						if (eventType == CDCEntry.EventType.INSERT) {
							// insert
							// filter
							boolean isContain = checkColumns(rowInfoBuilder, cl, data.getAfterColumnsList());
							if (!isContain) {
								DataServiceProtocol.ColumnData.Builder emptyBuilder = DataServiceProtocol.ColumnData
										.newBuilder();
								emptyBuilder.setIsNull(true);
								rowInfoBuilder.addColumnValues(emptyBuilder.build());
							}
						}
						
						// For an update, the after-image is preferred; the before-image is used
						// only for a column absent from the after-image.
						if (eventType == CDCEntry.EventType.UPDATE) {
							// update
							// filter
							boolean isContain = checkColumns(rowInfoBuilder, cl, data.getAfterColumnsList());
							if (!isContain) {
								//老数据删除列
								isContain = checkColumns(rowInfoBuilder, cl, data.getBeforeColumnsList());
								if (!isContain) {
									DataServiceProtocol.ColumnData.Builder emptyBuilder = DataServiceProtocol.ColumnData
											.newBuilder();
									emptyBuilder.setIsNull(true);
									rowInfoBuilder.addColumnValues(emptyBuilder.build());
								}
							}
						}

						if (eventType == CDCEntry.EventType.DELETE) {
							// delete
							// filter
							boolean isContain = checkColumns(rowInfoBuilder, cl, data.getBeforeColumnsList());
							if (!isContain) {
								DataServiceProtocol.ColumnData.Builder emptyBuilder = DataServiceProtocol.ColumnData
										.newBuilder();
								emptyBuilder.setIsNull(true);
								rowInfoBuilder.addColumnValues(emptyBuilder.build());
							}
						}
					}

					// The event type is sent as its protobuf enum number in text form. Rows of any
					// other event type still produce a message, but with no column values.
					rowInfoBuilder.setOperType(String.valueOf(eventType.getNumber()));
					rowInfoBuilder.setTableName(data.getTableName());
					return rowInfoBuilder.build();
				}

			}
		return null;
	}


	/**
	 * 添加到Msg列里
	 * 
	 * @param rowInfoBuilder
	 *            待加入消息列表
	 * @param cl
	 *            过滤信息
	 * @param list
	 *            原始数据列
	 * @return 如果比配上就返回true，否则返回false
	 */
	private boolean checkColumns(DataServiceProtocol.MsgData.Builder rowInfoBuilder, SubFilterConfig.Column cl,
			List<CDCEntry.Column> list) {
		boolean isContain = false;
		// Only the first raw column whose name matches is used; the loop breaks after appending
		// it.
		for (CDCEntry.Column rawColumn : list) {
			if (cl.getName().trim().equalsIgnoreCase(rawColumn.getName())) {
				Object dataContent = rawColumn.getValue();
				String type = cl.getType();
				
				try {
					// Null values skip conversion. Only type "Date" (any case) converts; any other
					// non-null type is passed through as text unchanged.
					if (!rawColumn.getIsNull()) {
						if (null == type) {
							;
						} else if (type.equalsIgnoreCase("Date")) {
							SimpleDateFormat sdf = null;
							Properties props = CDCConfiger.getCDCExtractConfiger(this.extractId).getProperries();
							String pattern = "yyyy-MM-dd HH:mm:ss";
							String[] dataPart = dataContent.toString().split(" ");
							switch (rawColumn.getSqlType()) {
							case java.sql.Types.DATE:
								pattern = props.getProperty(DATE_FORMAT_FIELD);
								pattern = pattern == null ? "yyyy-MM-dd" : pattern;
								// A DATE value with a time part is parsed with the full datetime
								// pattern, ignoring the configured date pattern.
								if (dataPart.length >= 2) {
									pattern = "yyyy-MM-dd HH:mm:ss";
								}
								sdf = new SimpleDateFormat(pattern);
								// SimpleDateFormat parses in the JVM default time zone, so the
								// resulting epoch milliseconds depend on that zone.
								dataContent = sdf.parse(dataContent.toString()).getTime();
								break;
							case java.sql.Types.TIME:
								pattern = props.getProperty(TIME_FORMAT_FIELD);
								pattern = pattern == null ? "HH:mm:ss" : pattern;
								sdf = new SimpleDateFormat(pattern);
								dataContent = sdf.parse(dataContent.toString()).getTime();
								break;
							case java.sql.Types.TIMESTAMP:
								/**
								 * 注意：dataContent的格式必须是YYYY-MM-DD HH:MI:SS
								 */
								try {
									// Timestamp.valueOf accepts only the JDBC escape form of date,
									// time and optional fraction. When that fails and the value
									// has three or more space-separated parts, such as a trailing
									// zone token, only the first two parts are parsed again.
									dataContent = Timestamp.valueOf(dataContent.toString()).getTime();
								} catch (Exception ex) {
									if (dataPart.length >= 3) {
										dataContent = Timestamp.valueOf(dataPart[0] + " " + dataPart[1]).getTime();
									} else {
										throw ex;
									}
								}
								break;
							// Other SQL types try the full datetime pattern; if parsing fails, the
							// raw value is sent unchanged without an error.
							default:
								try {
									sdf = new SimpleDateFormat(pattern);
									dataContent = sdf.parse(dataContent.toString()).getTime();
								} catch (Exception e) {

								}
								break;
							}
						}
					}
				} catch (Exception e) {
					String msg = "can't convert " + rawColumn.getName() + " to " + type + " the raw SQL type is :"
							+ rawColumn.getSqlType();
					logger.error(msg + "  -  " + e.getMessage());
					// Any conversion failure aborts the whole next call with code "600", and the
					// read position is left wherever it had advanced.
					throw new TypeConvertException("600", msg + "-" + e.getMessage());
				}
				
				DataServiceProtocol.ColumnData.Builder dataBuilder = DataServiceProtocol.ColumnData.newBuilder();
				// A column configured without a type is sent with no type and its raw value.
				if (type != null) {
					dataBuilder.setType(type);
				}
				dataBuilder.setIsNull(rawColumn.getIsNull());
				// A converted date is sent as the decimal string of its epoch milliseconds.
				dataBuilder.setValue(dataContent.toString());
				rowInfoBuilder.addColumnValues(dataBuilder.build());
				isContain = true;
				break;
			}
		}
		return isContain;
	}

	/**
	 * Rows are read from the stored row offset onward. The offset is raised before each row is
	 * handled, so it counts rows consumed, including rows dropped by filters.
	 */
	private void readEntry(DataServiceProtocol.Messages.Builder builder, CDCEntry.Entry entry, int batch) {
		logger.debug("RowDataCount={},RowOffset={}.", entry.getRowChange().getRowDatasCount(),
				consumePosition.getReadPosition().getRowOffset());
		for (int i = (int) consumePosition.getReadPosition().getRowOffset(); i < entry.getRowChange()
				.getRowDatasCount(); i++) {
			consumePosition.getReadPosition().setRowOffset(consumePosition.getReadPosition().getRowOffset() + 1);
			// A schema mismatch skips the rest of the entry: offset -1 and a cleared currentEntry
			// mark it finished.
			if (!filterSchema(entry)) {
				consumePosition.getReadPosition().setRowOffset(-1);
				currentEntry = null;
				return;
			}
			CDCEntry.RowData rowData = entry.getRowChange().getRowDatas(i);
			DataServiceProtocol.MsgData returnRowData = null;
			if ((returnRowData = this.filterTableAndData(rowData)) != null) {
				builder.addMessages(returnRowData.toByteString());

				// batch is the full batch size, not the space left, so this stops when the whole
				// batch is full. Example: 5 rows, batch 2, empty builder: rows 0 and 1 are sent,
				// the row offset becomes 2, and currentEntry is kept for the next call.
				if (batch == builder.getMessagesCount()) {
					break;
				}
			}
		}
		// Only a fully consumed entry is closed here; a partial one keeps its row offset for
		// resumption.
		if (consumePosition.getReadPosition().getRowOffset() == entry.getRowChange().getRowDatasCount()) {
			consumePosition.getReadPosition().setRowOffset(-1);
			currentEntry = null;
		}
	}

	public DataServiceProtocol.Messages next(int batchSize) throws IOException {
		int batch = batchSize;
		if (!running)
			return null;
		DataServiceProtocol.Messages.Builder builder = DataServiceProtocol.Messages.newBuilder();

		// The first call after initialize or a reset opens a file here, seeking to the stored
		// position when resuming.
		if (fileReader.isClosed()) {
			if (!changeFile()) {
				return null;
			}
		}

		// 先读完上次未读完的Entry
		while (currentEntry != null && batch > 0) {
			readEntry(builder, currentEntry, batchSize);
			batch = batchSize - builder.getMessagesCount();
		}

		while (batch > 0) {
			// Entries are read one at a time, so the batch check runs after each entry.
			List<CDCEntry.Entry> entries = fileReader.read(1);
			if (entries == null || entries.size() == 0) {
				// Marks the file finished before switching, so changeFile skips it rather than
				// reopening it.
				consumePosition.getReadPosition().setEntryOffset(-1); // end
				if (!changeFile())
					break;
				consumePosition.getReadPosition().setEntryOffset(0);
				consumePosition.getReadPosition().setRowOffset(0);
			} else {
				for (CDCEntry.Entry entry : entries) {
					// 只有seek状态下才考虑上次读取的小于等于
					if (fileReader.getOffset() > consumePosition.getReadPosition().getEntryOffset()) {
						consumePosition.getReadPosition()
								.setEntryOffset(consumePosition.getReadPosition().getEntryOffset() + 1);
						consumePosition.getReadPosition().setRowOffset(0);
					}
					// The entry at the stored offset with row offset -1 was fully sent before, so
					// it is skipped instead of being resent.
					if ((fileReader.getOffset() == consumePosition.getReadPosition().getEntryOffset())
							&& consumePosition.getReadPosition().getRowOffset() == -1) {
						continue;
					}
					// Non-ROWDATA entries are skipped, but the step above has already advanced the
					// position past them.
					if (entry.getHeader().getEntryType().equals(CDCEntry.EntryType.ROWDATA)) {
						currentEntry = entry;
						readEntry(builder, currentEntry, batchSize);
					}

				}
				batch = batchSize - builder.getMessagesCount();
			}

			
		}

		Gson gson = new Gson();
		// The batch id is the JSON of the read position after this batch, so commit can rebuild
		// the ack position from it. An empty batch still gets an id.
		batchId = gson.toJson(consumePosition.getReadPosition());

		builder.setBatchId(batchId);

		batchIdsCache.add(batchId);
		return builder.build();
	}

	/**
	 * 重置客户端读取位置为客户端消费的最后一条数据
	 */
	public void resetClientReadPostion() throws DataServiceException {
		// Rewinds to the last committed position. The reader, cached listing and partial entry are
		// cleared, so the next call reopens and seeks through changeFile. Nothing happens when
		// there is no ack position.
		try {
			DataFilePosition ackPosition = consumePosition.getAckPosition();
			if( ackPosition != null ) {
				consumePosition.setReadPosition((DataFilePosition)ackPosition.clone());
				fileReader.close();
				currentEntry = null;
				filenames = null;
				currentFilename = null;
				logger.info("rollback extractId [ " + extractId + " ], + client [ " + clientId + " ]" + " reset read postion :" + consumePosition.getReadPosition());	
			}
		}catch(Exception ex) {
			throw new DataServiceException("commit ack position to read position error " + ex.getMessage());
		}
	}

	public void rollback() throws DataServiceException {
		this.resetClientReadPostion();
	}

	public void commit(String batchId) throws DataServiceException {
		// Only ids issued by next and not yet committed are accepted; any other id throws.
		if (batchIdsCache.contains(batchId)) {
			Gson gson = new Gson();
			DataFilePosition ackPosition = gson.fromJson(batchId, DataFilePosition.class);
			consumePosition.setAckPosition(ackPosition);
			// Persists the acknowledged position so that a later initialize resumes after this
			// batch.
			metaManager.updateCursor(clientIdentity, ackPosition);
			// Ids are cached in issue order, so committing one also drops every earlier
			// uncommitted id. Those batches lie before this position and can no longer be
			// committed.
			Iterator<String> iter = batchIdsCache.iterator();
			while (iter.hasNext()) {
				String cachedBatchId = iter.next();
				if (batchId.equals(cachedBatchId)) {
					iter.remove();
					break;
				} else {
					iter.remove();
				}
			}
		} else
			throw new DataServiceException("No unCommited BatchId[" + batchId + "].");
	}

	public void modityLastUseTime() {
		// Holds a System.nanoTime reading, meaningful only as a difference from another such
		// reading, not as wall-clock time.
		this.lastUseTime = System.nanoTime();
	}

	public long getLastUseTime() {
		return lastUseTime;
	}

	@Override
	public void stop() {
		super.stop();
		try {
			// Errors while closing are ignored, so stopping always completes after super.stop.
			fileReader.close();
		} catch (Exception e) {

		}

	}

}
