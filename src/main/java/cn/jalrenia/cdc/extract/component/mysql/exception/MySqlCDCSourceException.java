/*
 * Signals a MySQL source failure with an error code and an optional cause; each constructor
 * forwards unchanged to CDCException.
 */
package cn.jalrenia.cdc.extract.component.mysql.exception;

import cn.jalrenia.cdc.common.CDCException;

/**
 * MySQL数据源异常
 */
public class MySqlCDCSourceException extends CDCException {
	private static final long serialVersionUID = -2466510453186543276L;

	public MySqlCDCSourceException(String errorCode) {
		super(errorCode);
	}

	public MySqlCDCSourceException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public MySqlCDCSourceException(Throwable cause) {
		super(cause);
	}
}
