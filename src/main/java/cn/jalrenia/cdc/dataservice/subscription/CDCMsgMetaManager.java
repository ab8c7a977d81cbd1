/*
 * Stores each subscriber of an extractor as length-prefixed JSON in its own memory-mapped file,
 * extractId~-clientId.sub, under dataServiceDir, and caches decoded Subscriber objects under the
 * same extractId~-clientId key. getSubBuffer maps a file on first use and registers its
 * RandomAccessFile and a ReentrantLock under that key; removing the buffer from subBuffers also
 * drops the lock. getSubscriber reads through the cache, while subscribe and updateCursor change a
 * Subscriber and write it back with saveSubscriber. New subscriptions take their start file from
 * the extractor's .cdc files under dataDir.
 */
package cn.jalrenia.cdc.dataservice.subscription;

import cn.jalrenia.cdc.common.AbstractCDC;
import cn.jalrenia.cdc.common.utils.ExtractUtils;
import cn.jalrenia.cdc.config.CDCConfiger;
import cn.jalrenia.cdc.dataservice.DataServiceException;
import cn.jalrenia.cdc.dataservice.position.ConsumePosition;
import cn.jalrenia.cdc.dataservice.position.DataFilePosition;
import cn.jalrenia.cdc.protocol.ClientIdentity;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * 消息元数据管理
 * @className:CDCMsgMetaManager
 * @classDescription:CDCMsgMetaManager
 */
public class CDCMsgMetaManager extends AbstractCDC implements CDCMetaManager{
	
	/**
	 * Joins extractId and clientId in cache keys and file names; listAllSubscribers splits file
	 * names on it to get both ids back, extractId first.
	 */
	public static final String FILE_SEPARATER = "~-";
	
	private static final Logger logger = LoggerFactory.getLogger(CDCMsgMetaManager.class); 
	
	/**
	 * Subscriber file suffix; listFiles filters on it and listAllSubscribers strips it.
	 */
	private static final String FILE_SUFFIX = ".sub";
	
	/**
	 * 数据文件后缀
	 */
	private static final String DATA_FILE_SUFFIX = ".cdc";
	
	/**
	 * 订阅文件大小
	 */
	private long subFileSize = 2048;
	
	
	
	/**
	 * Directory of the .sub files; getSubscriberFilename rejects any name that resolves outside
	 * it.
	 */
	private String dataServiceDir = "./dataservice";
	
	/**
	 * Root of extractor data; each extractor's .cdc files sit in a subdirectory named by its
	 * extractId.
	 */
	private String dataDir = "./data";
	
	/**
	 * Built with no size or time limit, so entries stay until they are invalidated.
	 */
	private Cache<String,Subscriber> subscribers = CacheBuilder.newBuilder().build();
	/**字节缓冲**/
	private Cache<String,MappedByteBuffer> subBuffers = null;
	
	
	
	/**Random access files.**/
	private Map<String,RandomAccessFile> randomAccessFiles = new ConcurrentHashMap<>();
	/**sub lock**/
	private Map<String, Lock> subLocks = new ConcurrentHashMap<>();
	

	/**
	 * The listener removes the key's lock whenever its buffer leaves subBuffers, whether through
	 * invalidate or invalidateAll. The next getSubBuffer for that key then creates a fresh lock
	 * along with the new mapping.
	 */
	public CDCMsgMetaManager() {
		subBuffers = CacheBuilder.newBuilder().removalListener(new RemovalListener<String, MappedByteBuffer>(){

			@Override
			public void onRemoval(RemovalNotification<String, MappedByteBuffer> entry) {
				if(subLocks.containsKey(entry.getKey())){
					subLocks.remove(entry.getKey());
				}
				
			}
			
		}).build();
	}

	/**
	 * Unmaps a direct buffer through ExtractUtils.clean. A failure is only logged. The
	 * buffer must not be read or written afterwards.
	 */
	private static void cleanBuffer(final Object buffer) {
	    AccessController.doPrivileged(new PrivilegedAction<Object>() {
	        @Override
	        public Object run() {
	            try {
	                ExtractUtils.clean((MappedByteBuffer) buffer);
	            } catch(Exception e) {
	                logger.error(e.toString());
	            }
	            return null;
	        }
	    });

	}
	public static void main(String[] args) {
		
		
	}

	public long getSubFileSize() {
		return subFileSize;
	}






	/**
	 * Only files mapped after the change get the new size, because getSubBuffer reads it when it
	 * first maps a key.
	 */
	public void setSubFileSize(long subFileSize) {
		this.subFileSize = subFileSize;
	}

	
	



	public String getDataServiceDir() {
		return dataServiceDir;
	}






	/**
	 * Applies to every path built after the change; buffers already cached stay tied to files in
	 * the old directory.
	 */
	public void setDataServiceDir(String dataServiceDir) {
		this.dataServiceDir = dataServiceDir;
	}






	/**
	 * Builds dataServiceDir/extractId~-clientId.sub and checks that its canonical path stays under
	 * the canonical dataServiceDir. An extractId such as ../x resolves outside and is rejected,
	 * and canonicalization errors are wrapped the same way. DataServiceException needs no throws
	 * clause here, so it is unchecked.
	 */
	private String getSubscriberFilename(String clientId, String extractId){
		String filename = new StringBuilder(String.valueOf(dataServiceDir)).append(File.separator).append(extractId).append(FILE_SEPARATER).append(clientId)
				.append(FILE_SUFFIX).toString();
		try {
			String base = new File(String.valueOf(dataServiceDir) + File.separator).getCanonicalPath();
			// The trailing separator makes the prefix test match whole directory names, so a path
			// under dataservice2 does not pass for dataservice.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(filename).getCanonicalPath();
			if (!target.startsWith(base)) {
				throw new DataServiceException("Invalid extractId or clientId.");
			}
		} catch (IOException e) {
			throw new DataServiceException(e);
		}
		return filename;
	}
	
	/**
	 * Reads the layout saveSubscriber writes: a 4-byte big-endian length at offset 0, then that
	 * many UTF-8 JSON bytes. A zero length yields null, which getSubscriber turns into a new
	 * Subscriber and listAllSubscribers skips.
	 */
	private Subscriber parseSubscriber(ByteBuffer buffer){
		buffer.position(0);
		int capacity = buffer.getInt();
		
		if(capacity == 0){
			return null;
		}
		byte[] bytes = new byte[capacity];
		buffer.get(bytes);
		String json = null;
		try {
			json = new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			json = new String(bytes);
		}
		Gson gson = new Gson();
		Subscriber sub = gson.fromJson(json, Subscriber.class);
		
		return sub;
	}


	/**
	 * Rewrites the mapped file from offset 0 and then replaces the cached object, so the cache
	 * matches the file. With the default subFileSize of 2048, the JSON can take up to 2044 bytes
	 * after the 4-byte length.
	 */
	private void saveSubscriber(Subscriber subscriber) throws ExecutionException {
		MappedByteBuffer buffer = getSubBuffer(subscriber.getSubId(), subscriber.getExtractId());
		buffer.clear();
		
		Gson gson = new Gson();
		String json = gson.toJson(subscriber);
		byte[] bytes = null;
		try {
			bytes = json.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			bytes = json.getBytes();
		}
		// 超过映射大小时不写，文件中保留原记录
		if(bytes.length + 4 > buffer.capacity()){
			throw new DataServiceException("The subscriber[" + subscriber.getExtractId() + FILE_SEPARATER + subscriber.getSubId()
					+ "] takes " + (bytes.length + 4) + " bytes, more than subFileSize " + buffer.capacity() + ".");
		}
		buffer.putInt(bytes.length);
		buffer.put(bytes);
		// getSubId fills the clientId slot, giving the same key that getSubBuffer and
		// getSubscriber use for this file.
		subscribers.put(new StringBuilder(String.valueOf(subscriber.getExtractId())).append(FILE_SEPARATER).append(subscriber.getSubId()).toString(), subscriber);
		logger.debug("saveSubscriber： {}",json);

	}

	/**
	 * Returns the cached Subscriber. On a miss it maps the file, which also creates the file and
	 * its lock, and parses it, using a blank Subscriber when the file has no record. If the key
	 * was never mapped, no lock exists yet and the load runs without one. Checked failures in the
	 * loader arrive as ExecutionException, and every call stamps the last-use time.
	 */
	private Subscriber getSubscriber(final String clientId, final String extractId) throws ExecutionException {
		final String id = new StringBuilder(String.valueOf(extractId)).append(FILE_SEPARATER).append(clientId).toString();
		Lock lock = null;
		try{
			lock = subLocks.get(id);
			if(lock != null){
				// The lock is reentrant, so subscribe and updateCursor can call this while holding
				// the same lock.
				lock.lock();
			}
			
			Subscriber sub = subscribers.get(id, new Callable<Subscriber>(){

				@Override
				public Subscriber call() throws Exception {
					MappedByteBuffer buffer = getSubBuffer(clientId, extractId);
					Subscriber sub = parseSubscriber(buffer);
					if(sub  == null){
						sub = new Subscriber(clientId,extractId);
					}
					return sub;
					
				}
				
			});
			sub.modifyLastUseTime();
			return sub;
		}finally{
			if(lock != null){
				lock.unlock();
			}
		}
		
			
		
		
	}
	
	/**
	 * Lookup used for listing: it takes the cached Subscriber if present, or else reads the whole
	 * .sub file into a heap buffer and parses it. It does not map the file, cache the result or
	 * create a lock, and returns null when the file is missing or its length field is zero.
	 */
	private Subscriber getSubscriberInternal(final String clientId, final String extractId) throws Exception {
		Lock lock = null;
		final String id = new StringBuilder(String.valueOf(extractId)).append(FILE_SEPARATER).append(clientId).toString();
		try{
			lock = subLocks.get(id);
			if(lock != null){
				lock.lock();
			}
			Subscriber subInfo = subscribers.getIfPresent(id);
			if(subInfo == null){
				File subFile = new File(getSubscriberFilename(clientId, extractId));
				if(subFile.exists()){
					FileChannel channel = null;
					ByteBuffer buff = null;
					
					try{
						// The buffer is sized to the whole file, so the loop reads until it is
						// full; parseSubscriber rewinds it to offset 0.
						buff = ByteBuffer.allocate((int) subFile.length());
						channel = new FileInputStream(subFile).getChannel();
						while(buff.hasRemaining()) {  
							channel.read(buff);  
			            }
						
						subInfo = parseSubscriber(buff);
					}finally{
						if(channel != null){
							channel.close();
							
						}
					}
				}
			}
			return subInfo;
			
		}finally{
			if(lock != null){
				lock.unlock();
			}
		}
		
		
	}
	
	
	/**
	 * 获取缓存
	 * @param clientId
	 * @param extractId
	 * @return 
	 *MappedByteBuffer 
	 */
	private MappedByteBuffer getSubBuffer(final String clientId, final String extractId) throws ExecutionException {
		// The loader runs once per key while its buffer is cached. It creates dataServiceDir if
		// needed, opens or creates the .sub file and maps subFileSize bytes read-write. Mapping
		// past the end grows the file, so a new file becomes subFileSize bytes long.
		final String id = new StringBuilder(String.valueOf(extractId)).append(FILE_SEPARATER).append(clientId).toString();
		return subBuffers.get(id, new Callable<MappedByteBuffer>(){

			@Override
			public MappedByteBuffer call() throws Exception {
				String filename = getSubscriberFilename(clientId, extractId);
				File dir = new File(dataServiceDir);
				if(!dir.exists()){
					FileUtils.forceMkdir(dir);
				}
				RandomAccessFile file = new RandomAccessFile(filename, "rw");
				// Kept so cleanUp and unsubscribe can close the file; under the MappedByteBuffer
				// contract the mapping stays valid after the file is closed.
				randomAccessFiles.put(id, file);
				MappedByteBuffer buffer =  file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, subFileSize);
				Lock lock = new ReentrantLock();
				subLocks.put(id, lock);
				return buffer;
			}
			
		});
		
		
		
	}

	
	
	


	
	
	@Override
	public void initialize() {
		super.initialize();
		
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		// 释放映射缓冲并关闭订阅文件，之后的访问重新映射
		for(MappedByteBuffer buffer : subBuffers.asMap().values()){
			// Each buffer is unmapped before the cache is emptied below, so no later lookup can
			// return an unmapped buffer; the file is mapped again instead.
			cleanBuffer(buffer);
		}
		// invalidateAll fires the removal listener for every key, so all locks go too. subscribers
		// keeps its entries, and a later saveSubscriber maps the file again.
		subBuffers.invalidateAll();
		for(RandomAccessFile raf : randomAccessFiles.values()){
			try {
				raf.close();
			} catch (IOException e) {
				logger.error(e.toString());
			}
		}
		randomAccessFiles.clear();
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}
	
	/** 
	 * 列出抽取器的数据文件
	 * @return 
	 *String[] 
	 */
	private String[] listDataFile(String extractId){
		// Lists the names ending in .cdc under dataDir/extractId and creates that directory if it
		// is missing. prepareReadPostion depends on the sorted order and treats the last name as
		// the newest.
		String extractDataDir = new StringBuilder(String.valueOf(getDataDir())).append(File.separator).append(extractId).toString();
		File dir = new File(extractDataDir);
		if(!dir.exists()){
			dir.mkdir();
		}
		String[] filenames = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(DATA_FILE_SUFFIX);
			}
		});
		// 升序排列
		Arrays.sort(filenames);
		return filenames;
	}


	@Override
	public void subscribe(Subscriber subsctiber) throws DataServiceException {
		
		Subscriber oriSubsctiber = null;
		// An existing subscriber keeps its stored position and only takes the new filter config.
		// The result is written back under the key's lock, and every failure, including the
		// DataServiceException for an unknown extractor, is wrapped in a new DataServiceException.
		final String id = new StringBuilder(String.valueOf(subsctiber.getExtractId())).append(FILE_SEPARATER).append(subsctiber.getSubId()).toString();
		Lock lock = subLocks.get(id);
		try{

			if(lock != null){
				lock.lock();
			}
			// 抽取器不存在时抛出异常
			boolean exists = CDCConfiger.getSysConfiger().existExtract(subsctiber.getExtractId());
			if(!exists){
				throw new DataServiceException("sub extractid not exists !");
			}
			
			oriSubsctiber = getSubscriber(subsctiber.getSubId(),subsctiber.getExtractId());
			oriSubsctiber.setFilterConfig(subsctiber.getFilterConfig());
					
			
			if(oriSubsctiber.getPosition() == null){
				// 首次订阅
				long subtime = System.currentTimeMillis();
				ConsumePosition consumePosition = new ConsumePosition();
				DataFilePosition position = prepareReadPostion(subtime,subsctiber.getExtractId());
				consumePosition.setReadPosition(position);
				// clone gives the ack position its own object, so updating one position leaves the
				// other unchanged.
				consumePosition.setAckPosition(((DataFilePosition)position.clone()));
				oriSubsctiber.setPosition(consumePosition);
				
			}
			saveSubscriber(oriSubsctiber);
			
		}catch(Exception e){
			throw new DataServiceException(e);
		}finally{
			if(lock != null){
				lock.unlock();
			}
		}
		

		
	}
	
	/**
	 * 取订阅时间之后修改的第一个数据文件作为读取位点
	 * @return 
	 *DataFilePosition 
	 */
	private DataFilePosition prepareReadPostion(long subtime,String extractId){
		// Example: files a.cdc modified at 100 and b.cdc at 250. A subtime of 200 picks b.cdc as
		// the first file modified at or after it, and a subtime of 300 matches neither and falls
		// back to the last sorted name, b.cdc. Both offsets stay 0.
		String extractDataDir = new StringBuilder(String.valueOf(getDataDir())).append(File.separator).append(extractId).toString();
		File parent  = new File(extractDataDir);
		if(!parent.exists()){
			parent.mkdirs();
		}
		String[] files = listDataFile(extractId);
		
		if(files != null && files.length > 0){
			DataFilePosition readPosition = null;
			for(String file : files){
				File binlogFile = new File(parent,file);
				long modifiedtime = binlogFile.lastModified();
				
				if(subtime <= modifiedtime){
					readPosition = new DataFilePosition();
					readPosition.setFilename(file);
					break;
				}
			}

			if(readPosition == null){
				// 从最后一个开始读取
				String lastFileName = files[files.length-1];
				readPosition = new DataFilePosition();
				readPosition.setFilename(lastFileName);
				readPosition.setEntryOffset(0);
				readPosition.setRowOffset(0);
					
			}
			return readPosition;
		}
		// With no data files the filename stays null.
		return new DataFilePosition();
		
		
		
	}
	/** 
	 * 取消订阅 
	 * @param clientIdentity
	 * @param isDeleteFile
	 * @throws DataServiceException 
	 */
	@Override
	public void unsubscribe(ClientIdentity clientIdentity,boolean isDeleteFile) throws DataServiceException {
		// The .sub file must exist. Under the key's lock, this drops the cached subscriber, unmaps
		// the buffer, closes and forgets the file, and deletes it if asked. Invalidating the
		// buffer last also removes the lock through the removal listener, so a later subscribe
		// gets a fresh mapping and lock.
		final String id = new StringBuilder(String.valueOf(clientIdentity.getExtractId())).append(FILE_SEPARATER).append(clientIdentity.getClientId()).toString();
		if( !new File(getSubscriberFilename(clientIdentity.getClientId(), clientIdentity.getExtractId())).exists()){
			throw new DataServiceException("ExtractId or ClientId does not exists!");
		}
		Lock lock = subLocks.get(id);
		try{
			if(lock != null){
				lock.lock();
			}
			subscribers.invalidate(id);
			
			MappedByteBuffer buffer = subBuffers.getIfPresent(id);
	        if (buffer != null) {
	        	try {
               	 	cleanBuffer(buffer);
                } catch (Exception e) {
                    logger.error(e.toString());
                }
	        }
			String filename = getSubscriberFilename(clientIdentity.getClientId(), clientIdentity.getExtractId());
			File file = new File(filename);
			if(file.exists()){
				try {
					RandomAccessFile raf = randomAccessFiles.get(id);
					if(raf != null){
						raf.close();
					}
					randomAccessFiles.remove(id);
					if(isDeleteFile){
						// When the file is kept, its record stays, so subscribing again later maps
						// it and resumes from the stored position.
						FileUtils.forceDelete(file);
					}
				} catch (IOException e) {
					throw new DataServiceException(new StringBuilder("unsubscribe[clientIdentity=").append(clientIdentity.toString()).append("] failed,").toString(),e);
				}
			}
			subBuffers.invalidate(id);
		}finally{
			if(lock != null){
				lock.unlock();
			}
		}
		
		
		
	




		
	}

	@Override
	public DataFilePosition getCurssor(ClientIdentity clientIdentity) throws DataServiceException {
		// Returns the read position, not the ack position that updateCursor writes. An unknown key
		// is created blank by getSubscriber, which also creates its file, and then yields null.
		Subscriber sub;
		try {
			sub = getSubscriber(clientIdentity.getClientId(), clientIdentity.getExtractId());
		} catch (ExecutionException e) {
			throw new DataServiceException(e);
		}
		if(sub.getPosition() == null){
			return null;
		}
		return sub.getPosition().getReadPosition();
	}

	@Override
	public void updateCursor(ClientIdentity clientIdentity, DataFilePosition position) throws DataServiceException {
		// Same lock as subscribe and unsubscribe, so writes to the mapped buffer do not overlap.
		final String id = new StringBuilder(String.valueOf(clientIdentity.getExtractId())).append(FILE_SEPARATER).append(clientIdentity.getClientId()).toString();
		Lock lock = subLocks.get(id);
		try{
			if(lock != null){
				lock.lock();
			}
			Subscriber sub = getSubscriber(clientIdentity.getClientId(), clientIdentity.getExtractId());
			ConsumePosition consumePosition = sub.getPosition();
			// A subscriber that never went through subscribe has no position; it gets an empty one
			// whose read position stays null.
			if(consumePosition == null){
				consumePosition = new ConsumePosition();
			}
			// 使用ackPosition记录已确认的消费位点
			consumePosition.setAckPosition(position);
			sub.setPosition(consumePosition);
			saveSubscriber(sub);
		}catch(ExecutionException e){
			throw new DataServiceException(e);
		}finally{
			if(lock != null){
				lock.unlock();
			}
		}
		
		
	}
	
	
	/**
	 * 列出订阅文件，extractId为空时列出全部
	 * @return 
	 *String[] 
	 */

	private String[] listFiles(final String extractId){
		// A null or empty extractId matches every .sub file. Otherwise the name must start with
		// extractId~-, so extractor a does not pick up ab~-x.sub. dir.list returns null if
		// dataServiceDir is not a directory, and the caller checks for that.
		File dir = new File(dataServiceDir);
		String[] filenames = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if(extractId != null && !extractId.equals("") ){
					if(filename.startsWith(extractId + FILE_SEPARATER) && filename.endsWith(FILE_SUFFIX)){
						return true;
					}else{
						return false;
					}
				}else{
					return filename.endsWith(FILE_SUFFIX);
				}
				

			}
		});
		return filenames;
	}
	

	@Override
	public Subscriber getSubscriber(ClientIdentity clientIdentity) {
		// Returns null without creating anything when the .sub file is missing; otherwise it loads
		// through the cache like the private overload.
		String filename = getSubscriberFilename(clientIdentity.getClientId(), clientIdentity.getExtractId());
		File file = new File(filename);
		if(file.exists()){
			try {
				return getSubscriber(clientIdentity.getClientId(), clientIdentity.getExtractId());
			} catch (ExecutionException e) {
				throw new DataServiceException(e);
			}
		}
		return null;
	}

	@Override
	public List<Subscriber> listAllSubscribers(String extractId) throws DataServiceException {
		// 先判断存不存在
		boolean exists = CDCConfiger.getSysConfiger().existExtract(extractId);
		if(!exists){
			throw new DataServiceException(new StringBuilder("ExtractId[").append(extractId).append("] is not exist.").toString());
		}
		List<Subscriber> subs = new ArrayList<>();
		try{
			String[] filenames = listFiles(extractId);
			if(filenames != null){
				for(String filename : filenames){
					// Strips .sub and splits on ~-: ext1~-c9.sub gives extractId ext1 in strAry[0]
					// and clientId c9 in strAry[1].
					String id = filename.substring(0,filename.length()-FILE_SUFFIX.length());
					String[] strAry = id.split(FILE_SEPARATER);
					try {
						// The internal lookup reads files without mapping them, so listing adds no
						// buffers, locks or cache entries, and records with a zero length are left
						// out.
						Subscriber sub = getSubscriberInternal(strAry[1],strAry[0]);
						if(sub != null){
							subs.add(sub);
						}
					} catch (ExecutionException e) {
						logger.error("error on getSubscriber({},{}).", (Object[])strAry);
					}
					
				}
			}
		}catch(Exception ex){
			// Any failure other than one subscriber's ExecutionException ends the whole listing.
			logger.error(new StringBuilder("get all subinfos error : ").append(ex).toString());
			throw new DataServiceException(ex);
		}
	
		return subs;
	
	}

	public Cache<String, Subscriber> getSubscribers() {
		return subscribers;
	}

	public void setSubscribers(Cache<String, Subscriber> subscribers) {
		this.subscribers = subscribers;
	}

	public Cache<String, MappedByteBuffer> getSubBuffers() {
		return subBuffers;
	}

	/**
	 * The constructor's cache carries the listener that clears subLocks; a cache set here runs
	 * only the listener it was built with.
	 */
	public void setSubBuffers(Cache<String, MappedByteBuffer> subBuffers) {
		this.subBuffers = subBuffers;
	}

	public Map<String, RandomAccessFile> getRandomAccessFiles() {
		return randomAccessFiles;
	}

	public void setRandomAccessFiles(Map<String, RandomAccessFile> randomAccessFiles) {
		this.randomAccessFiles = randomAccessFiles;
	}

	public Map<String, Lock> getSubLocks() {
		return subLocks;
	}

	public void setSubLocks(Map<String, Lock> subLocks) {
		this.subLocks = subLocks;
	}

	public String getDataDir() {
		return dataDir;
	}

	/**
	 * Read on each call of listDataFile and prepareReadPostion, so a change applies to the next
	 * new subscription.
	 */
	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}


	

}
