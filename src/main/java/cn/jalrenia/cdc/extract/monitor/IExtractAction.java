package cn.jalrenia.cdc.extract.monitor;

/**
 * 
 * 抽取实例动作，当配置文件变化时触发
 * 
 *
 */
public interface IExtractAction {
	
	/**
	 * 启动
	 * @param extractorId 抽取器ID
	 */
	public void start(String extractorId);
	
	/**
	 * 停止
	 * @param extractorId 抽取器ID
	 */
	public void stop(String extractorId);
	
	/**
	 * 重新加载
	 * @param extractorId 抽取器ID
	 */
	public void reload(String extractorId);
}
