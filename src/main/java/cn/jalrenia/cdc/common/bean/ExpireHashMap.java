/*
 * A HashMap whose entries expire a set number of milliseconds after their last put. A parallel map
 * records each key's time; get drops an entry once its age exceeds expireTime. size (when
 * expireTime is nonzero), containsValue, clone and the views first sweep out old entries. With
 * expireTime 0, get treats any entry older than the current millisecond as expired.
 */
package cn.jalrenia.cdc.common.bean;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
* 支持数据过期设置的Map 
*/ 
@SuppressWarnings("all")
public class ExpireHashMap<K, V> extends HashMap<K, V>{ 
	       
	private static final long serialVersionUID = 5019159931429316340L; 
	
	//过期时间（毫秒），默认0
	private long expireTime = 0;  
	  
	/**
	 * Holds a time per key. put, putAll, remove and clear keep it in step. A key without a time is
	 * skipped by the sweep but treated as expired by get.
	 */
	private Map<K, Long>      dataTimes  = new HashMap<K, Long>();  
	/** 
	* 获取数据的生存时间（毫秒） 
	*/ 
	public long getExpireTime() { 
	    return expireTime; 
	} 
	/** 
	* 设置数据的生存时间（毫秒） 
	*/ 
	public void setExpireTime(long expireTime) { 
		// Zero is accepted; only negative values are refused.
		if (expireTime < 0){ 
		    throw new IllegalArgumentException(String.valueOf(expireTime)); 
		}	
		this.expireTime = expireTime; 
	} 
	
	/** 
	* 清除过期的数据，再求size 
	* @see java.util.HashMap#size() 
	*/ 
	@Override 
	public int size(){ 
		// 清除过期的数据 
		if (expireTime != 0){ 
	    	clearExpiredData(); 
		} 
		return super.size(); 
	} 
	
	/** 
	* 为空时同时清理时间记录 
	* @see java.util.HashMap#isEmpty() 
	*/ 
	@Override 
	public boolean isEmpty(){ 
		boolean isEmpty = super.isEmpty(); 
		if (isEmpty){ 
		    // This also drops times left behind by keys removed through the views or iterators,
		    // which bypass remove.
		    dataTimes.clear(); 
		} 
		return isEmpty; 
	} 
	
	/** 
	* 如果过期则返回null 
	* @see java.util.HashMap#get(java.lang.Object) 
	*/ 
	@Override 
	public V get(Object key){ 
		V v = super.get(key); 
		// A missing time also counts as expired, so a value with no recorded time is removed here.
		if (v != null && isExpired(dataTimes.get(key))){ 
		    dataTimes.remove(key); 
		    super.remove(key); 
		    v = null; 
		}else if (v == null){ 
		    // The time is dropped for an absent key; a key mapped to null stays in the map.
		    dataTimes.remove(key); 
		} 
		    return v; 
	} 
	
	/** 
	* 返回是get后的包含健的存在性 
	* @see java.util.HashMap#containsKey(java.lang.Object) 
	*/ 
	@Override 
	public boolean containsKey(Object key){ 
		// 如果值为null的话，认为不在Map里面 
		if (get(key) != null) { 
		    return true; 
		} 
		return false; 
	} 
	
	@Override 
	public V put(K key, V value){ 
		// Every put restamps the key, so rewriting a value restarts its lifetime.
		dataTimes.put(key, System.currentTimeMillis()); 
		return super.put(key, value); 
	} 
	
	@Override 
	public void putAll(Map<? extends K, ? extends V> m){ 
		// All entries of one putAll share a single timestamp.
		long currentTime = System.currentTimeMillis(); 
		for (Iterator<? extends Entry<? extends K, ? extends V>> i = m.entrySet() 
		    .iterator(); i.hasNext();){ 
		    Entry<? extends K, ? extends V> e = i.next(); 
		    dataTimes.put(e.getKey(), currentTime); 
		} 
		super.putAll(m); 
	} 
	
	@Override 
	public V remove(Object key){ 
		dataTimes.remove(key); 
		return super.remove(key); 
	} 
	
	@Override 
	public void clear(){ 
		super.clear(); 
		dataTimes.clear(); 
	} 
	
	@Override 
	public boolean containsValue(Object value){ 
		clearExpiredData(); 
		return super.containsValue(value); 
	} 
	
	@Override 
	public Object clone(){ 
		clearExpiredData(); 
		// super.clone is shallow, so the time map is copied and the two maps expire independently.
		ExpireHashMap<K, V> result = (ExpireHashMap<K, V>) super.clone(); 
		result.expireTime = expireTime; 
		result.dataTimes = new HashMap<K, Long>(dataTimes); 
		return result; 
	} 
	
	/** 
	* 返回的都是clear过后的数据了。 
	*/ 
	@Override 
	public Set<K> keySet(){ 
		// The sweep runs once; entries that expire later stay visible in the returned view until
		// the next sweep.
		clearExpiredData(); 
		return super.keySet(); 
	} 
	
	@Override 
	public Collection<V> values(){ 
		clearExpiredData(); 
		return super.values(); 
	} 
	
	@Override 
	public Set<Entry<K, V>> entrySet(){ 
		clearExpiredData(); 
		return super.entrySet(); 
	} 
	
	private boolean isExpired(Long dataTime){ 
		// 数据不存在，也当被作为过期处理吧 
		if (dataTime == null){ 
		    return true; 
		} 
		// The test is strictly greater: with expireTime 1000, an entry stamped at t is live at
		// t+1000 and expired at t+1001.
		if ((System.currentTimeMillis() - dataTime) > expireTime) { 
		    return true; 
		} 	
		return false; 
	} 
	//清除过期的数据 
	private void clearExpiredData(){ 
		long currentTime = System.currentTimeMillis(); 
		// This walks the parent's entry set, which avoids the sweeping override, and removes
		// through the iterator so the loop is not broken by the change.
		for (Iterator<Entry<K, V>> iter = super.entrySet().iterator(); iter 
		    	.hasNext();){ 
		    Entry<K, V> entry = iter.next(); 
		    K key = entry.getKey(); 
		    Long dataTime = dataTimes.get(key); 
		    // Keys with no time are left in place.
		    if (dataTime != null){ 
		    	long interval = (currentTime - dataTime); 
		    	if ( interval > expireTime) { 
		    		iter.remove(); 
		    		dataTimes.remove(key); 
		    	} 
		    } 
		} 
	} 
}
