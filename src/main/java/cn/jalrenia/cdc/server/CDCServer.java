/*
 * Boots the CDC process and exposes it for remote management. startServer resolves the home
 * directory, points CDCConfiger at its conf and data directories, then builds the Spring context
 * whose CDCServer bean receives the alarm handler, data cache, extract scheduler and data service
 * through setters before start runs. start brings up the JMX connector and then each component,
 * and stop takes them down in reverse. The CDCServerMBean methods delegate stored configuration to
 * CDCConfiger and runtime state to the scheduler and data service, and main blocks on a latch that
 * only shutdown releases.
 */
package cn.jalrenia.cdc.server;

import cn.jalrenia.cdc.alarm.AlarmHandler;
import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.common.ManagedCDC;
import cn.jalrenia.cdc.config.CDCConfiger;
import cn.jalrenia.cdc.config.CDCSysConfiger;
import cn.jalrenia.cdc.datacache.DataCache;
import cn.jalrenia.cdc.dataservice.DataService;
import cn.jalrenia.cdc.dataservice.subscription.Subscriber;
import cn.jalrenia.cdc.extract.ExtractScheduler;
import cn.jalrenia.cdc.extract.filter.Table;
import cn.jalrenia.cdc.mng.common.AlarmHandlerInfo;
import cn.jalrenia.cdc.mng.common.CDCServerInfo;
import cn.jalrenia.cdc.mng.common.DataCacheInfo;
import cn.jalrenia.cdc.mng.common.DataServiceInfo;
import cn.jalrenia.cdc.mng.common.ExtractConfig;
import cn.jalrenia.cdc.mng.common.ExtractInfo;
import cn.jalrenia.cdc.mng.common.ExtractServerInfo;
import cn.jalrenia.cdc.mng.server.MngServer;
import cn.jalrenia.cdc.protocol.ClientIdentity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * CDC服务：读取 conf/cdc.properties，由 conf/cdc-server.xml 装配各组件，<br>
 * 启动JMX管理服务、报警、数据缓存、抽取调度及数据服务。<br>
 * 主目录取系统属性 cdc.home，未设置时为当前目录。
 */
public class CDCServer extends ManagedCDC implements CDCServerMBean {

	private final static Logger logger = LoggerFactory.getLogger(CDCServer.class);

	/**
	 * 服务的Spring容器，包含 "CDCServer" 及各组件
	 */
	public static BeanFactory BEAN_FACTORY = null;

	private static String homeDir = null;

	/**
	 * Released by the shutdown thread after stop returns; main waits on it and then exits the JVM.
	 */
	private static final CountDownLatch stopped = new CountDownLatch(1);

	private String id = null;

	/**
	 * Defaults kept when the Spring definition sets no value; ip is also the host for the
	 * management URL and the RMI hostname.
	 */
	private String ip = "127.0.0.1";

	private int mngPort = 11112;

	private String mngAccessFile = null;

	private String mngPwdFile = null;

	private AlarmHandler alarmHandler = null;

	private DataCache dataCache = null;

	private ExtractScheduler extractScheduler = null;

	private DataService dataService = null;

	public static void main(String[] args) throws Exception {
		// cdc.home overrides the working directory as home. The hook stops the server when the JVM
		// terminates while it still reports started, which also covers the System.exit below.
		final CDCServer server = startServer(System.getProperty("cdc.home", System.getProperty("user.dir")));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if (server.isStart()) {
					server.stop();
				}
			}
		});
		stopped.await();
		System.exit(0);
	}

	/**
	 * 读取主目录下的配置，装配并启动服务
	 */
	public static CDCServer startServer(String home) throws Exception {
		// Order matters: the config base dir must be set before new CDCConfiger(), whose system
		// configuration is read on the next line, and the data dir comes from that configuration.
		// Home "." without cdc.datacache.datadir gives "<absolute home>/data".
		homeDir = new File(home).getAbsolutePath();
		System.setProperty("cdc.home", homeDir);
		CDCConfiger.setBaseConfigDir(homeDir + File.separator + "conf");
		new CDCConfiger();
		String dataDir = CDCConfiger.getSysConfiger().getString("cdc.datacache.datadir");
		CDCConfiger.setBaseDataDir(dataDir != null ? dataDir : homeDir + File.separator + "data");
		// The context file must define a bean named CDCServer; it is cast and started here, after
		// its setters have run.
		BEAN_FACTORY = new FileSystemXmlApplicationContext("file:" + homeDir + "/conf/cdc-server.xml");
		CDCServer server = (CDCServer) BEAN_FACTORY.getBean("CDCServer");
		server.start();
		return server;
	}

	public static String getHomeDir() {
		return homeDir;
	}

	public static AlarmHandler getAlarmHandler() {
		// Needs startServer to have built BEAN_FACTORY first.
		return BEAN_FACTORY.getBean(AlarmHandler.class);
	}

	@Override
	public void start() throws CDCException {
		logger.info("CDCServer[id={}] is starting...", id);
		try {
			// Steps run in this order, and the scheduler is initialised before it is started; any
			// exception stops the chain and is wrapped in CDCServerException.
			MngServer.start(ip, mngPort, mngAccessFile, mngPwdFile);
			super.start();
			alarmHandler.start();
			dataCache.start();
			extractScheduler.init();
			extractScheduler.start(false);
		} catch (Exception e) {
			throw new CDCServerException(e);
		}
		// Outside the try, so a data service failure is not wrapped; the service starts here only
		// when its auto-start flag is set.
		if (dataService.isAutoStart()) {
			dataService.start();
		}
		logger.info("CDCServer[id={}] start succeed.", id);
	}

	@Override
	public void stop() throws CDCException {
		logger.info("CDCServer[id={}] is stopping...", id);
		try {
			// Reverse of start: the data service goes first and only if running, and the JMX
			// connector is stopped last.
			if (dataService.isStart()) {
				dataService.stop();
			}
			extractScheduler.stop();
			dataCache.stop();
			alarmHandler.stop();
			super.stop();
			MngServer.stop();
		} catch (Exception e) {
			throw new CDCServerException(e);
		}
		logger.info("CDCServer[id={}] stoped.", id);
	}

	@Override
	public void shutdown() {
		// 在新线程中停止，使JMX调用先返回
		new Thread() {
			@Override
			public void run() {
				CDCServer.this.stop();
				// Counted down after stop returns, which lets main exit.
				stopped.countDown();
			}
		}.start();
	}

	@Override
	public CDCServerInfo getCDCServerRunningInfo() {
		// Each section records only whether its component is started, except the extract section,
		// which also carries per-extract running info from the scheduler.
		CDCServerInfo info = new CDCServerInfo(isStart());
		ExtractServerInfo extractServerInfo = new ExtractServerInfo(extractScheduler.isStart());
		extractServerInfo.setExtracts(extractScheduler.getAllExtractRunningInfos());
		info.setExtractServerInfo(extractServerInfo);
		info.setDataCacheInfo(new DataCacheInfo(dataCache.isStart()));
		info.setDataServiceInfo(new DataServiceInfo(dataService.isStart()));
		info.setAlarmHandlerInfo(new AlarmHandlerInfo(alarmHandler.isStart()));
		return info;
	}

	@Override
	public void addExtract(ExtractConfig config) {
		CDCConfiger.addExtract(config);
	}

	@Override
	public void updateExtract(ExtractConfig config) {
		// The stored configuration changes first; a running extract is then rescheduled through
		// startExtract, while a stopped one stays stopped.
		CDCConfiger.updateExtract(config);
		if (isScheduled(config.getId())) {
			startExtract(config.getId());
		}
	}

	@Override
	public void deleteExtract(String id) {
		// Order matters: unsubscribe returns early once the extract no longer exists, so
		// subscribers are removed before CDCConfiger.deleteExtract.
		if (isScheduled(id)) {
			extractScheduler.stopExtract(id);
		}
		unsubscribe(id);
		CDCConfiger.deleteExtract(id);
	}

	@Override
	public ExtractConfig getExtractConfig(String id) {
		CDCSysConfiger sys = CDCConfiger.getSysConfiger();
		// Unknown ids raise CDCException, and failures loading the extract's properties or filter
		// are wrapped in CDCException too.
		if (!sys.existExtract(id)) {
			throw new CDCException("Extract id[" + id + "] not found.");
		}
		ExtractConfig config = new ExtractConfig();
		config.setId(id);
		config.setCronExpression(sys.getCronExpression(id));
		config.setSpringFilename(sys.getSpringXml(id));
		config.setAutoStart(sys.isExtractAutoStart(id));
		try {
			config.setProperties(CDCConfiger.getCDCExtractConfiger(id).getProperries());
			config.setFilterConfig(CDCConfiger.getExtractFilterConfiger(id).getFilterConfig());
		} catch (Exception e) {
			throw new CDCException(e);
		}
		return config;
	}

	@Override
	public void startExtract(String id) {
		try {
			// Checked exceptions from scheduling are rethrown as CDCException, which the MBean
			// signature allows without a throws clause.
			extractScheduler.scheduleExtractJob(id, true);
		} catch (Exception e) {
			throw new CDCException(e);
		}
	}

	@Override
	public void stopExtract(String id) {
		extractScheduler.stopExtract(id);
	}

	@Override
	public ExtractInfo getExtractRunningInfo(String id) {
		return extractScheduler.getExtractRunningInfo(id);
	}

	@Override
	public void addTables2ExtractFilter(String extractId, String schema, List<Table> tables) {
		CDCConfiger.addTables2ExtractFilter(extractId, schema, tables);
	}

	@Override
	public void remmoveTablesFromExtractFilter(String extractId, String schema, List<Table> tables) {
		CDCConfiger.remmoveTableFromExtractFilter(extractId, schema, tables);
	}

	@Override
	public void remmoveSchemaFromExtractFilter(String extractId, String schema) {
		CDCConfiger.remmoveSchemaFromExtractFilter(extractId, schema);
	}

	/**
	 * conf/spring/ 下可供抽取使用的Spring配置文件
	 */
	@Override
	public List<String> getExtractModels() {
		List<String> models = new ArrayList<String>();
		// Only direct entries ending in .xml count; a missing directory makes list return null and
		// so yields an empty result, and sorting gives alphabetical order.
		String[] names = new File(homeDir, "conf/spring").list();
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(".xml")) {
					models.add(name);
				}
			}
		}
		Collections.sort(models);
		return models;
	}

	/**
	 * 退订该抽取的所有订阅者；已删除的抽取在删除时已退订
	 */
	@Override
	public void unsubscribe(String id) {
		if (!CDCConfiger.getSysConfiger().existExtract(id)) {
			return;
		}
		// Each subscriber is removed through a ClientIdentity built from the extract id and its
		// subscription id.
		for (Subscriber subscriber : dataService.listAllSubscribeInfo(id)) {
			dataService.unsubscribe(new ClientIdentity(id, subscriber.getSubId()));
		}
	}

	private boolean isScheduled(String id) {
		// The scheduler's running state decides whether updateExtract reschedules and
		// deleteExtract stops the job.
		return extractScheduler.getExtractRunningInfo(id).isRunning();
	}

	@Override
	protected String getComponentType() {
		return JMX_TYPE_CDCSERVER;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setMngPort(int mngPort) {
		this.mngPort = mngPort;
	}

	public void setMngAccessFile(String mngAccessFile) {
		this.mngAccessFile = mngAccessFile;
	}

	public void setMngPwdFile(String mngPwdFile) {
		this.mngPwdFile = mngPwdFile;
	}

	public void setAlarmHandler(AlarmHandler alarmHandler) {
		this.alarmHandler = alarmHandler;
	}

	public void setDataCache(DataCache dataCache) {
		this.dataCache = dataCache;
	}

	public void setExtractScheduler(ExtractScheduler extractScheduler) {
		this.extractScheduler = extractScheduler;
	}

	public void setDataService(DataService dataService) {
		this.dataService = dataService;
	}
}
