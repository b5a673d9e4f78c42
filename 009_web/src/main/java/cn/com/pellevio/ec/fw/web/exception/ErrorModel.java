/*
 * Carries error details to the error views. The business code and attachments are filled only for
 * business exceptions; for other errors only the message is set.
 */
package cn.com.pellevio.ec.fw.web.exception;

import java.io.Serializable;

/**
 * 错误消息类<br>
 */
public class ErrorModel {

	private String errMsg;
    private String businessErrCode;
    /**
     * These are passed through as given by the exception, without copying.
     */
    private Serializable[] businessErrAttachs;   //错误消息附件
    
    public String getBusinessErrCode() {
        return businessErrCode;
    }
    public void setBusinessErrCode(String businessErrCode) {
        this.businessErrCode = businessErrCode;
    }
    public String getErrMsg() {
        return errMsg;
    }
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
    
	public Serializable[] getBusinessErrAttachs() {
		return businessErrAttachs;
	}
	public void setBusinessErrAttachs(Serializable[] businessErrAttachs) {
		this.businessErrAttachs = businessErrAttachs;
	}
    
    
}
