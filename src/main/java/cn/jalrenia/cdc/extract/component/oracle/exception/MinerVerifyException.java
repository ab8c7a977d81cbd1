/*
 * Checked exception for a failed miner verification, built on CDCException; each constructor
 * forwards its error code, description and cause unchanged to the superclass constructor with the
 * same parameters, adding no fields or behaviour of its own.
 */
package cn.jalrenia.cdc.extract.component.oracle.exception;

import cn.jalrenia.cdc.common.CDCException;

/**
 * Miner 校验异常
 *
 * 
 *
 */
public class MinerVerifyException extends CDCException {
    private static final long serialVersionUID = -4138830529026252410L;

    public MinerVerifyException(String errorCode, String errorDesc, Throwable cause) {
        super(errorCode, errorDesc, cause);
    }

    public MinerVerifyException(String errorCode, String errorDesc) {
        super(errorCode, errorDesc);
    }

    public MinerVerifyException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public MinerVerifyException(String errorCode) {
        super(errorCode);
    }

    public MinerVerifyException(Throwable cause) {
        super(cause);
    }
}
