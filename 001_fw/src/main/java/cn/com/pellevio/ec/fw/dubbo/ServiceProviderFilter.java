/*
 * Dubbo provider-side counterpart of the consumer filter. It reads the trace id from the incoming
 * attachments and stores it as a local RpcContext value, where the consumer filter picks it up
 * again for nested outgoing calls. It then logs the id with the service path. After the call, any
 * exception that is not a BusinessException is logged and replaced by a SystemException.
 */
package cn.com.pellevio.ec.fw.dubbo;

import cn.com.pellevio.ec.fw.common.exception.BusinessException;
import cn.com.pellevio.ec.fw.common.exception.SystemException;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceProviderFilter implements Filter {

    /**
     * 日志
     */
    private static final Log log = LogFactory
            .getLog(ServiceProviderFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation)
            throws RpcException {
        String uniqueContextId = RpcContext.getContext().getAttachment(
                ServiceConsumerFilter.RPC_UNIQUE_CONTEXT_ID);

        RpcContext.getContext().set(ServiceConsumerFilter.RPC_UNIQUE_CONTEXT_ID,
                uniqueContextId);

        String path = RpcContext.getContext().getUrl().getPath();
        log.debug("dubbo invoker trail invoker " + uniqueContextId + ":" + path);

        RpcResult result = (RpcResult) invoker.invoke(invocation);
        Throwable exception = result.getException();
        // Business exceptions reach the caller as they are.
        if (exception != null) {
            if (exception instanceof BusinessException) {
                // ignore
            } else {
                // 如果是系统抛出的未定义异常，包装后再抛出
                log.error(exception.getMessage(), exception);
                // Only the message is carried over, so the original type and stack trace appear
                // only in the log.
                result.setException(new SystemException(exception.getMessage()));
            }
        }
        return result;
    }
}
