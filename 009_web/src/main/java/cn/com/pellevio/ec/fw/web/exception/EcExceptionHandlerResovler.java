/*
 * Turns any exception thrown by a Spring MVC handler into an ErrorModel stored under "error", then
 * picks a view for it. A BusinessException keeps its code, attachments and resolved message, and
 * is logged at info. Any other exception is logged at error with its stack trace and shows only
 * the configured system message. Handlers whose method carries @ResponseBody get the configured
 * JSON view; all others get the HTML view name. The three setters supply these values, and each
 * field stays null until it is set.
 */
package cn.com.pellevio.ec.fw.web.exception;

import cn.com.pellevio.ec.fw.common.exception.BusinessException;
import cn.com.pellevio.ec.fw.common.util.MessageUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * 中间方基础异常处理<br>
 * 全局Exception异常处理类.<br>
 */
public class EcExceptionHandlerResovler implements HandlerExceptionResolver {
	
	private static final Log log = LogFactory.getLog(EcExceptionHandlerResovler.class);
    
    //正常错误页面路径
    private String errorHtmlViewName;
    //json错误视图
    private View errorJsonView;
    /**
     * 发生不可知异常时的错误消息<br>
     */
    private String systemErrorMessage;
    
    public void setErrorHtmlViewName(String errorHtmlViewName) {
        this.errorHtmlViewName = errorHtmlViewName;
    }
    
    public void setErrorJsonView(View errorJsonView) {
        this.errorJsonView = errorJsonView;
    }
    
	public void setSystemErrorMessage(String systemErrorMessage) {
		this.systemErrorMessage = systemErrorMessage;
	}
    
    /** 
     *<p>Description:全局Exception处理<p> 
     *@param req request
     *@param resp response 
     *@param handler  
     *@param ex  异常
     *@return ModelAndView<br> 
     *@see HandlerExceptionResolver#resolveException(HttpServletRequest, HttpServletResponse, Object, Exception)
     */
    @Override
    public ModelAndView resolveException(HttpServletRequest req,
            HttpServletResponse resp, Object handler, Exception ex) {
        ErrorModel model = new ErrorModel();
        // Subclasses of BusinessException also take this branch.
        if (ex instanceof BusinessException) {
        	BusinessException bex = (BusinessException)ex;
        	if( log.isInfoEnabled() ) {
        		// The message is resolved twice, once for the log and once for the model, and only
        		// when info logging is enabled for the log call.
        		log.info(MessageUtils.getMessageFromBusinessException(bex));
        	}
            model.setBusinessErrCode(bex.getErrorCode());
            model.setBusinessErrAttachs(bex.getAttachements());
            model.setErrMsg(MessageUtils.getMessageFromBusinessException(bex));
        }
        else {
        	// The raw exception message goes only to the log; the client sees systemErrorMessage
        	// instead.
        	log.error(ex.getMessage(), ex);
        	model.setErrMsg(systemErrorMessage);
        }
        
        // @ResponseBody方法使用json错误视图，其余使用错误页面
        ModelAndView mv = new ModelAndView();
        // Only a non-ResponseBody handler uses the view name; the JSON branch sets a View object
        // instead.
        if (!isResponseBody(handler)) {
        	mv.setViewName(errorHtmlViewName);
        }
        else {
        	mv.setView(errorJsonView);
        }
        
        // Both view kinds read the model from the same key, "error".
        mv.addObject("error", model);
        return mv;
    }
    
    /**
     * Only a HandlerMethod is inspected, and only its method's annotation is read; any other
     * handler type yields false and so gets the HTML error page.
     */
    protected boolean isResponseBody(Object handler) {
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            return handlerMethod.getMethodAnnotation(ResponseBody.class) != null;
        }
        return false;
    }
    
}
