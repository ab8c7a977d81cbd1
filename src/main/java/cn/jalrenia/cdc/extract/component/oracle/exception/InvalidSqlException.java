/*
 * Unchecked exception for invalid SQL: unlike its CDCException siblings it extends
 * RuntimeException, so it carries a plain message rather than an error code and need not be
 * declared by the methods that throw it.
 */
package cn.jalrenia.cdc.extract.component.oracle.exception;

/**
 * <p>InvalidSqlException.java</p>
 * SQL无效异常
 * 
 *
 */
public class InvalidSqlException extends RuntimeException {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -7924826961008023758L;

	/**
	 * 默认构造函数
	 */
	public InvalidSqlException() {
		super();
	}

	public InvalidSqlException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 构造函数
	 * @param message
	 */
	public InvalidSqlException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public InvalidSqlException(Throwable cause) {
		super(cause);
	}

}
