/*
 * Properties that remember the order in which keys were first put, so enumerating keys() follows
 * insertion order instead of hash order.
 */
package cn.jalrenia.cdc.common;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 保持插入顺序的Properties
 */
public class OrderlyProperties extends java.util.Properties {

	private static final long serialVersionUID = 3926582720316497742L;

	/**
	 * Only put and remove keep this set in step; putting an existing key again keeps its first
	 * position, so putting a, b, a enumerates a, b.
	 */
	private final Set<Object> keys = new LinkedHashSet<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		keys.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		keys.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(keys);
	}
}
