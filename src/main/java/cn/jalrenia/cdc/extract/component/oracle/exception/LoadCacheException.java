/*
 * Checked exception for a failure while loading a cache, built on CDCException; every constructor
 * forwards its error code, description and cause unchanged to the superclass constructor with the
 * same parameters, holding no state of its own.
 */
package cn.jalrenia.cdc.extract.component.oracle.exception;

import cn.jalrenia.cdc.common.CDCException;

/**
 * 加载缓存异常
 * 
 *
 */
public class LoadCacheException extends CDCException {
    private static final long serialVersionUID = 6688994201285872982L;

    public LoadCacheException(String errorCode, String errorDesc, Throwable cause) {
        super(errorCode, errorDesc, cause);
    }

    public LoadCacheException(String errorCode, String errorDesc) {
        super(errorCode, errorDesc);
    }

    public LoadCacheException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public LoadCacheException(String errorCode) {
        super(errorCode);
    }

    public LoadCacheException(Throwable cause) {
        super(cause);
    }
}
