package cn.jalrenia.cdc.mng.client;

import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.extract.filter.Table;
import cn.jalrenia.cdc.mng.common.CDCServerInfo;
import cn.jalrenia.cdc.mng.common.ExtractConfig;
import cn.jalrenia.cdc.mng.common.ExtractInfo;

import java.util.List;

/**
 * 管理客户端
 */
public interface CDCMngClient {
	/**
	 * 获取CDC Server运行信息
	 * 
	 * @throws CDCException
	 */
	public CDCServerInfo getCDCServerRunningInfo() throws CDCException;

	/**
	 * 停止CDC服务
	 * 
	 * @throws CDCException
	 */
	public void shutdown() throws CDCException;

	/**
	 * 添加一个数据同步程序
	 * 
	 * @param config
	 * @throws CDCException
	 */
	public void addExtract(ExtractConfig config) throws CDCException;

	/**
	 * 删除一个数据同步程序
	 * 
	 * @param id
	 * @throws CDCException
	 */
	public void deleteExtract(String id) throws CDCException;

	/**
	 * 停止一个数据同步程序
	 * 
	 * @param id
	 * @throws CDCException
	 */
	public void stopExtract(String id) throws CDCException;

	/**
	 * 启动一个数据同步程序
	 * 
	 * @param id
	 * @throws CDCException
	 */
	public void startExtract(String id) throws CDCException;

	/**
	 * 动态更新一个数据同步程序的过滤条件
	 * 
	 * @param config
	 * @throws CDCException
	 */
	public void updateExtract(ExtractConfig config) throws CDCException;

	/**
	 * 获取一个数据同步程序配置信息
	 * 
	 * @param id
	 * @throws CDCException
	 */
	public ExtractConfig getExtractConfig(String id) throws CDCException;

	/**
	 * 获取一个数据同步程序运行时信息
	 * 
	 * @param id
	 * @throws CDCException
	 */
	public ExtractInfo getExtractRunningInfo(String id) throws CDCException;

	/**
	 * 从一个同步程序过滤器中删除表
	 * 
	 * @param extractId
	 * @param schema
	 * @param tables
	 * @throws CDCException
	 */
	public void remmoveTablesFromExtractFilter(String extractId, String schema,List<Table> tables)
			throws CDCException;
	
	/**
	 * 从一个同步程序过滤器中删除Schema
	 * @param extractId
	 * @param schema
	 * @throws CDCException
	 */
	public void remmoveSchemaFromExtractFilter(String extractId,String schema)
			throws CDCException;

	/**
	 * 增加过滤Schema表
	 * 
	 * @param extractId
	 * @param schema
	 * @param tables
	 * @throws CDCException
	 */
	public void addTables2ExtractFilter(String extractId, String schema,List<Table> tables)
			throws CDCException;

	/**
	 * 获取数据同步程序模型列表
	 * 
	 * @throws CDCException
	 */
	public List<String> getExtractModels() throws CDCException;
	
	/**
	 * 将一个同步程序取消订阅并停止运行
	 * 
	 * @param id
	 * @throws CDCException
	 */
	public void unsubscribe(String id) throws CDCException;
}
