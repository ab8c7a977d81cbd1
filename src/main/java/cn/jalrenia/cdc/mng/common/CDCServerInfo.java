/*
 * Aggregates the server's own running flag with one status object per component: extract server,
 * data cache, data service and alarm handler. All four start null and are filled only through
 * their setters, so readers must handle a component left unset. The JMX client's
 * getCDCServerRunningInfo returns this type.
 */
package cn.jalrenia.cdc.mng.common;

import java.io.Serializable;

/**
 * 数据同步服务器状态信息
 */
public class CDCServerInfo extends RunningStaus implements Serializable{
	private static final long serialVersionUID = 7701405266941745302L;

	/**
     * 抽取服务器信息
     */
    private ExtractServerInfo  extractServerInfo = null;
    /**
     * 数据缓存信息
     */
    private DataCacheInfo dataCacheInfo = null;
    /**
     * 数据服务信息
     */
    private DataServiceInfo dataServiceInfo = null;
    /**
     * 报警处理器信息 
     */
    private AlarmHandlerInfo alarmHandlerInfo = null;
    
    /**
     * Starts with running false, as RunningStaus's no-arg constructor leaves it.
     */
    public CDCServerInfo(){
    	super();
    }
    
    /**
     * Sets the server-level flag only; component objects carry their own flags.
     */
    public CDCServerInfo(boolean running){
    	super(running);
    }
    
    
	public ExtractServerInfo getExtractServerInfo() {
		return extractServerInfo;
	}
	public void setExtractServerInfo(ExtractServerInfo extractServerInfo) {
		this.extractServerInfo = extractServerInfo;
	}
	public DataCacheInfo getDataCacheInfo() {
		return dataCacheInfo;
	}
	public void setDataCacheInfo(DataCacheInfo dataCacheInfo) {
		this.dataCacheInfo = dataCacheInfo;
	}
	public DataServiceInfo getDataServiceInfo() {
		return dataServiceInfo;
	}
	public void setDataServiceInfo(DataServiceInfo dataServiceInfo) {
		this.dataServiceInfo = dataServiceInfo;
	}
	public AlarmHandlerInfo getAlarmHandlerInfo() {
		return alarmHandlerInfo;
	}
	public void setAlarmHandlerInfo(AlarmHandlerInfo alarmHandlerInfo) {
		this.alarmHandlerInfo = alarmHandlerInfo;
	}
    
}
