package cn.jalrenia.cdc.extract.component;

import cn.jalrenia.cdc.common.CDC;
import cn.jalrenia.cdc.extract.ExtractException;
import cn.jalrenia.cdc.protocol.CDCEntry;

import java.io.IOException;
import java.util.List;

/**
 * 数据库事务日志解析源码接口<br>
 * 角色类似{@link Runnable#run()}实现,不同的是做了一定的分解,实现细节如下:
 * <ul>
 * 	<li>启动:</li>
 * 		<ol><li>初始化数据提取源</li></ol>
 * 		<ol><li>连接数据提取源</li></ol>
 * 		<ol><li>获取一批增量数据</li></ol>
 * 		<ol><li>处理一批增量数据</li></ol>
 * 	<li>关闭:</li>
 * 		<ol><li>关闭连接</li></ol>
 * 		<ol><li>资源清除</li></ol>
 * </ul>
 *
 */
public interface ExtractSource extends ExtractPipe,CDC{

	/**
	 * 初始化数据抽取器信息(position,log文件、position)
	 * <ul>
	 * 	<li>譬如在进行Oracle LogMiner启动之前,需要构建添加事务日志文件,启动事务解析工具</li>
	 * </ul>
	 * @throws ExtractException 初始化失败
	 */
	@Override
	void initialize() throws ExtractException;
	
	/**
	 * 清除抽取器占用资源
	 * @throws ExtractException 
	 */
	@Override
	void cleanUp() throws ExtractException;
	
	/**
	 * 获取一组增量数据并返回列表
	 * @see #process(List)
	 * @throws ExtractException 
	 */
	List<CDCEntry.Entry> poll() throws ExtractException;

    /**
     * 连接并初始化事务日志拉取器
     */
	void connect() throws IOException;
	
    /**
     * 重试Connect步骤
     */
	void reconnect() throws IOException;
	
    /**
     * 断开连接
     */
	void disconnect() throws IOException;
	
	/**
	 * 是否连接, 主要用于断言
	 * @return
	 */
	boolean isConnected();
}
