/*
 * Writes entries to rolling files, one open file per extract id taken from the entry header, each
 * record a 4-byte length followed by the entry's serialized bytes, the layout FileReader reads
 * back. Open streams live in a Guava cache keyed by id. Whenever a stream leaves the cache,
 * through expiry, size eviction or invalidation, the removal listener closes it and renames its
 * file from the in-progress ".cdc~" suffix to ".cdc". start must run before write: it recovers
 * leftover in-progress files, builds the cache and schedules cleanup. One lock serialises write,
 * the cleanup task and stop.
 */
package cn.jalrenia.cdc.datacache.file;

import cn.jalrenia.cdc.common.AbstractCDC;
import cn.jalrenia.cdc.datacache.CDCCacheException;
import cn.jalrenia.cdc.datacache.DataWriter;
import cn.jalrenia.cdc.protocol.CDCEntry.Entry;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWriter extends AbstractCDC implements DataWriter {
	private static final Logger logger = LoggerFactory.getLogger(FileWriter.class);
	private String dataDir = "./data";
	/**
	 * Holds the open stream for each extract id. A stream leaving the cache for any reason has its
	 * file closed and archived by the removal listener built in start.
	 */
	private Cache<String, DataOutputStream> cache = null;
	private Lock lock = new ReentrantLock();
	private ScheduledExecutorService executor;
	/**
	 * datafile expired time
	 */
	private long switchFilePeriod = 10;
	private TimeUnit switchFilePeriodTimeUnit = TimeUnit.MINUTES;
	private long checkSwitchFilePeriod = 5;
	private TimeUnit checkSwitchFilePeriodTimeUnit = TimeUnit.SECONDS;
	/**
	 * Current file for each id, filled by the cache loader before the stream opens. Entries are
	 * replaced but never removed, so stop walks every id ever written.
	 */
	private Map<String, File> outputFiles = new ConcurrentHashMap<String, File>();
	/**
	 * Held in bytes while the accessors use megabytes: setMaxFileSize(2) stores 2097152 and
	 * getMaxFileSize returns 2, with integer division dropping any partial megabyte.
	 */
	private long maxFileSize = 1024 * 1024;

	public long getCheckSwitchFilePeriod() {
		return checkSwitchFilePeriod;
	}

	public void setCheckSwitchFilePeriod(long checkSwitchFilePeriod) {
		this.checkSwitchFilePeriod = checkSwitchFilePeriod;
	}

	public long getSwitchFilePeriod() {
		return switchFilePeriod;
	}

	public void setSwitchFilePeriod(long switchFilePeriod) {
		this.switchFilePeriod = switchFilePeriod;
	}

	public String getSwitchFilePeriodTimeUnit() {
		return switchFilePeriodTimeUnit.toString();
	}

	public void setSwitchFilePeriodTimeUnit(String switchFilePeriodTimeUnit) {
		this.switchFilePeriodTimeUnit = TimeUnit.valueOf(switchFilePeriodTimeUnit);
	}

	public String getCheckSwitchFilePeriodTimeUnit() {
		return checkSwitchFilePeriodTimeUnit.toString();
	}

	public void setCheckSwitchFilePeriodTimeUnit(String checkSwitchFilePeriodTimeUnit) {
		this.checkSwitchFilePeriodTimeUnit = TimeUnit.valueOf(checkSwitchFilePeriodTimeUnit);
	}

	public long getMaxFileSize() {
		return maxFileSize / 1024 / 1024;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize * 1024 * 1024;
	}

	/**
	 * Recovers in-progress files, recursing into subdirectories. A non-empty file whose name ends
	 * in cdc~ loses its last character, so x.cdc~ becomes x.cdc, and an empty one is deleted.
	 */
	private void processTmpFiles(File dir) {
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				if (file.getName().endsWith("cdc~")) {
					return true;
				}
				return false;
			}
		};
		File[] files = dir.listFiles(filter);
		for (File file : files) {
			if (file.isDirectory()) {
				processTmpFiles(file);
			} else {
				if (file.length() > 0) {
					String newFilename = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 1);
					file.renameTo(new File(newFilename));
				} else {
					file.delete();
				}
			}
		}
	}

	/**
	 * The stream size is read before close. A close failure is only logged, and the file is still
	 * archived or deleted.
	 */
	private void switchFile(DataOutputStream fos, File file) {
		int outSize = fos.size();
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			logger.error("Close file error.", e);
		}
		// Empty files come from streams opened for an id but never written.
		if (file.length() == 0) {
			// 删除
			file.delete();
			logger.debug("Delete file:{} ", file.getName());
			logger.debug("file Length:{} ",file.length());
			logger.debug("outputSize Length:{} ",outSize);
			logger.debug("Call stackTrace:");
			// Created only to log the caller's stack at debug level and never thrown.
			Exception e=new Exception();
			logger.debug("Delete file, Call stackTrace:",e);
		} else {
			// Dropping the final character turns the .cdc~ name chosen by getDataFile into .cdc.
			String newFileName = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 1);
			boolean result = file.renameTo(new File(newFileName));
			if (result) {
				logger.debug("Archive data file:{} succeed.", newFileName);
			} else {
				logger.error("Archive data file:{} failed.", newFileName);
			}
		}
	}

	public void start() {
		super.start();
		// 处理上次未处理完的文件
		File file = new File(dataDir);
		if (!file.exists()) {
			try {
				FileUtils.forceMkdir(file);
			} catch (IOException e) {
				logger.warn("Data directory[{}] does not exist, and can't create it,cause by:{}", dataDir,
						ExceptionUtils.getFullStackTrace(e));
			}
		}
		processTmpFiles(new File(dataDir));
		RemovalListener<String, DataOutputStream> removalListener = new RemovalListener<String, DataOutputStream>() {
			public void onRemoval(RemovalNotification<String, DataOutputStream> removal) {
				DataOutputStream fos = removal.getValue();
				File file = outputFiles.get(removal.getKey());
				FileWriter.this.switchFile(fos, file);
			}
		};
		// A stream is never written back into the cache after loading, so expireAfterWrite
		// measures time since the file was opened: with the defaults each file is archived about
		// 10 minutes after creation, however busy it is. Going over 100 ids also evicts and
		// archives a stream.
		cache = CacheBuilder.newBuilder().maximumSize(100).expireAfterWrite(this.switchFilePeriod,
				this.switchFilePeriodTimeUnit).removalListener(removalListener).build();
		executor = Executors.newScheduledThreadPool(1);
		// Guava expires entries lazily, so this runs the cache's cleanup to make expired streams
		// fire the removal listener, opening no new stream. It takes the same lock as write so a
		// file is never switched mid-record.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					lock.lock();
					cache.cleanUp();
				} finally {
					lock.unlock();
				}
			}
		}, checkSwitchFilePeriod, checkSwitchFilePeriod, checkSwitchFilePeriodTimeUnit);

	}

	/**
	 * shutdown lets a running cleanup finish but schedules no more. Each id that still has a
	 * cached stream then gets its file archived under the lock; ids whose stream already left the
	 * cache return null and are skipped.
	 */
	public void stop() {
		super.stop();
		if (executor != null) {
			executor.shutdown();
		}
		for (String id : outputFiles.keySet()) {
			lock.lock();
			try {
				DataOutputStream fos = cache.getIfPresent(id);
				if (fos != null) {
					File file = outputFiles.get(id);
					switchFile(fos, file);
				}
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * On a cache miss the loader picks a fresh file, records it in outputFiles and opens it for
	 * append. Loader failures come back through the cache as ExecutionException.
	 */
	private DataOutputStream getOutputStreamById(final String id) throws ExecutionException {
		return cache.get(id, new Callable<DataOutputStream>() {
			@Override
			public DataOutputStream call() throws Exception {
				File file = FileWriter.this.getDataFile(id);
				outputFiles.put(id, file);
				logger.debug("new File: {}.", file.getAbsolutePath());
				return new DataOutputStream(new FileOutputStream(file, true));
			}
		});
	}

	public String getDataDir() {
		return dataDir;
	}

	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

	/**
	 * The time digits and seq run together, so id a, time 1000 and seq 2 give a_10002. Names can
	 * therefore collide, and getDataFile resolves this by trying the next seq.
	 */
	private String getFileName(String id, int seq) {
		return new StringBuilder().append(id).append("_").append(System.currentTimeMillis()).append(seq).toString();
	}

	/**
	 * Returns the .cdc~ path of the first name for which neither the in-progress file nor the
	 * archived file exists, reading the clock again on each try.
	 */
	private File getDataFile(String id) {
		File extractDataDir = new File(dataDir);
		if (!extractDataDir.exists()) {
			try {
				FileUtils.forceMkdir(extractDataDir);
			} catch (IOException e) {
				throw new CDCCacheException(e);
			}
		}
		int seq = 0;
		File tmpFile = null;
		File datafile = null;
		while (true) {
			String filename = getFileName(id, seq);
			tmpFile = new File(extractDataDir, new StringBuilder().append(filename).append(".cdc~").toString());
			datafile = new File(extractDataDir, new StringBuilder().append(filename).append(".cdc").toString());
			if (!tmpFile.exists() && !datafile.exists()) {
				return tmpFile;
			}
			seq++;
		}
	}

	/**
	 * Serialises the entry before locking to keep the lock short. The length prefix from writeInt
	 * is the 4 bytes that FileReader.readInt expects.
	 */
	@Override
	public void write(Entry entry) throws CDCCacheException {
		if (!this.running) {
			throw new CDCCacheException(new StringBuilder().append(FileWriter.class.getName())
					.append(" is not running.").toString());
		}
		String id = null;
		try {
			id = entry.getHeader().getExtractId();

			byte[] bytes = entry.toByteArray();
			lock.lock();
			DataOutputStream fos = null;
			try {
				fos = getOutputStreamById(id);
				fos.writeInt(bytes.length);
				fos.write(bytes);
				fos.flush();
				File file = outputFiles.get(id);
				// The check runs after the write, so a file can pass maxFileSize by up to one
				// record. It is then archived and dropped from the cache, and the next write for
				// the id opens a new file.
				if (file.length() > maxFileSize) {
					switchFile(fos, file);
					cache.invalidate(id);
					logger.debug("{} FileSize reach maxFileSize={} MB.", file.getAbsolutePath(), maxFileSize / 1024 / 1024);
				}
			} catch (IOException e) {
				File file = outputFiles.get(id);
				// A file that holds data is archived so the next write starts a new file, while an
				// empty one keeps its cached stream. The IOException is rethrown in both cases.
				if (file.length() > 0) {
					switchFile(fos, file);
					cache.invalidate(id);
					logger.info("IO ERROR when write data to file{},switch datafile.", file.getAbsolutePath());
				}
				throw new CDCCacheException(e);
			} finally {
				if (lock != null) {
					lock.unlock();
				}
			}
		} catch (ExecutionException e) {
			throw new CDCCacheException(e);
		}
	}

}
