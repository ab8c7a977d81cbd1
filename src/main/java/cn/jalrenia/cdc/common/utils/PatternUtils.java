/*
 * Caches compiled Apache ORO Perl5 patterns keyed by their source text, compiling each one
 * case-insensitive, single-line and read-only. Values are held softly, so the collector may drop
 * them under memory pressure, and the next lookup compiles them again. clear empties the whole
 * cache.
 */
package cn.jalrenia.cdc.common.utils;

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
 * 建立Pattern的缓存
 */
public class PatternUtils {
    private static Cache<String, Pattern> patterns =
            CacheBuilder.newBuilder().softValues().build(new CacheLoader<String, Pattern>() {
                @Override
                public Pattern load(String pattern) {
                    try {
                        PatternCompiler pc = new Perl5Compiler();
                        return pc.compile(pattern, Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.SINGLELINE_MASK | Perl5Compiler.READ_ONLY_MASK);
                    } catch (MalformedPatternException e) {
                        throw new CDCException(e);
                    }
                }
            });

    /**
     * 根据pattern，获取Pattern
     *
     * @param pattern 正则表达式
     * @return Pattern
     */
    public static Pattern getPattern(final String pattern) throws ExecutionException {
        // On a miss the Callable compiles the pattern; for a malformed pattern its CDCException
        // reaches callers wrapped by Guava as UncheckedExecutionException, not as the declared
        // ExecutionException, and nothing is cached for that key.
        return patterns.get(pattern, new Callable<Pattern>() {
            @Override
            public Pattern call() {
                try {
                    PatternCompiler pc = new Perl5Compiler();
                    return pc.compile(pattern, Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.SINGLELINE_MASK | Perl5Compiler.READ_ONLY_MASK);
                } catch (MalformedPatternException e) {
                    throw new CDCException(e);
                }
            }
        });
    }

    /**
     * 清除缓存
     */
    public static void clear() {
        // Only discards compiled patterns; later getPattern calls rebuild them.
        patterns.invalidateAll();
    }

}
