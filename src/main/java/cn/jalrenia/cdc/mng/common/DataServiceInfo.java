/*
 * Carries only the data service's running flag; the no-arg form starts it at false.
 */
package cn.jalrenia.cdc.mng.common;

import java.io.Serializable;

/**
 * 数据服务信息
 */
public class DataServiceInfo extends RunningStaus  implements Serializable{ 

	private static final long serialVersionUID = -1552642904807174741L;

	public DataServiceInfo(){
		super();
	}
	
	public DataServiceInfo(boolean running){
		super(running);
	}
}
