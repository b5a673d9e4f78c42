/*
 * Wraps each Spring MVC request in an HTrace span when tracing is enabled. preHandle sets the
 * process id on its first traced request, opens a span named after the request URI and keeps its
 * scope in a request attribute. afterCompletion reads that attribute back and closes the scope, so
 * the two calls share state only through the request.
 */
package cn.com.pellevio.ec.fw.common.trace.web;

import cn.com.pellevio.ec.fw.common.trace.util.TraceUtils;

import javax.servlet.http.HttpServletRequest;

import org.cloudera.htrace.Sampler;
import org.cloudera.htrace.Trace;
import org.cloudera.htrace.TraceScope;
import org.springframework.ui.ModelMap;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.context.request.WebRequestInterceptor;

public class MvcTraceInteceptor implements WebRequestInterceptor
{
	private static final String TRACE_SCOPE_REQUEST_PARAM = "trace.scope.request.param";
	
	protected boolean traceEnabled = false;
	
	protected String traceProcessPrefix;
	
	/**
	 * Volatile so that a flag set by one request thread is visible to the others.
	 */
	protected volatile boolean hasInitedProccessId = false;
	
	public void setTraceEnabled(boolean traceEnabled) {
		this.traceEnabled = traceEnabled;
	}

	public void setTraceProcessPrefix(String traceProcessPrefix) {
		this.traceProcessPrefix = traceProcessPrefix;
	}

	@Override
	public void preHandle(WebRequest request) throws Exception
	{
		if (traceEnabled) {
			HttpServletRequest httpServletRequest = (HttpServletRequest)((NativeWebRequest)request).getNativeRequest();
			if(!hasInitedProccessId) {
				// For prefix "shop" and local port 8080 this gives "Web--shop--<host>:8080".
				Trace.setProcessId("Web--" + traceProcessPrefix + "--" + TraceUtils.getHost() + ":" + httpServletRequest.getLocalPort());
				hasInitedProccessId = true;
			}
			
			// Sampler.ALWAYS means every traced request gets a span.
			TraceScope trace = Trace.startSpan(httpServletRequest.getRequestURI(), Sampler.ALWAYS);
			request.setAttribute(TRACE_SCOPE_REQUEST_PARAM, trace, RequestAttributes.SCOPE_REQUEST);
		}
	}

	@Override
	public void postHandle(WebRequest request, ModelMap model) throws Exception
	{
	}

	@Override
	public void afterCompletion(WebRequest request, Exception ex) throws Exception {
		if (traceEnabled) {
			TraceScope traceScope = (TraceScope) request.getAttribute(TRACE_SCOPE_REQUEST_PARAM, RequestAttributes.SCOPE_REQUEST);
			// Null when no scope was stored for this request, so there is nothing to close.
			if (traceScope != null) {
				traceScope.close();
			}
		}
	}
}
