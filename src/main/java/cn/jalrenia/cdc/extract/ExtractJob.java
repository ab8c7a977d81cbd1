/*
 * A Quartz job that runs one extract for each firing. It takes the Extract stored under "extract"
 * in the merged job data, tags log lines with its id through MDC, starts it and always stops it
 * afterwards. A failure is logged with its full stack trace and sent as an alarm rather than
 * rethrown. @DisallowConcurrentExecution keeps firings of the same job from overlapping.
 */
package cn.jalrenia.cdc.extract;

import cn.jalrenia.cdc.server.CDCServer;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Quartz Job
 * 
 */
@DisallowConcurrentExecution
public class ExtractJob implements Job {

	private final static Logger logger = LoggerFactory.getLogger(ExtractJob.class);

	/**
	 * Constructor ExtractJob.
	 */
	public ExtractJob() {
		super();
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Extract extract = (Extract) context.getMergedJobDataMap().get("extract");
		String id = extract.getId();

		MDC.put("extract", id);
		try {
			logger.info("Execute DataExtract[id={}]...", id);
			extract.start();
			logger.info("Execute DataExtract[id={}] end.", id);
		} catch (Exception e) {
			String errorMsg = ExceptionUtils.getFullStackTrace(e);
			logger.error("Execute DataExtract[id={}] failed, cause by {}.", id, errorMsg);
			CDCServer.getAlarmHandler().sendAlarm(id, "Execute failed", errorMsg);
		} finally {
			extract.stop();

			MDC.remove("extract");
		}
	}


}
