/*
 * Operations a JMX client can invoke on the CDC server: reading running state, managing stored
 * extract configurations and their table filters, starting and stopping extracts, listing Spring
 * models, unsubscribing clients and shutting down. CDCServer implements it, and the ExtractConfig
 * and Table arguments are Serializable so they can cross the remote connection.
 */
package cn.jalrenia.cdc.server;

import cn.jalrenia.cdc.extract.filter.Table;
import cn.jalrenia.cdc.mng.common.CDCServerInfo;
import cn.jalrenia.cdc.mng.common.ExtractConfig;
import cn.jalrenia.cdc.mng.common.ExtractInfo;

import java.util.List;

/**
 * CDC服务的JMX管理接口，注册名为 TI-CDC:type=CDCServer
 */
public interface CDCServerMBean {

	CDCServerInfo getCDCServerRunningInfo();

	void addExtract(ExtractConfig config);

	void updateExtract(ExtractConfig config);

	void deleteExtract(String id);

	ExtractConfig getExtractConfig(String id);

	void startExtract(String id);

	void stopExtract(String id);

	ExtractInfo getExtractRunningInfo(String id);

	void addTables2ExtractFilter(String extractId, String schema, List<Table> tables);

	void remmoveTablesFromExtractFilter(String extractId, String schema, List<Table> tables);

	void remmoveSchemaFromExtractFilter(String extractId, String schema);

	List<String> getExtractModels();

	/**
	 * Removes every subscriber of the extract; an id without stored configuration is ignored.
	 */
	void unsubscribe(String id);

	/**
	 * Returns at once; the stop runs on a separate thread.
	 */
	void shutdown();
}
