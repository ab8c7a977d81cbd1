/*
 * Lifecycle-managed front end that hands every entry to a list of DataWriter instances, starting
 * them after itself and stopping them before itself.
 */
package cn.jalrenia.cdc.datacache;

import cn.jalrenia.cdc.common.ManagedCDC;
import cn.jalrenia.cdc.protocol.CDCEntry.Entry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fans each entry out to every configured writer. A null writer list makes start, stop and
 * writes do nothing.
 */
public class DataCache extends ManagedCDC implements IDataCache,DataCacheMBean {
	private static final Logger logger = LoggerFactory.getLogger(DataCache.class);
	private List<DataWriter> writers = null;
	@Override
	public void start() {
		logger.info("DataCache is starting...");
		super.start();
		if (writers != null) {
			for (DataWriter writer : writers) {
				writer.start();
			}
		}
		logger.info("DataCache start succeed.");
	}
	
	/**
	 * Writers are stopped before super.stop runs, the reverse of start, where super.start runs
	 * first.
	 */
	public void stop() {
		logger.info("DataCache is stopping...");
		if (writers != null) {
			for (DataWriter writer : writers) {
				writer.stop();
			}
		}
		super.stop();
		logger.info("DataCache stoped succeed.");
	}
	
	@Override
	public void write(Entry entry) throws CDCCacheException {
		if (writers != null) {
			for (DataWriter writer : writers) {
				writer.write(entry);
			}
		}
	}

	@Override
	public void write(List<Entry> entris) throws CDCCacheException {
		if (writers != null) {
			for (DataWriter writer : writers) {
				for (Entry entry : entris) {
					writer.write(entry);
				}
			}
		}
	}

	@Override
	protected String getComponentType() {
		return JMX_TYPE_DATACACHE;
	}

	public List<DataWriter> getWriters() {
		return writers;
	}

	/**
	 * Set this before start; writers added to the list after start are not started by this cache.
	 */
	public void setWriters(List<DataWriter> writers) {
		this.writers = writers;
	}
	

}
