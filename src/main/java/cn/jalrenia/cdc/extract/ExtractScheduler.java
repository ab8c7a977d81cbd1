/*
 * Turns configured extract ids into Quartz cron jobs. For each id it loads the Spring XML named in
 * the system config, takes the "extract" bean, sets its cron expression and bean factory,
 * initializes it, and schedules an ExtractJob that holds it, keyed by the id in job_group_extract.
 * Removing a job deletes it from Quartz and then stops and cleans up the extract it held. init
 * must run first, because every other method uses the Scheduler it takes from the server's bean
 * factory. The management methods map start, stop, per-id stop and restart onto these steps, and
 * they read run info back from the job data.
 */
package cn.jalrenia.cdc.extract;

import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.common.ManagedCDC;
import cn.jalrenia.cdc.config.CDCConfiger;
import cn.jalrenia.cdc.mng.common.ExtractInfo;
import cn.jalrenia.cdc.server.CDCServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * 数据抽取调度程序，该调度程序在系统启动时根据配置生成Quartz定时任务，<br>
 * 一个任务中包括配置的组件及逻辑组合。<br>
 * 其中包括多个组件[Source,ExtractPipe],<br>
 * 它们是由Spring根据定义的配置进行装配。<br>
 * 
 * @see ExtractPipe
 * 
 */
public class ExtractScheduler extends ManagedCDC implements ExtractSchedulerMBean {

	/**
	 * The same group is used for every job key and trigger key built here, and the extract id is
	 * the name.
	 */
	public static final String EXTRACT_JOB_GROUP = "job_group_extract";

	private final static Logger logger = LoggerFactory.getLogger(ExtractScheduler.class);

	private Scheduler scheduler = null;

	public void init() {
		SchedulerFactoryBean schedulerFactory = CDCServer.BEAN_FACTORY.getBean(SchedulerFactoryBean.class);
		scheduler = schedulerFactory.getScheduler();
	}

	public void start(boolean reScheduleRuningJob) throws SchedulerException {
		logger.info("ExtractScheduler starting...");
		super.start();

		String[] ids = CDCConfiger.getSysConfiger().getExtractIds();

		logger.debug("cdc.extract.ids={}", Arrays.toString(ids));

		// Each id is handled on its own. Any exception is caught and logged, and the loop moves on
		// to the next id. An ExecutionException from loading the extract config is only logged,
		// and scheduling is still tried.
		for (String id : ids) {
			try {
				logger.debug("ExtractId = {} autoStart = {}.", id, CDCConfiger.getSysConfiger().isExtractAutoStart(id));
				try {
					CDCConfiger.getCDCExtractConfiger(id);
				} catch (ExecutionException e) {
					logger.error("CDCConfiger.getCDCExtractConfiger({}) error.", id, e);
				}
				if (CDCConfiger.getSysConfiger().isExtractAutoStart(id)) {
					scheduleExtractJob(id, reScheduleRuningJob);
				}
			} catch (Exception e) {
				// continue to schedule the extract job that not schedule
				logger.error("Schedule DataExtract[id={}] failed.", id);
			}
		}

		// The scheduler is only started while it is in standby, so calling start after stop
		// resumes it.
		if (scheduler.isInStandbyMode()) {
			scheduler.start();
		}
		logger.info("ExtractScheduler start succeed.");
	}

	/**
	 * Every configured job is removed, which stops and cleans up its extract, before the scheduler
	 * goes to standby, so that start can resume it. The first SchedulerException aborts the rest.
	 */
	public void stop() throws CDCException {
		try {
			String[] ids = CDCConfiger.getSysConfiger().getExtractIds();
			for (String id : ids) {
				removeExtractJob(id);
			}
			scheduler.standby();
			// Checks the standby state up to ten times in a row, with no pause between checks, and
			// leaves the loop on the first true result.
			for (int i = 0; i < 10; i++) {
				if (scheduler.isInStandbyMode()) {
					logger.debug("ExtractScheduler is shutting down:{}", scheduler.isInStandbyMode());
					break;
				}
			}
		} catch (SchedulerException e) {
			throw new CDCException(e);
		}
		super.stop();
	}

	/**
	 * 触发Extract任务的调度
	 * 
	 * @param extractId
	 *            同步Id
	 * @param reScgedule
	 *            是否重新调度
	 */
	public void scheduleExtractJob(String extractId, boolean reScgedule) throws SchedulerException {
		logger.info("scheduleExtractJob id={} ...", extractId);

		// A null or blank id returns without scheduling anything.
		if (extractId == null || extractId.trim().equals("")) {
			return;
		}
		String springXml = CDCConfiger.getSysConfiger().getSpringXml(extractId);
		String cronExpression = CDCConfiger.getSysConfiger().getCronExpression(extractId);
		// This is a JVM-wide system property, so it holds the id of the most recently scheduled
		// extract.
		System.setProperty("cdc.extract.id", extractId);
		BeanFactory beanFactory = null;
		FileSystemXmlApplicationContext context = null;
		// A value with the file: prefix is used as given. Otherwise it is resolved under the home
		// directory: with home /opt/cdc, "x.xml" becomes file:/opt/cdc/conf/spring/x.xml.
		if (springXml.startsWith("file:")) {
			context = new FileSystemXmlApplicationContext(springXml);
		} else {
			context = new FileSystemXmlApplicationContext("file:" + CDCServer.getHomeDir() + File.separator
					+ "conf/spring/" + springXml);
		}

		beanFactory = context;

		// The bean must be named "extract" and must implement Extract.
		Extract extract = (Extract) beanFactory.getBean("extract");
		extract.setCronExpression(cronExpression);
		extract.setBeanFactory(beanFactory);

		scheduleExtractJob(extract, reScgedule);
		logger.info("scheduleExtractJob id={} succeed.", extractId);
	}

	public void scheduleExtractJob(Extract extract, boolean reSchedule) throws SchedulerException {
		TriggerKey triggerKey = TriggerKey.triggerKey(extract.getId(), EXTRACT_JOB_GROUP);
		// If a trigger already exists for this id, its job is removed first, which stops and
		// cleans up the old extract before the new one is scheduled.
		CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);
		if (null != trigger) {
			removeExtractJob(extract.getId());
		}
		JobDetail jobDetail = JobBuilder.newJob(ExtractJob.class).withIdentity(extract.getId(), EXTRACT_JOB_GROUP)
				.build();

		jobDetail.getJobDataMap().put("extract", extract);

		// An invalid cron expression makes Quartz throw a runtime exception here, before the
		// extract is initialized.
		CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(extract.getCronExpression());
		trigger = TriggerBuilder.newTrigger().withIdentity(extract.getId(), EXTRACT_JOB_GROUP)
				.withSchedule(scheduleBuilder).build();

		extract.initialize();
		scheduler.scheduleJob(jobDetail, trigger);
	}

	public void removeExtractJob(String exractId) throws SchedulerException {
		JobKey jobKey = new JobKey(exractId, EXTRACT_JOB_GROUP);
		JobDetail jobDetail = scheduler.getJobDetail(jobKey);
		// The job is deleted before stop so it fires no more. cleanUp comes after stop because
		// DataExtract.cleanUp only defers its work while the extract is still running.
		if (jobDetail != null) {
			Extract extract = (Extract) jobDetail.getJobDataMap().get("extract");
			scheduler.deleteJob(jobKey);
			extract.stop();
			extract.cleanUp();
		} else {
			logger.warn("To remove extract[id={}] does not exist in schedule.", exractId);
		}

	}

	@Override
	public List<ExtractInfo> getAllExtractRunningInfos() throws CDCException {
		String[] ids = CDCConfiger.getSysConfiger().getExtractIds();
		// A null or empty id list gives an empty list.
		if (ids == null || ids.length == 0) {
			return Collections.emptyList();
		}
		List<ExtractInfo> extarctInfos = new ArrayList<ExtractInfo>();
		for (String id : ids) {
			ExtractInfo info = getExtractRunningInfo(id);
			extarctInfos.add(info);
		}
		return extarctInfos;
	}

	@Override
	public ExtractInfo getExtractRunningInfo(String id) throws CDCException {
		try {
			JobKey jk = new JobKey(id, EXTRACT_JOB_GROUP);
			// Whether the id is scheduled comes from Quartz, and whether it exists comes from the
			// config. An id missing from the config throws even if it is scheduled.
			boolean inSchedule = scheduler.checkExists(jk);
			boolean exist = CDCConfiger.getSysConfiger().existExtract(id);
			if (!exist) {
				throw new CDCException("Extract id[" + id + "] not found.");
			}

			ExtractInfo info = new ExtractInfo(inSchedule);
			info.setId(id);
			info.setSpringXml(CDCConfiger.getSysConfiger().getSpringXml(id));
			info.setCronExpression(CDCConfiger.getSysConfiger().getCronExpression(id));
			// The processed-row count is only filled in for a scheduled extract, read from the
			// instance held in the job data.
			if (inSchedule) {
				Extract extgractInstance = (Extract) scheduler.getJobDetail(jk).getJobDataMap().get("extract");
				info.setProcessedRowNum(extgractInstance.getProcessedRowNum());
			}
			return info;
		} catch (SchedulerException e) {
			throw new CDCException(e);
		}
	}

	@Override
	public void startAllExtracts() throws CDCException {
		try {
			start(false);
		} catch (SchedulerException e) {
			throw new CDCException(e);
		}
	}

	@Override
	public void stopAllExtracts() throws CDCException {
		stop();
	}

	@Override
	public void stopExtract(String id) throws CDCException {
		logger.info("Stop extract id={} ...", id);
		try {
			// The extract stays in the config, so restartExtract or start can schedule it again.
			removeExtractJob(id);
			logger.info("Stop extract id={} succeed", id);
		} catch (SchedulerException e) {
			logger.error("Stop extract id={} failed", id);
			throw new CDCException(e);
		}
	}

	@Override
	public void restartExtract(String id) throws CDCException {
		try {
			// Loads a new context and a new Extract bean. Any job already scheduled under the id
			// is removed first.
			scheduleExtractJob(id, true);
		} catch (SchedulerException e) {
			throw new CDCException(e);
		}
	}

	@Override
	protected String getComponentType() {
		return "DataExtractServer";
	}
}
