/*
 * End pipe of the chain: it writes each entry to every configured DataWriter and then records the
 * entry's position and row count with the owning Extract. Writers are started after super.start
 * and stopped before super.stop. A failed write is retried for as long as the pipe is running.
 * Unlike the base class, process forwards nothing to a following pipe.
 */
package cn.jalrenia.cdc.extract.component;

import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.datacache.CDCCacheException;
import cn.jalrenia.cdc.datacache.DataWriter;
import cn.jalrenia.cdc.extract.ExtractException;
import cn.jalrenia.cdc.extract.position.ExtractPosition;
import cn.jalrenia.cdc.protocol.CDCEntry;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认ExtractSink实现类.<br>
 * 此类是对{@link cn.jalrenia.cdc.datacache.DataWriter}机能的运用.<br>
 * 请参阅{@link cn.jalrenia.cdc.datacache.DataWriter} 以及{@link cn.jalrenia.cdc.extract.Extract}
 * 双方配合才构成一个完整提取功能.
 *
 */
public class DefaultExtractSink extends AbstractExtractPipe{

	/**
	 * 日志记录器
	 */
	private static final Logger logger = LoggerFactory.getLogger(DefaultExtractSink.class);
	
	/**
	 * Writers are called in list order for each entry.
	 */
	private List<DataWriter> writers = null;
	/**
	 * Seconds to wait between write retries; the default of 2 gives a 2000 ms sleep after each
	 * failed write.
	 */
	private int retryPeriod = 2;
	
	
	public int getRetryPeriod() {
		return retryPeriod;
	}

	public void setRetryPeriod(int retryPeriod) {
		this.retryPeriod = retryPeriod;
	}

	public List<DataWriter> getWriters() {
		return writers;
	}

	public void setWriters(List<DataWriter> writers) {
		this.writers = writers;
	}
	
	
	@Override
	public void start(){
		super.start();
		if(writers != null && writers.size() != 0){
			for(DataWriter writer : writers){
				logger.debug("{} start...", writer.getClass().getName());
				writer.start();
				logger.debug("{} start OK.", writer.getClass().getName());
			}
		}else{
			logger.warn("No DataWriter is configed, please check the corresponding Extract spring confige file.");
		}
	}
	
	@Override
	public void stop(){
		if(writers != null){
			for(DataWriter writer : writers){
				writer.stop();
			}
		}
		super.stop();
	}

	/**
	 * 输出增量数据
	 * @param events 增量数据列表
	 * @throws ExtractException 当输出过程发生异常
	 */
	public void process(final List<CDCEntry.Entry> events) throws ExtractException{
		// Entries are handled one at a time, so an exception thrown by sink for one entry leaves
		// the rest of the batch unwritten.
		for(CDCEntry.Entry entry : events){
			sink(entry);
		}
	}
	
	/**
	 * 输出增量数据
	 * @param entry 增量数据
	 * @throws CDCException 
	 */
	protected void sink(CDCEntry.Entry entry) throws CDCException{
		for(DataWriter writer : writers){
			boolean processed = false;
			try {
				logger.debug("{} write CDC Entry:\r\n{} begin", writer.getClass().getName(), entry);
				// Keeps retrying the same entry while the pipe runs; a CDCCacheException from
				// write never leaves this loop and only leads to a log line and a sleep.
				while(running){
					try{
						// 完成数据处理
						writer.write(entry);
						processed = true;
						break;
					}catch(CDCCacheException e1){
						//如果出错，则在运行期间一直重试
						logger.warn("Write data error:{},\r\nRetry after {} seconds.", 
								ExceptionUtils.getFullStackTrace(e1),
								retryPeriod);
						try {
							Thread.sleep(retryPeriod * 1000L);
						} catch (InterruptedException e) {
						}
					}
				}
				// Getting here without success means running was cleared during the retries. The
				// exception skips afterSink for this entry, so its position is not saved.
				if(!processed){
					throw new ExtractSinkUnProcessException("UNPROCESS", "Sink is stoped. some data is not processed succeefully.");
				}
				logger.debug("{} write CDC Entry end", writer.getClass().getName());
			} catch (CDCCacheException e) {
				logger.error("DataExtract sink error(DataWriter class is {}), caused by :{}\r\nCurrentData is:\r\n {}",
						writer.getClass().getName(), ExceptionUtils.getFullStackTrace(e),entry.toString());
			}
		}
		// afterSink runs once per entry, after the loop over all writers has finished.
		afterSink(entry);
	}
	
	/**
	 * 持久化位点信息
	 * @param entry 增量数据
	 */
	protected void afterSink(CDCEntry.Entry entry) throws ExtractException{
        ExtractPosition position = new ExtractPosition();
        position.setExtractId(entry.getHeader().getExtractId());
        position.setPosition(entry.getHeader().getPosition());
        getExtract().saveExtractPosition(position);
        // Only ROWDATA entries add to the processed row count, using the number of row datas in
        // their row change; other entry types only save their position.
        if(entry.getHeader().getEntryType().equals(CDCEntry.EntryType.ROWDATA)){
        	getExtract().recordProcessedRowNum(entry.getRowChange().getRowDatasCount());
        }
	}
}
