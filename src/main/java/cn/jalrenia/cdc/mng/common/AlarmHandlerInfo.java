/*
 * Carries only the alarm handler's running flag, inherited from RunningStaus.
 */
package cn.jalrenia.cdc.mng.common;

/**
 * 
 * 报警处理器信息类
 */
public class AlarmHandlerInfo extends RunningStaus{ 
	private static final long serialVersionUID = 3672006877687629611L;
  
	public  AlarmHandlerInfo(){
		super();
	}
	
	public AlarmHandlerInfo(boolean runing){
		super(runing);
	}  
}
