/*
 * Tags each outgoing Dubbo call with an id made of the URL's pid parameter followed by the current
 * time in milliseconds. The id is stored as an attachment and logged at debug level with the
 * service path, and the invocation then proceeds unchanged.
 */
package cn.com.pellevio.ec.fw.web.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebConsumerFilter implements Filter {
	
	public static final String RPC_UNIQUE_CONTEXT_ID = "rpc_unique_context_id";

	private static final Log log = LogFactory.getLog(WebConsumerFilter.class);
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		URL url = RpcContext.getContext().getUrl();
		String pid = url.getParameter("pid");
		String traceinfo = System.currentTimeMillis()+"";
		String path = RpcContext.getContext().getUrl().getPath();
		// The attachment is set on the current thread's context before invoke, so it travels with
		// this call; the id has no separator, so the pid and the millisecond count run together.
		RpcContext.getContext().setAttachment(RPC_UNIQUE_CONTEXT_ID, pid+traceinfo);

		log.debug("dubbo invoker trail invoker "+pid+traceinfo+":"+path);
		return invoker.invoke(invocation);
	}

}
