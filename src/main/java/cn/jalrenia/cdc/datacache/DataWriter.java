/*
 * Sink contract, with the CDC lifecycle, to which DataCache passes each entry.
 */
package cn.jalrenia.cdc.datacache;

import cn.jalrenia.cdc.common.CDC;
import cn.jalrenia.cdc.protocol.CDCEntry.Entry;

public interface DataWriter extends CDC {

	public void write(Entry entry) throws CDCCacheException;
}
