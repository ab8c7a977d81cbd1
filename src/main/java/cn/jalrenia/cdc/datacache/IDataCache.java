/*
 * Cache contract combining the CDC lifecycle with single-entry writes and list writes of change
 * entries.
 */
package cn.jalrenia.cdc.datacache;

import cn.jalrenia.cdc.common.CDC;
import cn.jalrenia.cdc.protocol.CDCEntry.Entry;

import java.util.List;

public interface IDataCache extends CDC {
	public void write(Entry entry) throws CDCCacheException;
	public void write(List<Entry> entris) throws CDCCacheException;
}
