/*
 * Signals a failure during data extraction with an error code, an optional description and an
 * optional cause; each constructor only forwards its arguments to CDCException.
 */
package cn.jalrenia.cdc.extract;

import cn.jalrenia.cdc.common.CDCException;

/**
 * 数据抽取异常
 */
public class ExtractException extends CDCException {

	private static final long serialVersionUID = 5471208842447917351L;

	public ExtractException(String errorCode) {
		super(errorCode);
	}

	public ExtractException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public ExtractException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public ExtractException(String errorCode, String errorDesc, Throwable cause) {
		super(errorCode, errorDesc, cause);
	}

	public ExtractException(Throwable cause) {
		super(cause);
	}
}
