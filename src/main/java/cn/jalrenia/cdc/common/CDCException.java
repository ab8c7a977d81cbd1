/*
 * Unchecked exception for CDC failures. The constructors that take two strings join them as
 * "code:desc" to form the message. No stack trace is ever recorded.
 */
package cn.jalrenia.cdc.common;

import org.apache.commons.lang.exception.NestableRuntimeException;

public class CDCException extends NestableRuntimeException{

    private static final long serialVersionUID = -654893533794556357L;

    public CDCException(String errorCode){
        super(errorCode);
    }

    public CDCException(String errorCode,Throwable cause){
        super(errorCode,cause);
    }

    public CDCException(String errorCode,String errorDesc){
        super(errorCode + ":" + errorDesc);
    }

    public CDCException(String errorCode ,String errorDesc, Throwable cause){
        super(errorCode + ":" + errorDesc,cause);
    }

    public CDCException(Throwable cause){
        super(cause);
    }

    /**
     * Returning this without filling in the trace makes construction cheap, but no frames are
     * recorded, so logs show only the message and the cause.
     */
    @Override
    public Throwable fillInStackTrace(){
        return this;
    }

    
}
