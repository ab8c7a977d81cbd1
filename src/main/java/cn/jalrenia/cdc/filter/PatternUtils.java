/*
 * Caches compiled Apache ORO Perl5 patterns keyed by their source text, compiling each one on
 * first request as case-insensitive, single-line and read-only. Values are held softly, so the
 * garbage collector can drop a pattern under memory pressure, and the next getPattern recompiles
 * it.
 */
package cn.jalrenia.cdc.filter;

import cn.jalrenia.cdc.common.CDCException;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;

/**
 * 正则表达式工具类
 */
public class PatternUtils {
	
	private static Cache<String, Pattern> patterns = CacheBuilder.newBuilder().softValues().build(new CacheLoader<String, Pattern>(){
		@Override
		public Pattern load(String pattern) { 
			try{
				PatternCompiler pc = new Perl5Compiler(); 
				return  pc.compile(pattern, Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.SINGLELINE_MASK | Perl5Compiler.READ_ONLY_MASK);
			}catch(MalformedPatternException e){
				throw new CDCException(e);
			}	
		}
	});
	/**
	 * A malformed pattern becomes a CDCException inside the callable, and Guava's Cache.get
	 * rethrows it wrapped in UncheckedExecutionException rather than as the declared
	 * ExecutionException.
	 */
	public static Pattern getPattern(String pattern) throws ExecutionException{		
		return  patterns.get(pattern, new Callable<Pattern>(){
			@Override
			public Pattern call(){ 
				try{
					PatternCompiler pc = new Perl5Compiler(); 
					return  pc.compile(pattern, Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.SINGLELINE_MASK | Perl5Compiler.READ_ONLY_MASK);
				}catch(MalformedPatternException e){
					throw new CDCException(e);
				}				
			}
		});
		
	}
	
	/**
	 * Runs the cache's pending maintenance, such as removing entries whose soft values were
	 * collected; entries that are still held stay cached.
	 */
	public static void clear(){
		patterns.cleanUp();
	}
}
