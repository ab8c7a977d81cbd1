package cn.jalrenia.cdc.alarm;

/**
 * Standard MBean interface for LogAlarmHandler, so that it can be registered as TI-CDC:type=ALarmHandler.
 */
public interface LogAlarmHandlerMBean {
}
