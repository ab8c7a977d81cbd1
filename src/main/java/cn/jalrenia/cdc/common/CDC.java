/*
 * Lifecycle contract for CDC components: initialize, start, stop, cleanUp, and a running check.
 */
package cn.jalrenia.cdc.common;

public interface CDC {

    /**
     * 初始化组件
     */
	void initialize();

    /**
     * 关闭服务前，清理资源
     */
	void cleanUp();

	/**
	 * 启动服务（由子类实现）
	 */
	void start();

	/**
	 * 停止服务
	 */
	void stop();

	boolean isStart();
}
