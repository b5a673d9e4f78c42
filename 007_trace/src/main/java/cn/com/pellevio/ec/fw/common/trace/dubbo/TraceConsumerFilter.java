/*
 * On the calling side, copies the current HTrace span's trace id and span id into the Dubbo RPC
 * attachments, as decimal strings, before invoking. This lets the provider filter continue the
 * same trace. The call itself always proceeds unchanged.
 */
package cn.com.pellevio.ec.fw.common.trace.dubbo;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import org.cloudera.htrace.Span;
import org.cloudera.htrace.Trace;

public class TraceConsumerFilter extends AbstractTraceFilter {


    /**
     * These attachment keys are shared with TraceProviderFilter, which reads them on the serving
     * side.
     */
    public static final String RPC_TRACE_ID      = "rpc_trace_id";
    public static final String RPC_TRACE_SPAN_ID = "rpc_trace_span_id";

    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        if (super.traceEnabled) {
            Span span = Trace.currentSpan();

            // With no active span nothing is attached, so the provider starts a fresh trace
            // instead.
            if (span != null) {
                RpcContext rpcContext = RpcContext.getContext();
                rpcContext.setAttachment(RPC_TRACE_ID, String.valueOf(span.getTraceId()));
                rpcContext.setAttachment(RPC_TRACE_SPAN_ID, String.valueOf(span.getSpanId()));
            }
        }
        return invoker.invoke(invocation);
    }
}
