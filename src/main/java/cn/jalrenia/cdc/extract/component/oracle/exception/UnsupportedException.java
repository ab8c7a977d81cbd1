/*
 * Checked exception for an unsupported case, built on CDCException; every constructor forwards its
 * error code, description and cause unchanged to the superclass constructor with the same
 * parameters, adding no fields or behaviour of its own.
 */
package cn.jalrenia.cdc.extract.component.oracle.exception;

import cn.jalrenia.cdc.common.CDCException;

/**
 * 不支持异常
 * 
 *
 */
public class UnsupportedException extends CDCException {
    private static final long serialVersionUID = 6560775760393566728L;

    public UnsupportedException(String errorCode, String errorDesc, Throwable cause) {
        super(errorCode, errorDesc, cause);
    }

    public UnsupportedException(String errorCode, String errorDesc) {
        super(errorCode, errorDesc);
    }

    public UnsupportedException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public UnsupportedException(String errorCode) {
        super(errorCode);
    }

    public UnsupportedException(Throwable cause) {
        super(cause);
    }
}
