/*
 * Wraps one extract's properties file, replacing its content from an ExtractConfig and reading it
 * back as Properties.
 */
package cn.jalrenia.cdc.config;

import cn.jalrenia.cdc.common.OrderlyProperties;
import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;

/**
 * CDC的extract配置信息
 */
public class CDCExtractConfiger extends PropertiesConfiger {
	public CDCExtractConfiger(String filename) throws ConfigurationException {
		super(filename);
	}

	/**
	 * 更新Extract配置信息
	 *
	 * @param config
	 */
	public void updateExtractProperries(ExtractConfig config) throws ConfigurationException {
		Properties props = config.getProperties();
		// Clearing first drops keys missing from the new config, so after save the file holds
		// exactly that config's entries.
		this.clear();
		Enumeration<Object> keyEnum = props.keys();
		while (keyEnum.hasMoreElements()) {
			Object key = keyEnum.nextElement();
			this.setProperty(key.toString(), props.get(key));
		}
		this.save();
	}

	/**
	 * Copies each key with its string value into a new OrderlyProperties; changes to the result
	 * are not written back.
	 */
	public Properties getProperries() {
		Iterator<String> iter = this.getKeys();
		OrderlyProperties props = new OrderlyProperties();
		while (iter.hasNext()) {
			String key = iter.next();
			props.put(key,this.getString(key));
		}
		return props;
	}
}
