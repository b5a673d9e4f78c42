/*
 * Unchecked exception for unexpected failures, so methods throw it without declaring it. It takes
 * a message and, optionally, the cause.
 */
package cn.com.pellevio.ec.fw.common.exception;

/**
 * 系统异常，未预期的错误，不需要声明.
 */
public class SystemException extends RuntimeException {

	private static final long serialVersionUID = -2318905342768613457L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
