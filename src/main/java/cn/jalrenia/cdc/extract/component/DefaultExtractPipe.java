package cn.jalrenia.cdc.extract.component;

/**
 * Extract管道默认实现类
 * 此类不对增量数据进行任何实质处理,只起传递作用
 *
 */
public class DefaultExtractPipe extends AbstractExtractPipe {
	
}
