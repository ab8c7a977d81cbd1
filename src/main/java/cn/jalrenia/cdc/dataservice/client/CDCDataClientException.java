/*
 * Client-side exception whose constructors mostly pass through to CDCException. The two that take
 * a description instead join code and description with a colon into one string; for example
 * ("E01", "timeout") becomes "E01:timeout".
 */
package cn.jalrenia.cdc.dataservice.client;

import cn.jalrenia.cdc.common.CDCException;

public class CDCDataClientException extends CDCException{
	/**
	 * Fixed serialization version, so serialized instances stay compatible while the class shape
	 * is unchanged.
	 */
	private static final long serialVersionUID = -4792723240415274091L;

	public CDCDataClientException(String errorCode) {
		super(errorCode);
	}

	public CDCDataClientException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public CDCDataClientException(String errorCode, String errorDesc) {
		super(errorCode + ":" + errorDesc);
	}

	public CDCDataClientException(String errorCode, String errorDesc,
			Throwable cause) {
		super(errorCode + ":" + errorDesc, cause);
	}

	public CDCDataClientException(Throwable cause) {
		super(cause);
	}
	
}
