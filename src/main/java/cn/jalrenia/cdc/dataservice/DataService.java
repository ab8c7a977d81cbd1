/*
 * Runs a Netty server whose client connections are split into frames by FixedHeaderFrameDecoder
 * and passed to a DataServiceHandler bound to this service. Data is served in two ways: an
 * ExtractDataFileService per extract id (get, ack, rollback, listFiles), and an
 * ExtractDataMsgService per extract id and client id for subscribed clients (getMsg, ackMsg,
 * rollbackMSG). start must run before the other calls, because it builds the caches that hold
 * these services. It also starts two background threads. One drops message services and
 * subscriptions for clients whose disconnect record in timeExpriedMap has expired. The other
 * deletes or renames data files that every subscriber has acknowledged past.
 */
package cn.jalrenia.cdc.dataservice;

import cn.jalrenia.cdc.common.ManagedCDC;
import cn.jalrenia.cdc.config.CDCConfiger;
import cn.jalrenia.cdc.dataservice.model.TimeRef;
import cn.jalrenia.cdc.dataservice.netty.DataServiceHandler;
import cn.jalrenia.cdc.dataservice.netty.FixedHeaderFrameDecoder;
import cn.jalrenia.cdc.dataservice.position.ConsumePosition;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol;
import cn.jalrenia.cdc.dataservice.subscription.CDCMetaManager;
import cn.jalrenia.cdc.dataservice.subscription.CDCMsgMetaManager;
import cn.jalrenia.cdc.dataservice.subscription.ExtractDataMsgService;
import cn.jalrenia.cdc.dataservice.subscription.Subscriber;
import cn.jalrenia.cdc.protocol.ClientIdentity;
import cn.jalrenia.cdc.server.CDCServerException;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据写入服务端,启动Netty服务接收客户端请求，并处理读取及确认 <br>
 */
public class DataService extends ManagedCDC implements IDataService, DataServiceMBean {

	/** 过期数据文件处理策略 */
	public static enum DataMsgStrategy{
		/**
		 * Removes a data file once no subscriber still needs it.
		 */
		DELETE,
		/**
		 * Renames the file from the .cdc suffix to .over, so the .cdc filter never lists it again.
		 */
		RENAME,
		/**
		 * Leaves consumed files in place, and the cleanup pass goes on to the next file.
		 */
		NONE;
	}
	
	/**
	 * Joins an extract id and a client id into one key, such as "e1~-c1". The same key is used for
	 * msgServiceLocks and for the meta manager's subscriber and lock maps.
	 */
	public static final String FILE_SEPARATER = "~-";
	
	private static final Logger logger = LoggerFactory
			.getLogger(DataService.class);
	/**cdc数据文件后缀*/
	private static final String FILE_SUFFIX = ".cdc";
	/** 线程组在每次start时新建，stop时关闭 */
	EventLoopGroup bossGroup = null;
	/**
	 * Both groups are replaced on each start and shut down by stop and by the listener thread.
	 */
	EventLoopGroup workerGroup = null;
	ServerBootstrap bootStrap = null;
	ChannelFuture future = null;
	/**监听ip*/
	private String ip = null;
	/**监听端口，默认：11111*/
	private int port = 11111;
	/**登录用户名*/
	private String username = "cdc";
	/**登录密码*/
	private String password = "cdc";
	private boolean autoStart = true;
	/**
	 * Both background threads cast this to CDCMsgMetaManager, so after start it must be that type.
	 */
	private CDCMetaManager metaManager = null;
	/**缓存创建的FileService，避免重复加载*/
	private Cache<String, ExtractDataFileService> fileServiceCache = null;
	/**缓存创建的MsgService，避免重复加载*/
	private Cache<String, Cache<String, ExtractDataMsgService>> msgServiceCache = null;
	/**Client断开连接时间记录，用于超过指定时间的ExtractDataMsgService清理*/
	private Map<String, TimeRef> timeExpriedMap = new ConcurrentHashMap<String, TimeRef>();
	/**在stop时通知线程结束*/
	private volatile boolean isDataServerStop = false;
	/**用于检测Client断开连接时间超期*/
	private Thread timeExpriedCheckThread = null;
	/**用于定期清理过期数据文件*/
	private Thread dataMsgFileDeleteThread = null;
	/**清理过期数据文件时间间隔，默认：10 * 1000*/
	private long dataMsgFileDeleteThreadPeriod = 10 * 1000;
	/**timeExpriedCheckThread执行间隔时间,默认：10 * 1000*/
	private long timeExpriedCheckThreadPeriod = 10 * 1000;
	/**Client断开连接超期清理时间，默认：1min*/
	private long clientDisconnectExpriedClearTime = 60000;
	/**数据目录，默认：./data*/
	private String dataDir = "./data";
	/**
	 * Holds one lock per extractId~-clientId key. A lock is created only when that client's
	 * message service is first built, so until then callers find none and go on unlocked.
	 */
	private Map<String,Lock> msgServiceLocks = new ConcurrentHashMap<String, Lock>();
	/**过期数据处理策略，默认:删除*/
	private DataMsgStrategy dataMsgStrategy = DataMsgStrategy.DELETE;

	/**
	 * Starts the service against a local meta directory, lets it run about ten seconds, then stops
	 * it.
	 */
	public static void main(String[] args) {
		DataService dataServer = new DataService();
		CDCMsgMetaManager meta = new CDCMsgMetaManager();
		meta.setDataServiceDir("E:/Work/SRC/TI_CDC/src/trunk/TI-CDC/dataservice");
		dataServer.setMetaManager(meta);
		dataServer.start();
		System.out.println("Sleep 100000...");
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Stop....");
		dataServer.stop();
		System.out.println("Stop OK.");
	}

	public CDCMetaManager getMetaManager() {
		return metaManager;
	}

	public void setMetaManager(CDCMetaManager metaManager) {
		this.metaManager = metaManager;
	}

	
	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getDataDir() {
		return dataDir;
	}

	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}
	
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The caches are rebuilt on each start, so services from an earlier run are never handed out
	 * again.
	 */
	public void start() throws CDCServerException {
		super.start();
		logger.info("DataServer[ip={},port={}] is starting...", ip, port);
		this.fileServiceCache = CacheBuilder.newBuilder().build(); 
		this.msgServiceCache = CacheBuilder.newBuilder().build(); 
		final DataService dataserver = this;
		// 停止时已关闭的线程组不能再用，每次启动新建；监听线程用这次启动的线程组
		final EventLoopGroup bossGroup = this.bossGroup = new NioEventLoopGroup();
		final EventLoopGroup workerGroup = this.workerGroup = new NioEventLoopGroup();
		// 开启一个线程 服务端监听客户端发送的请求
		new Thread() {
			public void run() {
				try {
					bootStrap = new ServerBootstrap();
					bootStrap.group(bossGroup, workerGroup)
							// 指定NIO的模式,用来接收处理传入的链接
							.channel(NioServerSocketChannel.class)
							// 配置客户端Channel的处理器
							.childHandler(new ChannelInitializer<SocketChannel>() {
								@Override
								public void initChannel(SocketChannel ch)
										throws Exception {
									// The decoder sits ahead of the handler, so the handler only
									// ever sees complete frames.
									ch.pipeline()
											.addLast(FixedHeaderFrameDecoder.class.getName(),
													new FixedHeaderFrameDecoder())
											.addLast(new DataServiceHandler(dataserver));
								}
							}
									// 配置ServerChannel选项
							).option(ChannelOption.SO_BACKLOG, 128)
							// 配置客户端Channel选项
							.childOption(ChannelOption.SO_KEEPALIVE, true);
					// Only the port is bound, so the server listens on every local address; ip is
					// used in the log only.
					future = bootStrap.bind(port).sync();
					// Blocks until stop closes the channel, then the finally block releases this
					// start's groups.
					future.channel().closeFuture().sync();

				} catch (InterruptedException e) {
					logger.error(ExceptionUtils.getFullStackTrace(e));
				} finally {
					workerGroup.shutdownGracefully();
					bossGroup.shutdownGracefully();
				}
			}
		}.start();
		// Cleared before the two loops start, so after a stop and restart they run again.
		this.isDataServerStop = false;
		
		//检测Client断开连接时间超期
		this.timeExpriedCheckThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each pass checks every disconnect record, then sleeps for
				// timeExpriedCheckThreadPeriod.
				while (!isDataServerStop && !Thread.currentThread().isInterrupted()) {
					for (Iterator<Map.Entry<String, TimeRef>> iter = timeExpriedMap.entrySet().iterator(); iter.hasNext();) {
						Map.Entry<String, TimeRef> entry = iter.next();
						// Client断开连接时间超过clientDisconnectExpriedClearTime
						if (System.currentTimeMillis() - entry.getValue().getDisconnectTime() >= clientDisconnectExpriedClearTime) {
							// 清理断开连接时间超期ExtractDataMsgService
							Cache<String,ExtractDataMsgService> clientCache = msgServiceCache.getIfPresent(entry.getValue().getExtractId());
							// When the extract has no cache, the record is simply removed below
							// and nothing else is cleaned up.
							if(clientCache != null){
								ExtractDataMsgService service = (ExtractDataMsgService) entry.getValue().getRef();
								// This is the same lock getDataMsgService takes, so a lookup and
								// this cleanup cannot interleave for one client.
								Lock lock = msgServiceLocks.get(entry.getValue().getExtractId() + FILE_SEPARATER + entry.getValue().getClientId());
								try{
									if(lock != null){
										lock.lock();
									}
									//判断是否有其他地方重新使用了这个service，使用了就不能清理
									if(entry.getValue().getRefLastUseTime() == service.getLastUseTime()){
										clientCache.invalidate(entry.getValue().getClientId());
										service.stop();
										logger.info("timeExpriedCheckThread clear the expried ExtractDataMsgService for Client : " + entry.getValue().getClientId());
										//清理订阅时间超期
										String id = entry.getValue().getExtractId() + FILE_SEPARATER + entry.getValue().getClientId();
										// Subscriber ids use the same extractId~-clientId key as
										// the locks.
										Subscriber subinfo = ((CDCMsgMetaManager)metaManager).getSubscribers().getIfPresent(id);
										if (subinfo != null) {
											Lock subLock = ((CDCMsgMetaManager)metaManager).getSubLocks().get(id);
											try{
												if(subLock != null){
													subLock.lock();
												}
												//判断订阅是否有其他地方重新使用了，使用了就不能清理
												if(entry.getValue().getSubLastUseTime() == subinfo.getLastUseTime()){
													metaManager.unsubscribe(new ClientIdentity(entry.getValue().getExtractId(),entry.getValue().getClientId()), false);
													logger.info("timeExpriedCheckThread clear the expried subscribe :" + entry.getValue().getExtractId() + FILE_SEPARATER + entry.getValue().getClientId());
												}
											}finally{
												if(subLock != null){
													subLock.unlock();
												}
											}
										}
										if(logger.isDebugEnabled()){
											logger.debug("invalidate cache of ExtractDataMsgService for client id :" + entry.getValue().getClientId());
										}
										// Dropping the lock lets the next creation of this
										// client's service register a fresh one.
										msgServiceLocks.remove(id);
									}
								}catch(Exception ex){
									logger.error("timeExpriedCheckThread error :" +ex.getMessage());
								}finally{
									if(lock != null){
										lock.unlock();
									}
								}
							}
							// Removed whether or not cleanup happened, so each expired record is
							// handled on one pass only.
							iter.remove();
						}
					}
					try {
						Thread.sleep(timeExpriedCheckThreadPeriod);
					} catch (InterruptedException e) {
						// stop interrupts this sleep, which ends the loop at once.
						break;
					}
				}
			}
		},"Thread-timeExpriedCheckThread");
		this.timeExpriedCheckThread.start();
		
		//定期清理已经被消费过的的数据文件
		this.dataMsgFileDeleteThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (!isDataServerStop && !Thread.currentThread().isInterrupted()) {
					// Extract ids are read from config on every pass, so newly configured extracts
					// are picked up.
					String[] extractIds = CDCConfiger.getSysConfiger().getExtractIds();
					String dir = null;
					try{
						for(String extractId : extractIds){
							dir = dataDir + File.separator + extractId;
							// The newest file of each extract is never a candidate.
							String[] filenames = listExtractIdOfFiles(extractId);
							CDCMsgMetaManager metaManager = (CDCMsgMetaManager)DataService.this.metaManager;
							List<Subscriber> subs = metaManager.listAllSubscribers(extractId);
							ConsumePosition position = null;
							// Files come in ascending name order, so the oldest is tried first.
							for(String filename : filenames){
								int usedNum = 0;
								for(Subscriber sub : subs){
									position = sub.getPosition();
									// A subscriber with no position, no ack position or an empty
									// ack filename counts as needing every file. Otherwise it
									// needs each file whose name sorts at or after its acked
									// filename.
									if(position != null && position.getAckPosition() != null){
										if(position.getAckPosition().getFilename() != null && !"".equals(position.getAckPosition().getFilename())){
											// Example: ack "b.cdc" with candidates "a.cdc" and
											// "b.cdc". "a.cdc" has usedNum 0 and is removed;
											// "b.cdc" counts, so the acked file itself is kept.
											if(position.getAckPosition().getFilename().compareTo(filename) <= 0){
												usedNum++;
											}
										}else{
											usedNum++;
										}
									}else{
										usedNum++;
									}
								}
								// With no subscribers at all, usedNum stays 0, so every candidate
								// file is processed.
								if(usedNum == 0){
									DataMsgStrategy strategy = getDataMsgStrategy();
									if(strategy == DataMsgStrategy.DELETE){
										boolean isDelete = new File(dir + File.separator + filename).delete();
										if(isDelete){
											logger.info("the extract ["+ extractId +"] , file ["+ filename +"], was deleted! ");
										}else{
											logger.warn("the extract ["+ extractId +"] , file ["+ filename +"], can't delete! ");
										}
									}else if(strategy == DataMsgStrategy.RENAME){
										File f = new File(dir + File.separator + filename);
										String rename = filename.substring(0,filename.lastIndexOf(FILE_SUFFIX)) + ".over";
										f.renameTo(new File(dir + File.separator + rename));
									}
								}else{
									// Every later file sorts after this one, so any subscriber
									// that needs this file needs those too, and the scan of this
									// extract stops.
									break;
								}
							}
						}
					}catch(Exception ex){
						logger.error(ex.getMessage());
						ex.printStackTrace();
					}
					// An interrupt from stop is swallowed here. The loop still exits, because stop
					// sets isDataServerStop before it interrupts.
					try {
						Thread.sleep(dataMsgFileDeleteThreadPeriod);
					} catch (Exception e) {
					}
				}
			}
		},"Thread-dataMsgFileDeleteThread");
		this.dataMsgFileDeleteThread.start();
		
		logger.info("DataServer start successed.");
	}

	/** 列出抽取目录下除最新文件外的数据文件 */
	private String[] listExtractIdOfFiles(String extractId){
		String extractDataDir = this.dataDir + File.separator + extractId;
		File dir = new File(extractDataDir);
		// dir.list returns null when the directory is missing or unreadable; that case becomes an
		// empty array below.
		String[] filenames = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(FILE_SUFFIX);
			}
		});
		//文件从小到大排序
		if (filenames != null && filenames.length > 0) {
			// Names are sorted as strings, and the last one in that order is taken as the newest.
			Arrays.sort(filenames);
			//去掉最新的文件
			String[] returnFilenames = new String[filenames.length-1];
			System.arraycopy(filenames, 0, returnFilenames, 0, returnFilenames.length);
			filenames = returnFilenames;
		} else {
			filenames = new String[0];
		}	
		return filenames;
	}
	
	public void stop() throws CDCServerException {
		logger.info("DataServer is stoping...");
		// The flag is set before the interrupts, so both loops see it as soon as they wake.
		super.stop();
		// future is still null when the bind failed or has not completed; the group shutdown below
		// closes the channel then.
		if (this.future != null) {
			this.future.channel().close();
		}
		this.isDataServerStop = true;
		if(this.timeExpriedCheckThread != null){
			this.timeExpriedCheckThread.interrupt();
		}
		if(this.dataMsgFileDeleteThread != null){
			this.dataMsgFileDeleteThread.interrupt();
		}
		workerGroup.shutdownGracefully();
		bossGroup.shutdownGracefully();
		// Every cached file service is stopped; the cache itself is replaced on the next start.
		ConcurrentMap<String,ExtractDataFileService> map = this.fileServiceCache.asMap();
		for(String id : map.keySet()){
			map.get(id).stop();
		}
		// The next start builds new caches, so the message services cached now are stopped here.
		for(Cache<String,ExtractDataMsgService> cache : this.msgServiceCache.asMap().values()){
			for(ExtractDataMsgService service : cache.asMap().values()){
				service.stop();
			}
		}
		logger.info("DataServer stop successed.");
	}

	/**
	 * The file service for the extract is built and started on first use.
	 */
	public String get(ClientIdentity clientIdentity) throws DataServiceException {
		ExtractDataFileService service = getDataFileService(clientIdentity);
		return service.next();
	}

	public void ack(ClientIdentity clientIdentity, String filename) {
		ExtractDataFileService service = getDataFileService(clientIdentity);
		service.ack(filename);
	}

	public void rollback(ClientIdentity clientIdentity) {
		ExtractDataFileService service = getDataFileService(clientIdentity);
		service.rollback();
	}
	
	/**
	 * force is true, so a message service is created if none is cached. Every failure is wrapped
	 * in DataServiceException.
	 */
	public void rollbackMSG(ClientIdentity clientIdentity) {
		try{
			ExtractDataMsgService service = getDataMsgService(clientIdentity, true);
			service.rollback();
		}catch(Exception e){
			throw new DataServiceException(e);
		}
	}

	public String[] listFiles(ClientIdentity clientIdentity)
			throws DataServiceException {
		ExtractDataFileService service = getDataFileService(clientIdentity);
		return service.listSortedFiles();
	}

	/**
	 * DataServiceException must be unchecked, since ack and rollback call this without declaring
	 * it. One thrown by the lookup, for a bad or missing directory, passes through unchanged.
	 */
	private ExtractDataFileService getDataFileService(ClientIdentity clientIdentity)
			throws DataServiceException {
		ExtractDataFileService service;
		try {
			service = getDataFileServiceById(clientIdentity.getExtractId());
		} catch (ExecutionException e) {
			throw new DataServiceException("Get DataService instance error for extractId："+ clientIdentity.getExtractId());
		}
		if (service == null) {
			throw new DataServiceException(
					"No DataService found for extractId："
							+ clientIdentity.getExtractId());
		}
		return service;
	}

	/**
	 * The lookup builds and starts the service if it is not yet cached.
	 */
	public boolean isStart(String extractId){
		try {
			return getDataFileServiceById(extractId).isStart();
		} catch (ExecutionException e) {
			logger.error(ExceptionUtils.getFullStackTrace(e));
			return false;
		}
		
	}
	
	public void startExtractDataService(String extractId)
			throws DataServiceException {
		try {
			getDataFileServiceById(extractId).start();
		} catch (ExecutionException e) {
			throw new DataServiceException(e);
		}
	}
	

	/**
	 * The directory is checked before the cache, so a missing directory never creates a service.
	 * If initialize or start fails, Guava caches nothing and reports the error as
	 * ExecutionException.
	 */
	private ExtractDataFileService getDataFileServiceById(final String extractId) throws DataServiceException, ExecutionException {
		final String extractDataDir = dataDir + File.separator + extractId;
		File dir = resolveExtractDataDir(extractDataDir, extractId);
		if (!dir.exists()) {
			throw new DataServiceException(
					"No data dir [ExtractId= " + extractId + "].");
		}
		return fileServiceCache.get(extractId, new Callable<ExtractDataFileService>() {
			@Override
			public ExtractDataFileService call() throws Exception {
				logger.debug("Create DataFileService[extractId = {}]" ,extractId);
				ExtractDataFileService service = new ExtractDataFileService(extractDataDir, extractId);
				service.initialize();
				service.start();
				return service;
			}
		});
	}
	
	/**
	 * Returns the per-client service cache for an extract, creating it empty on first access,
	 * after the same directory check.
	 */
	public Cache<String,ExtractDataMsgService> getExtractDataMsgServiceCache(final String extractId) throws DataServiceException, ExecutionException {
		String extractDataDir = dataDir + File.separator + extractId;
		File dir = resolveExtractDataDir(extractDataDir, extractId);
		if (!dir.exists()) {
			throw new DataServiceException(
					"No data dir [ExtractId= " + extractId + "].");
		}
		return msgServiceCache.get(extractId, new Callable<Cache<String,ExtractDataMsgService>>() {
			@Override
			public Cache<String, ExtractDataMsgService> call() throws Exception {
				logger.debug("Create DataMsgServiceCache[extractId = {}]" ,extractId);
				return CacheBuilder.newBuilder().build();
			}
		});
	}

	/** 解析抽取数据目录，并确认其位于数据目录之下 */
	private File resolveExtractDataDir(String extractDataDir, String extractId) throws DataServiceException {
		File dir = new File(extractDataDir);
		try {
			String basePath = new File(dataDir).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!dir.getCanonicalPath().startsWith(basePath)) {
				throw new DataServiceException("Invalid extractId [" + extractId + "].");
			}
		} catch (IOException e) {
			throw new DataServiceException(e);
		}
		return dir;
	}

	/**
	 * The lock is looked up before the loader can create it, so the very first call for a client
	 * runs without it.
	 */
	public ExtractDataMsgService getDataMsgService(final ClientIdentity clientIdentity, boolean force) throws DataServiceException, ExecutionException {
		Cache<String,ExtractDataMsgService> dataMsgServices = getExtractDataMsgServiceCache(clientIdentity.getExtractId());
		Lock lock = msgServiceLocks.get(clientIdentity.getExtractId()+FILE_SEPARATER+clientIdentity.getClientId());
		try{
			if(lock != null){
				lock.lock();
			}
			// When force is false, this only returns a service that is already cached, or null. It
			// never creates one and never updates the use time.
			if(force){
				ExtractDataMsgService service = dataMsgServices.get(clientIdentity.getClientId(), new Callable<ExtractDataMsgService>() {
					@Override
					public ExtractDataMsgService call() throws Exception {
						logger.debug("Create ExtractDataMsgService[extractId = {},ClientId = {}]" ,clientIdentity.getExtractId(),clientIdentity.getClientId());
						ExtractDataMsgService service = new ExtractDataMsgService(dataDir,clientIdentity.getExtractId(),clientIdentity.getClientId());
						service.setMetaManager(metaManager);
						service.initialize();
						service.start();
						Lock lock = new ReentrantLock();
						// Registered here, so later lookups and the expiry thread share this lock
						// for the client.
						msgServiceLocks.put(clientIdentity.getExtractId()+FILE_SEPARATER+clientIdentity.getClientId(), lock);
						return service;
					}
				});
				// Updating the use time marks the service as in use, and the expiry thread then
				// keeps it.
				service.modityLastUseTime();
				return service;
			}else{
				return dataMsgServices.getIfPresent(clientIdentity.getClientId());
			}
		}finally{
			if(lock != null){
				lock.unlock();
			}
		}
	}

	public void subscribe(Subscriber subscriber) throws DataServiceException {
		metaManager.subscribe(subscriber);
	}

	public void unsubscribe(ClientIdentity clientIdentity) throws DataServiceException {
		// Passes true here, while the expiry thread passes false.
		metaManager.unsubscribe(clientIdentity, true);
	}
	
	public List<Subscriber> listAllSubscribeInfo(String extractId) throws DataServiceException{
		return metaManager.listAllSubscribers(extractId);
	}

	/**
	 * The client must be subscribed first; its message service is then created on demand.
	 */
	public DataServiceProtocol.Messages getMsg(ClientIdentity clientIdentity, int batchSize) throws DataServiceException {
		Subscriber sub = metaManager.getSubscriber(clientIdentity);
		if (sub == null) {
			throw new DataServiceException(clientIdentity.toString()
					+ " did not Subscribe,please Subscribe first.");
		}
		try{
			ExtractDataMsgService service = getDataMsgService(clientIdentity, true);
			return service.next(batchSize);
		}catch(ExecutionException e){
			throw new DataServiceException(e);
		}catch(IOException e){
			throw new DataServiceException(e);
		}
	}
	
	/**
	 * Like getMsg, this checks the subscription first, then commits the batch on the client's
	 * service.
	 */
	public void ackMsg(ClientIdentity clientIdentity, String batchId) throws DataServiceException{
		Subscriber sub = metaManager.getSubscriber(clientIdentity);
		if (sub == null) {
			throw new DataServiceException(clientIdentity.toString()
					+ " did not Subscribe,please Subscribe first.");
		}
		try{
			ExtractDataMsgService service = getDataMsgService(clientIdentity, true);
			service.commit(batchId);
		}catch(ExecutionException e){
			throw new DataServiceException(e);
		}
	}

	/**
	 * Acts only on a service that already exists and never creates one. Errors are logged, not
	 * thrown.
	 */
	public void checkIfNeedRollbackClient(String extractId,String clientId) throws DataServiceException{
		try{
			Cache<String,ExtractDataMsgService> cache = msgServiceCache.getIfPresent(extractId);
			if(cache !=null){
				ExtractDataMsgService service = cache.getIfPresent(clientId);
				if(service != null){
					service.resetClientReadPostion();
				}
			}
		}catch(Exception ex){
			logger.error("checkIfNeedRollbackClient error: " + ex.getMessage());
		}
	}
	
	@Override
	protected String getComponentType() {
		return "DataService";
	}

	/**
	 * Returns the live map, which the expiry thread reads and removes from on every pass.
	 */
	public Map<String, TimeRef> getTimeExpriedMap() {
		return timeExpriedMap;
	}

	/**
	 * The expiry thread reads this field on each pass, so a replacement map is used from the next
	 * pass on.
	 */
	public void setTimeExpriedMap(Map<String, TimeRef> timeExpriedMap) {
		this.timeExpriedMap = timeExpriedMap;
	}

	public long getClientDisconnectExpriedClearTime() {
		return clientDisconnectExpriedClearTime;
	}

	/**
	 * This is the time after a client's disconnect before its service and subscription become
	 * eligible for cleanup.
	 */
	public void setClientDisconnectExpriedClearTime(
			long clientDisconnectExpriedClearTime) {
		this.clientDisconnectExpriedClearTime = clientDisconnectExpriedClearTime;
	}

	public long getTimeExpriedCheckThreadPeriod() {
		return timeExpriedCheckThreadPeriod;
	}

	/**
	 * Read before each sleep, so a change applies after the current sleep.
	 */
	public void setTimeExpriedCheckThreadPeriod(long timeExpriedCheckThreadPeriod) {
		this.timeExpriedCheckThreadPeriod = timeExpriedCheckThreadPeriod;
	}

	public DataMsgStrategy getDataMsgStrategy() {
		return dataMsgStrategy;
	}

	/**
	 * Read on every file a cleanup pass would remove, so a change applies from then on.
	 */
	public void setDataMsgStrategy(DataMsgStrategy dataMsgStrategy) {
		this.dataMsgStrategy = dataMsgStrategy;
	}
	
}
