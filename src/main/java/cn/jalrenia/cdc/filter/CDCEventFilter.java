/*
 * Tests one data item of type T and reports failures as a CDCFilterException.
 */
package cn.jalrenia.cdc.filter;

import cn.jalrenia.cdc.filter.exception.CDCFilterException;

/**
 * 事件过滤器
 * 
 * @param <T> 被过滤的数据类型
 */
public interface CDCEventFilter<T> {

	boolean filter(T data) throws CDCFilterException;

}
