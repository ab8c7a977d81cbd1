package cn.jalrenia.cdc.extract.monitor;

import cn.jalrenia.cdc.common.CDC;

/**
 * 
 * 抽取配置变化监控
 * 
 *
 */
public interface IExtractConfigMonitor extends CDC {
	/**
	 * 注册实例Action
	 * @param extractorId
	 * @param action
	 */
	public void regeister(String extractorId, IExtractAction action);
	/**
	 * 取消注册实例
	 * @param extractorId
	 */
	public void unRegeister(String extractorId);
}
