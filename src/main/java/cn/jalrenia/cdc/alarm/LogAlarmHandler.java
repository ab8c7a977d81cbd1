/*
 * Logs each alarm as one error-level line holding the extract id, title and message, and reports
 * the alarm-handler component type to its managed base class.
 */
package cn.jalrenia.cdc.alarm;

import cn.jalrenia.cdc.common.ManagedCDC;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志报警
 *
 */
public class LogAlarmHandler extends ManagedCDC implements AlarmHandler, LogAlarmHandlerMBean {
	private static final Logger logger = LoggerFactory.getLogger(LogAlarmHandler.class);


	@Override
	public void sendAlarm(String extract, String title, String msg) {
		logger.error("extract:[{}]-[{}]-[{}]", extract, title, msg);
	}

	@Override
	protected String getComponentType() {
		return JMX_TYPE_AlarmHandler;
	}
}
