/*
 * Error type for the data cache and its writers, passing an error code, optional description and
 * optional cause up to the common CDC exception.
 */
package cn.jalrenia.cdc.datacache;

import cn.jalrenia.cdc.common.CDCException;

/**
 * Unchecked, since FileWriter.getDataFile throws it without declaring it.
 */
public class CDCCacheException extends CDCException {
	private static final long serialVersionUID = 4434274737691064988L;

	public CDCCacheException(String errorCode) {
		super(errorCode);
	}

	public CDCCacheException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public CDCCacheException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public CDCCacheException(String errorCode, String errorDesc, Throwable cause) {
		super(errorCode, errorDesc, cause);
	}

	public CDCCacheException(Throwable cause) {
		super(cause);
	}
}
