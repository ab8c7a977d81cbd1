/*
 * Carries only the data cache's running flag; the no-arg form starts it at false.
 */
package cn.jalrenia.cdc.mng.common;

import java.io.Serializable;

/**
 * 数据缓存信息
 */
public class DataCacheInfo extends RunningStaus implements Serializable{ 

	private static final long serialVersionUID = 2737908666193180495L;
	
	public DataCacheInfo(){
		super();
	}
	
	public DataCacheInfo(boolean running){
		super(running);
	}

}
