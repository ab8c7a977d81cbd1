/*
 * Checked exception for a missing configuration file; each constructor passes its error code,
 * description and cause straight to the matching CDCException constructor, so callers choose which
 * of these details to supply.
 */
package cn.jalrenia.cdc.extract.component.oracle.exception;

import cn.jalrenia.cdc.common.CDCException;

/**
 * 配置文件不存异常
 * 
 *
 */
public class ConfigFileNotFoundException extends CDCException {
    private static final long serialVersionUID = 2434093007500240150L;

    public ConfigFileNotFoundException(String errorCode, String errorDesc, Throwable cause) {
        super(errorCode, errorDesc, cause);
    }

    public ConfigFileNotFoundException(String errorCode, String errorDesc) {
        super(errorCode, errorDesc);
    }

    public ConfigFileNotFoundException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ConfigFileNotFoundException(String errorCode) {
        super(errorCode);
    }

    public ConfigFileNotFoundException(Throwable cause) {
        super(cause);
    }
}
