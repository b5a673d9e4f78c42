/*
 * A checked exception that carries an error code as its message, plus optional serializable
 * attachments.
 */
package cn.com.pellevio.ec.fw.common.exception;

import java.io.Serializable;

public class BusinessException extends Exception {

	private static final long serialVersionUID = 6781411320173267794L;

	private String errorCode;
	
	private Serializable[] attachements;
	
	
	public BusinessException(String errorCode) {
		// The cast passes a null array itself, so getAttachements returns null rather than an
		// array holding one null element.
		this(errorCode, (Serializable[])null);
	}
	
	public BusinessException(String errorCode, Serializable ... attachements) {
		// The error code also serves as the exception message.
		super(errorCode);
		this.errorCode = errorCode;
		this.attachements = attachements;
	}
	
	public String getErrorCode() {
		return this.errorCode;
	}
	
	public Serializable[] getAttachements() {
		return this.attachements;
	}
}
