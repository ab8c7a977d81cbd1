/*
 * Base class for the pipes in an Extract chain. Each pipe holds its own name and the Extract that
 * owns it. process passes a batch on by asking that Extract for the pipe that follows this name.
 * Subclasses override process to do real work, and the static resource hooks do nothing unless a
 * subclass overrides them.
 */
package cn.jalrenia.cdc.extract.component;

import cn.jalrenia.cdc.common.AbstractCDC;
import cn.jalrenia.cdc.extract.Extract;
import cn.jalrenia.cdc.extract.ExtractException;
import cn.jalrenia.cdc.protocol.CDCEntry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract管道抽象类,提供基本实现以及辅助子类实现一些通用功能.
 * 有需要的话可以继承此类,否则直接实现接口ExtractPipe
 *
 */
public abstract class AbstractExtractPipe extends AbstractCDC implements ExtractPipe {
	
	/** 日志记录器 */
	private static final Logger logger = LoggerFactory.getLogger(AbstractExtractPipe.class);
	
	/**拥有此ExtractPipe实例的Extract实例引用*/
	protected Extract extract = null;
	private String name = null;

	/**
	 * 返回此ExtractPipe的名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置ExtractPipe的名称
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 获得当前Extract实例
	 */
	public Extract getExtract(){
		return extract;
	}
	
	/**
	 * 设置当前Extract实例
	 */
	public void setExtract(Extract extract){
		this.extract = extract;
	}
	
	/**
	 * 将增量数据交给下一个ExtractPipe处理.
	 */
	@Override
	public void process(final List<CDCEntry.Entry> events) throws ExtractException {
		// The owning Extract must be set before any batch arrives, because the next pipe is looked
		// up through it using this pipe's own name.
		ExtractPipe pipe = getExtract().getNextPipe(getName());
		if(pipe != null){
			pipe.process(events);
		}else{
			// With no next pipe the batch is passed nowhere, and a warning is the only record of
			// it.
			logger.warn("No found next ExtractPipe after ExtractSource[{}]", getName());
		}
	}

	/**
	 * 子类按需重写此方法
	 */
	@Override
	public void InitStaticResource() throws ExtractException {
		
	}

	/**
	 *  子类按需重写此方法
	 */
	@Override
	public void cleanUpStaticResource() throws ExtractException {

	}

}
