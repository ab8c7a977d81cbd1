/*
 * Holds process-wide state keyed by extract id: a table-metadata map, a StoreCache and an SCN. Put
 * methods ignore an empty id, a null cache or an SCN of zero, leaving any earlier value in place.
 * Get returns null for unknown ids, and remove returns the value it dropped. All three maps are
 * static HashMaps shared by every caller.
 */
package cn.jalrenia.cdc.extract.component.oracle.common;

import cn.jalrenia.cdc.common.bean.TableInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LogMinerCacheManager {
	// 存储表结构信息缓存
	private final static Map<String, Map<String, TableInfo>> tableInfoCaches = new HashMap<String, Map<String, TableInfo>>();
	// 存储StoreCache缓存
	private final static Map<String, StoreCache> storeCaches = new HashMap<String, StoreCache>();
	// 存储SCN缓存
	private final static Map<String, Long> scnCaches = new HashMap<String, Long>();
	
	public static void putTableInfoCache(String extractId, Map<String, TableInfo> cache){
		if(StringUtils.isNotEmpty(extractId) && cache != null){
			tableInfoCaches.put(extractId, cache);
		}
	}
	
	public static Map<String, TableInfo> getTableInfoCache(String extractId){
		return tableInfoCaches.get(extractId);
	}
	
	public static Map<String, TableInfo> removeTableInfoCache(String extractId){
		return tableInfoCaches.remove(extractId);
	}
	
	public static void putStoreCache(String extractId, StoreCache cache){
		if(StringUtils.isNotEmpty(extractId) && cache != null){
			storeCaches.put(extractId, cache);
		}
	}

	public static StoreCache getStoreCache(String extractId){
		return storeCaches.get(extractId);
	}
	
	public static StoreCache removeStoreCache(String extractId){
		return storeCaches.remove(extractId);
	}
	
	public static void putSCNCache(String extractId, long scn){
		// A zero SCN is skipped, so a previously saved SCN survives a put of 0 and a fresh id
		// still reads as null.
		if(StringUtils.isNotEmpty(extractId) && scn != 0){
			scnCaches.put(extractId, scn);
		}
	}
	
	public static Long getSCNCacheData(String extractId){
		return scnCaches.get(extractId);
	}
	
	public static Long removeSCNCacheData(String extractId){
		return scnCaches.remove(extractId);
	}
}
