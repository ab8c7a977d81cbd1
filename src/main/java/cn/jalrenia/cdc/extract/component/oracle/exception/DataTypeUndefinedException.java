/*
 * Checked exception for an undefined data type, built on CDCException; each constructor forwards
 * its error code, description and cause unchanged to the superclass constructor with the same
 * parameters, adding no state or logic of its own.
 */
package cn.jalrenia.cdc.extract.component.oracle.exception;

import cn.jalrenia.cdc.common.CDCException;

/**
 * 未定异常
 * 
 *
 */
public class DataTypeUndefinedException extends CDCException {
    private static final long serialVersionUID = -2690713465380755471L;

    public DataTypeUndefinedException(String errorCode, String errorDesc, Throwable cause) {
        super(errorCode, errorDesc, cause);
    }

    public DataTypeUndefinedException(String errorCode, String errorDesc) {
        super(errorCode, errorDesc);
    }

    public DataTypeUndefinedException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public DataTypeUndefinedException(String errorCode) {
        super(errorCode);
    }

    public DataTypeUndefinedException(Throwable cause) {
        super(cause);
    }
}
