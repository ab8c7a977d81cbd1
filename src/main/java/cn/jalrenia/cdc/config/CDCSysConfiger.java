/*
 * Reads and edits cdc.properties: server settings named by Keys, a comma-separated list of extract
 * ids under cdc.extract.ids, and per-extract keys built as cdc.extract.<id> plus a suffix.
 * Per-extract autostart, cron and Spring XML lookups fall back to the global key when the per-id
 * value is missing or empty. Every editing method changes the in-memory configuration and then
 * saves the file.
 */
package cn.jalrenia.cdc.config;

import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

/**
 * CDC系统配置文件
 */
public class CDCSysConfiger extends PropertiesConfiger {

	/**
	 * Names of system-wide properties; the key text is private, so it is read only inside this
	 * class.
	 */
	public enum Keys {
		CDC_SERVER_ID("cdc.server.id"),
		CDC_SERVER_IP("cdc.server.ip"),
		CDC_SERVER_DATASERVICE_AUTOSTART("cdc.server.dataservice.autoStart"),
		CDC_SERVER_DATASERVICE_PORT("cdc.server.dataService.port"),
		CDC_SERVER_DATASERVICE_USERNAME("cdc.server.dataService.username"),
		CDC_SERVER_DATASERVICE_PASSWORD("cdc.server.dataService.password"),
		CDC_SERVER_MNG_PORT("cdc.server.mng.port"),
		CDC_SERVER_MNG_ACCESS_FILE("cdc.server.mng.access.file"),
		CDC_SERVER_MNG_PWDFILE_FILE("cdc.server.mng.pwdfile.file"),
		CDC_EXTRACT_IDS("cdc.extract.ids"),
		CDC_EXTRACT_GLOBAL_AUTOSTART("cdc.extract.global.autostart"),
		CDC_EXTRACT_GLOBAL_CRONEXPRESSION("cdc.extract.global.cronExpression"),
		CDC_EXTRACT_GLOBAL_SPRING_XML("cdc.extract.global.spring.xml"),
		CDC_DATACACHE_DATADIR("cdc.datacache.datadir");

		private final String key;

		private Keys(String key) {
			this.key = key;
		}
	}

	public CDCSysConfiger(String filename) throws ConfigurationException {
		super(filename);
	}

	/**
	 * 获取采集程序是否自动开启的配置键
	 *
	 * @param extractId
	 * @return
	 */
	public static String getExtractAutoStartKey(String extractId) {
		// For id A1 this gives cdc.extract.A1.autostart; the id goes in unchanged, so an id that
		// contains dots adds key segments.
		StringBuffer sb = new StringBuffer("cdc.extract.");
		sb.append(extractId).append(".autostart");
		return sb.toString();
	}

	/**
	 * 获取采集过程所属Cron配置的配置键
	 *
	 * @param extractId
	 * @return
	 */
	public static String getExtractCronExpressionKey(String extractId) {
		StringBuffer sb = new StringBuffer("cdc.extract.");
		sb.append(extractId).append(".cronExpression");
		return sb.toString();
	}

	/**
	 * 获取采集过程所使用的Spring配置文件名的配置键
	 *
	 * @param extractId 采集过程ID
	 * @return 配置键
	 */
	public static String getExtractSpringXmlKey(String extractId) {
		StringBuffer sb = new StringBuffer("cdc.extract.");
		sb.append(extractId).append(".spring.xml");
		return sb.toString();
	}

	/**
	 * Adds and then removes TEST_EXTRACT in a properties file at a fixed path, saving after each
	 * step.
	 */
	public static void main(String[] args) {
		try {
			CDCSysConfiger sysConfig = new CDCSysConfiger("F:/TICDC/cdc.properties");
			ExtractConfig config = new ExtractConfig();
			config.setId("TEST_EXTRACT");
			config.setCronExpression("0/5 * * * * ?");
			config.setSpringFilename("mysql-extract.xml");
			sysConfig.addOrUpdateExtract(config);
			sysConfig.removeExtract("TEST_EXTRACT");
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取当前所有的extractid
	 *
	 * @return 获取当前所有的extractid
	 */
	public String[] getExtractIds() {
		// split keeps empty entries inside the list, so A,,B gives three ids, one of them empty,
		// while trailing commas are dropped.
		String ids = this.getString(Keys.CDC_EXTRACT_IDS.key);
		if (ids != null && !StringUtils.isEmpty(ids)) {
			return ids.split(",");
		}
		return new String[0];
	}

	/**
	 * 获取采集过程所属任务是否自动启动
	 *
	 * @param id
	 * @return
	 */
	public boolean isExtractAutoStart(String id) {
		String value = this.getString(CDCSysConfiger.getExtractAutoStartKey(id));
		if (value == null || value.equals("")) {
			value = this.getString(Keys.CDC_EXTRACT_GLOBAL_AUTOSTART.key);
		}
		// The trim check treats a blank value as false; otherwise parseBoolean ignores case, so
		// TRUE gives true and any other text, such as yes, gives false.
		if (value == null || value.trim().equals("")) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * 获取采集回话应该加载的xml文件名
	 *
	 * @param id 采集会话ID
	 * @return spring的xml配置文件名
	 */
	public String getSpringXml(String id) {
		String value = this.getString(CDCSysConfiger.getExtractSpringXmlKey(id));
		if (value == null || value.equals("")) {
			value = this.getString(Keys.CDC_EXTRACT_GLOBAL_SPRING_XML.key);
		}
		return value;
	}

	/**
	 * 获取采集回话对应采集触发cron表达式
	 *
	 * @param id 采集会话ID
	 * @return cron表达式
	 */
	public String getCronExpression(String id) {
		String value = this.getString(CDCSysConfiger.getExtractCronExpressionKey(id));
		if (value == null || value.equals("")) {
			value = this.getString(Keys.CDC_EXTRACT_GLOBAL_CRONEXPRESSION.key);
		}
		return value;
	}

	/**
	 * 添加或修改采集配置
	 *
	 * @param config
	 */
	public void addOrUpdateExtract(ExtractConfig config) throws ConfigurationException {
		String id = config.getId();
		// Autostart is always written, even when false, so once saved an extract no longer follows
		// the global autostart.
		setProperty(CDCSysConfiger.getExtractAutoStartKey(id), String.valueOf(config.isAutoStart()));
		// An empty cron or Spring file name keeps any earlier per-id value rather than clearing
		// it, so the global fallback stays unused for that id.
		if (config.getCronExpression() != null && !config.getCronExpression().equals("")) {
			setProperty(CDCSysConfiger.getExtractCronExpressionKey(id), config.getCronExpression());
		}
		if (config.getSpringFilename() != null && !config.getSpringFilename().equals("")) {
			setProperty(CDCSysConfiger.getExtractSpringXmlKey(id), config.getSpringFilename());
		}
		String ids = this.getString(Keys.CDC_EXTRACT_IDS.key);
		// Example: ids A,B with id C becomes A,B,C, and id B leaves A,B. An empty stored value
		// also yields just C, because its single empty entry adds nothing to the buffer.
		if (ids != null) {
			String[] idArray = ids.split(",");
			List<String> idList = new ArrayList<>();
			for (String sId : idArray) {
				idList.add(sId);
			}
			if (!idList.contains(id)) {
				idList.add(id);
			}
			StringBuffer sb = new StringBuffer();

			for (String sId : idList) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(sId);
			}
			ids = sb.toString();
		} else {
			ids = id;
		}
		setProperty(Keys.CDC_EXTRACT_IDS.key, ids);
		this.save();
	}

	/**
	 * 移除extruct配置
	 *
	 * @param extractId extructId
	 */
	public void removeExtract(String extractId) throws ConfigurationException {
		// The three per-id keys are cleared before the list is rewritten, and one save at the end
		// writes all of it.
		this.clearProperty(CDCSysConfiger.getExtractCronExpressionKey(extractId));
		this.clearProperty(CDCSysConfiger.getExtractSpringXmlKey(extractId));
		this.clearProperty(CDCSysConfiger.getExtractAutoStartKey(extractId));
		// Rebuilds the list without the id, so A,B,C minus B gives A,C. The key is rewritten even
		// when the id was absent or the list ends up empty.
		String ids = this.getString(Keys.CDC_EXTRACT_IDS.key, "");
		String[] idArray = ids.split(",");
		StringBuffer sb = new StringBuffer();
		for (String id : idArray) {
			if (!id.equals(extractId)) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(id);
			}
		}
		this.setProperty(Keys.CDC_EXTRACT_IDS.key, sb.toString());
		this.save();
	}

	/**
	 * 判断采集配置是否存在
	 * @param id
	 * @return
	 */
	public boolean existExtract(String id) {
		// Matching is exact and case-sensitive against each comma-separated entry, with no
		// trimming.
		String ids = this.getString(Keys.CDC_EXTRACT_IDS.key);
		if (ids == null || ids.equals("")) {
			return false;
		}
		String[] idArray = ids.split(",");
		for (String extractId : idArray) {
			if (id.equals(extractId)) {
				return true;
			}
		}
		return false;
	}

	public void setExtractAutoStart(String extractId, boolean autostart) throws ConfigurationException {
		this.setProperty(CDCSysConfiger.getExtractAutoStartKey(extractId), autostart);
		this.save();
	}
}
