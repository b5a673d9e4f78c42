/*
 * Dubbo consumer-side filter: it takes a trace id stored as a local RpcContext value and copies it
 * into the call's attachments so it travels with the request. It then logs the id with the target
 * service path at debug level and passes the invocation on unchanged.
 */
package cn.com.pellevio.ec.fw.dubbo;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceConsumerFilter implements Filter {

	public static final String RPC_UNIQUE_CONTEXT_ID = "rpc_unique_context_id";
	/**
	 * 日志
	 */
	private static final Log log = LogFactory
			.getLog(ServiceConsumerFilter.class);

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation)
			throws RpcException {
		// Null when nothing earlier in this thread stored the id.
		String uniqueContextId = (String) RpcContext.getContext().get(RPC_UNIQUE_CONTEXT_ID);
		String path = RpcContext.getContext().getUrl().getPath();
		RpcContext.getContext().setAttachment(RPC_UNIQUE_CONTEXT_ID,
				uniqueContextId);
		log.debug("dubbo invoker trail invoker " + uniqueContextId + ":" + path);
		return invoker.invoke(invocation);
	}

}
