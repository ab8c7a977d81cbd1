/*
 * Running flag of the extract server plus the ExtractInfo list for its extracts. The list starts
 * null, and the setter stores and the getter returns the same reference without copying it.
 */
package cn.jalrenia.cdc.mng.common;

import java.io.Serializable;
import java.util.List;

/**
 *   抽取服务信息
 */
public class ExtractServerInfo extends RunningStaus implements Serializable{ 
	
	private static final long serialVersionUID = -4709119184841284145L;
	/**
	 * 一个数据同步程序系信息列表
	 */
	private List<ExtractInfo> extracts = null;
	
	
	public ExtractServerInfo(){
		super();
	}
	
	public ExtractServerInfo(boolean running){
		super(running);
	}


	public List<ExtractInfo> getExtracts() {
		return extracts;
	}


	public void setExtracts(List<ExtractInfo> extracts) {
		this.extracts = extracts;
	}
	

}
