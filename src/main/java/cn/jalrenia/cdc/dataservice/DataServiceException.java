/*
 * Unchecked exception for the data service: initialize in ExtractDataFileService throws it without
 * a throws clause. Each constructor passes its arguments straight through to the CDCException
 * constructor with the same parameters.
 */
package cn.jalrenia.cdc.dataservice;

import cn.jalrenia.cdc.common.CDCException;

public class DataServiceException extends CDCException{

	/**
	 * Fixed serialization version, so serialized instances stay compatible while the class shape
	 * is unchanged.
	 */
	private static final long serialVersionUID = 20140912L;

	public DataServiceException(String errorCode) {
		super(errorCode);
	}

	public DataServiceException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public DataServiceException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public DataServiceException(String errorCode, String errorDesc,
			Throwable cause) {
		super(errorCode, errorDesc, cause);
	}

	public DataServiceException(Throwable cause) {
		super(cause);
	}

	
	
	
}
