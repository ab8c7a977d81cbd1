/*
 * Wraps failures from starting or stopping CDCServer in CDCException, which the server throws
 * without declaring, so it is unchecked.
 */
package cn.jalrenia.cdc.server;

import cn.jalrenia.cdc.common.CDCException;

/**
 * CDC服务异常
 */
public class CDCServerException extends CDCException {

	private static final long serialVersionUID = -3127764851203675539L;

	public CDCServerException(Throwable cause) {
		super(cause);
	}
}
