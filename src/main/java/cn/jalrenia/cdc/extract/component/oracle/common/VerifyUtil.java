/*
 * Static precondition checks that throw when a value fails: verifyNull throws
 * NullPointerException, the string and numeric checks throw MinerVerifyException, and the
 * overloads taking a RuntimeException throw that exception instead.
 */
package cn.jalrenia.cdc.extract.component.oracle.common;

import cn.jalrenia.cdc.extract.component.oracle.exception.MinerVerifyException;

import org.apache.commons.lang.StringUtils;

/**
 * 校验工具
 */
public class VerifyUtil {
	
	public static void verifyNull(Object value, String errorMsg){
		verifyNull(value,new NullPointerException(errorMsg));
	}
	
	/**
	 * The caller builds the exception before the check, even when the value passes.
	 */
	public static void verifyNull(Object value, RuntimeException re){
		if(value==null){
			throw re;
		}
	}
	
	public static void verifyEmpty(String value, String errorMsg){
		verifyEmpty(value,new MinerVerifyException(errorMsg));
	}
	
	public static void verifyEmpty(String value, RuntimeException re){
		// Both null and "" count as empty; a string of spaces passes.
		if(StringUtils.isEmpty(value)){
			throw re;
		}
	}
	
	public static void verifyMoreThan(long target, long base, String error){
        // Requires target strictly above base, so 5 against 5 fails.
        if(target<=base){
        	throw new MinerVerifyException(error);
        }
	}
	
	public static void verifyGreaterOrEqual(long target, long base, String error){
        if(target<base){
        	throw new MinerVerifyException(error);
        }
	}
	
	public static void verifyLessThan(long target, long base, String error){
        if(target>=base){
        	throw new MinerVerifyException(error);
        }
	}
	
	public static void verifyLessOrEqual(long target, long base, String error){
        if(target>base){
        	throw new MinerVerifyException(error);
        }
	}
}
