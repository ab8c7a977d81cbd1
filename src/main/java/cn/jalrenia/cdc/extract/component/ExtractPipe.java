package cn.jalrenia.cdc.extract.component;

import cn.jalrenia.cdc.common.CDC;
import cn.jalrenia.cdc.extract.Extract;
import cn.jalrenia.cdc.extract.ExtractException;
import cn.jalrenia.cdc.protocol.CDCEntry;

import java.util.List;

/**
 * Extract管道接口
 *
 */
public interface ExtractPipe extends CDC {

	/**
	 * 对当前CDC对象进行静态资源的初始化，执行一批数据(增量数据)只进行初始化一次
	 * @throws ExtractException 初始化过程中发生错误,初始化将会失败
	 */
	void InitStaticResource() throws ExtractException;

	/**
	 * 对当前CDC进行静态资源的清除，清除工作将在一批数据（增量数据)处理完成之后进行
	 * @throws ExtractException 清除过程中发生错误,清除操作将会失败
	 */
	void cleanUpStaticResource() throws ExtractException;	
	
	/**
	 * 对增量数据列表进行处理
	 * @param events 增量数据列表
	 * @throws ExtractException 处理过程中发生错误
	 */
	void process(final List<CDCEntry.Entry> events) throws ExtractException;
	
	/**
	 * 获得当前Extract实例
	 */
	Extract getExtract();
	
	/**
	 * 获取当前管道名称
	 * @return
	 */
	String getName();
	
	/**
	 * 设置当前管道名
	 * @param name
	 */
	void setName(String name);
}
