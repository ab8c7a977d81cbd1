package cn.jalrenia.cdc.common.subcription.exception;

import cn.jalrenia.cdc.common.CDCException;

/**
 * The code and the description go to the base class separately, not joined.
 */
public class TypeConvertException extends CDCException {

    /**
     * 类型转换异常
     * @param errorCode 错误代码
     * @param errorDesc 错误描述
     */
    public TypeConvertException(String errorCode, String errorDesc){
        super(errorCode,errorDesc);
    }
}
