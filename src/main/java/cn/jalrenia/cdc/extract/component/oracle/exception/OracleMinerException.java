/*
 * Checked exception for a general Oracle miner error, built on CDCException; every constructor
 * forwards its error code, description and cause unchanged to the superclass constructor with the
 * same parameters, holding no state or logic of its own.
 */
package cn.jalrenia.cdc.extract.component.oracle.exception;

import cn.jalrenia.cdc.common.CDCException;

/**
 * OracleMiner异常
 * 
 *
 */
public class OracleMinerException extends CDCException {
    private static final long serialVersionUID = 1462719730370445801L;

    public OracleMinerException(String errorCode, String errorDesc, Throwable cause) {
        super(errorCode, errorDesc, cause);
    }

    public OracleMinerException(String errorCode, String errorDesc) {
        super(errorCode, errorDesc);
    }

    public OracleMinerException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public OracleMinerException(String errorCode) {
        super(errorCode);
    }

    public OracleMinerException(Throwable cause) {
        super(cause);
    }
}
