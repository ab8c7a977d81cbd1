/*
 * A filter-specific CDCException whose constructors pass a code, message or cause to the parent;
 * the forms taking both a code and a description join them with a colon, so ("F01", "bad rule")
 * gives "F01:bad rule".
 */
package cn.jalrenia.cdc.filter.exception;

import cn.jalrenia.cdc.common.CDCException;

/**
 * 过滤器异常
 */
public class CDCFilterException  extends CDCException {
	private static final long serialVersionUID = -7288830284122672209L;

	public CDCFilterException(String errorCode) {
		super(errorCode);
	}

	public CDCFilterException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	/**
	 * A null code or null description appears in the message as the text "null".
	 */
	public CDCFilterException(String error_code, String errorDesc) {
		super(new StringBuilder(String.valueOf(error_code)).append(":").append(errorDesc)
				.toString());
	}

	public CDCFilterException(String error_code, String errorDesc,
			Throwable cause) {

		super(new StringBuilder(String.valueOf(error_code)).append(":").append(errorDesc)
				.toString(), cause);
	}

	public CDCFilterException(Throwable cause) {
		super(cause);
	}
}
