package cn.jalrenia.cdc.extract;

import cn.jalrenia.cdc.common.CDC;
import cn.jalrenia.cdc.extract.component.ExtractPipe;
import cn.jalrenia.cdc.extract.component.SourceConfig;
import cn.jalrenia.cdc.extract.position.ExtractPosition;
import cn.jalrenia.cdc.extract.position.ExtractPositionManager;

import org.springframework.beans.factory.BeanFactory;

/**
 * 表示一个顺序Extract<br>
 * 1.抽取的数据源组件、管道有顺序性<br>
 * 2.独立的同步定时任务<br>
 *
 */
public interface Extract extends CDC {
	/**
	 * 获取Extract的ID，全局唯一
	 * 
	 * @return ExtractId
	 */
	public String getId();

	/**
	 * 根据名称获取下一个管道
	 * 
	 * @param currentPipeName
	 *            当前管道的名称
	 * @return 返回下一个pipe
	 */
	public ExtractPipe getNextPipe(String currentPipeName);

	/**
	 * 获取最后一次的抽取位置
	 * 
	 * @return 最后一次的抽取位置
	 */
	public ExtractPosition getLastExtractPostion();

	/**
	 * 存储抽取位置
	 * 
	 * @param postion
	 *            抽取位置
	 * @throws ExtractException
	 */
	public void saveExtractPosition(ExtractPosition postion) throws ExtractException;
	
	/**
	 * 保存成功处理的记录数
	 * 
	 * @param rowNum
	 */
	public void recordProcessedRowNum(long rowNum) throws ExtractException;

	/**
	 * 设置job的表达式
	 * 
	 * @param cronExp
	 */
	public void setCronExpression(String cronExp);

	/**
	 * 获取job的表达式
	 * 
	 * @return
	 */
	public String getCronExpression();

	/**
	 * 返回已处理的行数
	 * 
	 * @return
	 */
	public long getProcessedRowNum();

	/**
	 * Spring context this extract was loaded from. The scheduler sets it right after getting the
	 * bean.
	 */
	public BeanFactory getBeanFactory();

	public void setBeanFactory(BeanFactory beanFactory);

	/**
	 * Source settings for this extract.
	 */
	public SourceConfig getConfig();
	public void setConfig(SourceConfig config);
	
	/**
	 * Keeps the last extract position. DataExtract initializes it in start() and cleans it up
	 * after its source stops.
	 */
	public ExtractPositionManager getPositionManager();
}
