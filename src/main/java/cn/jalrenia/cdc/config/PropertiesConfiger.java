/*
 * Loads a properties file at construction, keeping each value as one unsplit string.
 */
package cn.jalrenia.cdc.config;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * 属性文件配置，值按原样读写(不按逗号拆分为列表)
 */
public class PropertiesConfiger extends PropertiesConfiguration {

	public PropertiesConfiger(String filename) throws ConfigurationException {
		super();
		// Must be set before load, because values are split on the list delimiter as they are
		// read.
		setDelimiterParsingDisabled(true);
		setFileName(filename);
		load();
	}
}
