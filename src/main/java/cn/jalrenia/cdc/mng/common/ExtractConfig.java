/*
 * Serializable carrier for one extract's settings passed through the JMX management interface: id,
 * cron expression, Spring file name, auto-start flag, extract properties and table filter.
 * CDCServer.getExtractConfig fills it from stored configuration, and addExtract and updateExtract
 * pass it to CDCConfiger. Every field starts null or false, so a caller sets only what it needs.
 */
package cn.jalrenia.cdc.mng.common;

import cn.jalrenia.cdc.extract.filter.FilterConfig;

import java.io.Serializable;
import java.util.Properties;

/**
 * 抽取配置：cdc.properties中的配置、extract.properties及表过滤配置
 */
public class ExtractConfig implements Serializable {

	private static final long serialVersionUID = 6021546120325519374L;

	private String id = null;

	private String cronExpression = null;

	/**
	 * May stay null; the configuration tests read back null for an extract added without one.
	 */
	private String springFilename = null;

	private boolean autoStart = false;

	/**
	 * Contents of the extract's own properties file, not of cdc.properties.
	 */
	private Properties properties = null;

	/**
	 * The tests pass null here on update and then read back a null filter configuration.
	 */
	private FilterConfig filterConfig = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public String getSpringFilename() {
		return springFilename;
	}

	public void setSpringFilename(String springFilename) {
		this.springFilename = springFilename;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}
}
