/*
 * Management operations for the extract scheduler: reading run info for one or all configured
 * extracts, and starting, stopping or restarting them. Failures are raised as CDCException.
 */
package cn.jalrenia.cdc.extract;

import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.mng.common.ExtractInfo;

import java.util.List;

public interface ExtractSchedulerMBean {

	public List<ExtractInfo> getAllExtractRunningInfos() throws CDCException;

	public ExtractInfo getExtractRunningInfo(String id) throws CDCException;

	public void startAllExtracts() throws CDCException;

	public void stopAllExtracts() throws CDCException;

	public void stopExtract(String id) throws CDCException;

	public void restartExtract(String id) throws CDCException;

}
