/*
 * Contract for reading back and storing the last processed extract log position.
 */
package cn.jalrenia.cdc.extract.position;

import cn.jalrenia.cdc.extract.ExtractException;

/**
 * 
 * 抽取日志处理位置管理
 * 
 *
 */
public interface PositionManager {
	/**
	 * 获取最后日志位置
	 */
	public ExtractPosition getLastPosition();
	public void savePosition(ExtractPosition position) throws ExtractException;
}
