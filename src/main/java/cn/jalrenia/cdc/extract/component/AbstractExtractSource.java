/*
 * Runs one extraction as a template method. start initializes the source and connects only if not
 * already connected. It then polls a batch and passes it through process to the following pipes,
 * repeating until the inherited running flag is cleared or a poll returns nothing. The finally
 * block always disconnects, cleans up and then marks the instance stopped, so isStoped becomes
 * true only after teardown. Subclasses supply initialize, connect, poll, disconnect and cleanUp.
 */
package cn.jalrenia.cdc.extract.component;

import cn.jalrenia.cdc.extract.ExtractException;
import cn.jalrenia.cdc.extract.position.ExtractPosition;
import cn.jalrenia.cdc.protocol.CDCEntry;
import cn.jalrenia.cdc.server.CDCServer;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ExtractSource}接口最基础的抽象实现<br>
 * 在ExtractSource接口的描述基础上,提供如下工作方式以及功能:
 * <ul>
 * 	<li>系统初始化:</li>
 * 		<ol><li>获取CDC Server实例</li></ol>
 * 		<ol><li>获取CDC Server标识</li></ol>
 * 	<li>启动:</li>
 * 		<ol><li>初始化数据提取源</li></ol>
 * 		<ol><li>连接数据提取源</li></ol>
 * 		<ol><li>获取一批增量数据</li></ol>
 * 		<ol><li>处理一批增量数据:完成此步骤,模板方法结束(初始模板方法为{@link #process(List)})</li></ol>
 * 	<li>关闭:</li>
 * 		<ol><li>关闭连接</li></ol>
 * 		<ol><li>资源清除</li></ol>
 * 		<ol><li>模板方法结束</li></ol>
 * </ul>
 * 
 */
public abstract class AbstractExtractSource extends AbstractExtractPipe implements ExtractSource {
	
	/** 日志记录器 */
	private static final Logger logger = LoggerFactory.getLogger(AbstractExtractSource.class);
	
	/** 持有当前系统(CDC)的标识(id) */
	private static String serverId = null;
	
	/** 标识ExtractSource实例是否已经停止运行 */
	private boolean stoped = false;
	
	/**
	 * 是否停止
	 * @return
	 */
	public boolean isStoped(){
		return this.stoped;
	}
	
	/**
	 * 设置为执行完毕
	 * @param stoped
	 */
	public void setStoped(boolean stoped){
		this.stoped = stoped;
	}
	
	/**
	 * 获取当前Extract最后一个解析位点.
	 * @param subName
	 * @return
	 */
	protected ExtractPosition getLastExtractPosition(String subName){
		return getExtract().getLastExtractPostion();
	}
	
	/**
	 * 获取当前系统标识(id).
	 * <ul>
	 * 	<li>根据设计,每一个启动的系统(CDC)拥有一个唯一标识(id),充当CDC系统的唯一标识</li>
	 *  <li>只有第一次会从Bean工厂获取{@link cn.jalrenia.cdc.server.CDCServer}对象</li>
	 * </ul>
	 * @return 获取当前系统标识(id)
	 */
	protected String getServerId(){
		// serverId is static, so the CDCServer bean is looked up only on the first call for the
		// whole class, and every source instance reuses the cached id afterwards.
		if(serverId == null){
			CDCServer cdcServer = (CDCServer)CDCServer.BEAN_FACTORY.getBean("CDCServer");
			serverId = cdcServer.getId();
		}
		return serverId;
	}
	
	/**
	 * Template Method(模板方法).
	 */
	@Override
	public void start() throws ExtractException{
		super.start();
		// Cleared so that a source which ran before reports not stopped while this run is in
		// progress.
		this.setStoped(false);
		try {
			//初始化数据提取源,方便连接
			initialize();
			//如果未连接,连接之
			if(!isConnected()){
				connect();
			}
			// count adds up across batches: batches of 3 and then 5 entries log 3, then 8.
			long count = 0L;
			//获取一批数据并处理(模板方法被调用之后,系统运行的主要工作就是在此进行)
			while(running){
				List<CDCEntry.Entry> events = poll();
				//若没有数据则退出
				if(events == null || events.isEmpty()){
					break;
				}
				count += events.size();
				try {
					process(events);
				}catch (ExtractSinkUnProcessException e1) {
					logger.warn(e1.getMessage(), e1);
				}
				logger.debug("Processed {} Entries", count);
			}
			logger.info("total processed {} Entries", count);
		} catch(ExtractException e){
			logger.error(new StringBuilder("ExtractSource[").append(getName()).append("] run error").toString(), e);
			throw e;
		} catch(Throwable e){
			// Failures other than ExtractException are wrapped, so callers of start only ever see
			// ExtractException.
			logger.error(new StringBuilder("ExtractSource[").append(getName()).append("] run error").toString(), e);
			throw new ExtractException(e);
		} finally{
			//断开数据源
			try {
				disconnect();
			} catch (IOException e) {
				logger.error(new StringBuilder("ExtractSource[").append(getName()).append("] diconnect error").toString(), e);
			}
			//清除资源
			try {
				cleanUp();
			} catch (Exception e) {
				logger.error(new StringBuilder("ExtractSource[").append(getName()).append("] cleanUp error").toString(), e);
			}
			//设置为停止
			this.setStoped(true);
		}
	}

}
