package cn.jalrenia.cdc.dataservice.subscription;

import cn.jalrenia.cdc.common.CDC;
import cn.jalrenia.cdc.dataservice.DataServiceException;
import cn.jalrenia.cdc.dataservice.position.DataFilePosition;
import cn.jalrenia.cdc.protocol.ClientIdentity;

import java.util.List;

/**
 * cdc元数据
 * @className:CDCMetaManager
 * @classDescription:CDCMetaManager
 */
public interface CDCMetaManager extends CDC{
	/**
	 * 订阅
	 * @param subsctiber 
	 */
	void subscribe(Subscriber subsctiber) throws DataServiceException;
	/**
	 * 去除订阅
	 * @param clientIdentity
	 * @param isDeleteFile 
	 */
	void unsubscribe(ClientIdentity clientIdentity,boolean isDeleteFile) throws DataServiceException;
	/**
	 * 获取读取位点
	 * @param clientIdentity
	 * @return 
	 *DataFilePosition 
	 */
	DataFilePosition getCurssor(ClientIdentity clientIdentity) throws DataServiceException;
	/**
	 * 更新确认位点
	 * @param clientIdentity
	 * @param position 
	 */
	void updateCursor(ClientIdentity clientIdentity,DataFilePosition position) throws DataServiceException;
	/**
	 * 
	 * @param clientIdentity
	 * @return 
	 *Subscriber 
	 */
	Subscriber getSubscriber(ClientIdentity clientIdentity);

	/**
	 * 
	 * @param extractId
	 * @return 
	 *List<Subscriber> 
	 */
	List<Subscriber> listAllSubscribers(String extractId) throws DataServiceException;
}
