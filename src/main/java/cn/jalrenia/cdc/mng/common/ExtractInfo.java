/*
 * Status of one extract: the inherited running flag plus its id, cron expression, Spring XML text
 * and processed row count. Only a constructor taking the running flag is declared, so every
 * instance states it at creation. The strings start null and the count starts at zero until the
 * setters fill them in.
 */
package cn.jalrenia.cdc.mng.common;

import java.io.Serializable;

/**
 * 一个数据同步程序系信息
 */
public class ExtractInfo extends RunningStaus implements Serializable{

	private static final long serialVersionUID = -4645250325349204024L;
	/**
	 * 标识ID
	 */
	private String id = null ;
	/**
	 * Cron表达式
	 */
	private String cronExpression = null;
	/**
	 * Spring配置描述
	 */
	private String SpringXml = null;
	
	/**
	 * 处理数据行数
	 */
	private long processedRowNum  = 0L;
	
	public ExtractInfo(boolean running) {
		super(running);
	}
	public String getSpringXml() {
		return SpringXml;
	}
	public void setSpringXml(String springXml) {
		SpringXml = springXml;
	}
	public String getCronExpression() {
		return cronExpression;
	}
	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public long getProcessedRowNum() {
		return processedRowNum;
	}
	public void setProcessedRowNum(long processedRowNum) {
		this.processedRowNum = processedRowNum;
	}
	

}
