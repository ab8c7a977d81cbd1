package cn.jalrenia.cdc.dataservice;

import cn.jalrenia.cdc.common.CDC;
import cn.jalrenia.cdc.protocol.ClientIdentity;
import cn.jalrenia.cdc.server.ICDCServer;

/**
 * 数据服务接口
 *
 */
public interface IDataService extends CDC,ICDCServer{
	/**
	 * 初始化后是否立即启动服务
	 * @return boolean true -表示是
	 */
	boolean isAutoStart();
	
	/**
	 * 设置是否自动启动服务
	 * @param autoStart
	 */
	void setAutoStart(boolean autoStart);
	
	/**
	 * 获取存放数据文件列表
	 * @param clientIdentity
	 * @return String []
	 */
	String[] listFiles(ClientIdentity clientIdentity) throws DataServiceException;
	
	/**
	 * 获取数据文件
	 * @param clientIdentity
	 * @return String 文件名
	 */
	String get(ClientIdentity clientIdentity);

	
	/**
	 * 数据文件已消费完成，提示服务可以对文件进行后续处理。
	 * @param clientIdentity
	 * @param filename
	 */
	void ack(ClientIdentity clientIdentity,String filename);
	
	/**
	 * 数据消费失败，回滚数据。
	 * @param clientIdentity
	 */
	void rollback(ClientIdentity clientIdentity);
}
