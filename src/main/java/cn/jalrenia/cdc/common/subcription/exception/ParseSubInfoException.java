/*
 * Subscription-info parse failure whose message is errorCode, a colon, then errorDesc.
 */
package cn.jalrenia.cdc.common.subcription.exception;

import cn.jalrenia.cdc.common.CDCException;

public class ParseSubInfoException extends CDCException {
	public ParseSubInfoException(String errorCode, String errorDesc) {
		super(errorCode + ":" + errorDesc);
	}
}
