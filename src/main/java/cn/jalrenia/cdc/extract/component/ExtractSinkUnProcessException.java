/*
 * Thrown when a sink gives up on an entry because the pipe stopped running before a write
 * succeeded. DefaultExtractSink throws it with code UNPROCESS, and AbstractExtractSource catches
 * it per batch and only logs a warning.
 */
package cn.jalrenia.cdc.extract.component;

import cn.jalrenia.cdc.extract.ExtractException;

/**
 * 增量数据处理未完成异常,出现此异常一般为CDC系统运行处理过程中被强制终止
 *
 */
public class ExtractSinkUnProcessException extends ExtractException {
	
	private static final long serialVersionUID = 4054053852601191315L;

	public ExtractSinkUnProcessException(String errorCode){
		super(errorCode);
	}

	public ExtractSinkUnProcessException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public ExtractSinkUnProcessException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public ExtractSinkUnProcessException(String errorCode, String errorDesc, Throwable cause) {
		super(errorCode, errorDesc, cause);
	}

	public ExtractSinkUnProcessException(Throwable cause) {
		super(cause);
	}
}
