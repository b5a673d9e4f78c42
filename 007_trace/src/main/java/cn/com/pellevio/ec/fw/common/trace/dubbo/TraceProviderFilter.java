/*
 * On the serving side, wraps each Dubbo call in an HTrace span named interface#method. If the
 * caller attached a trace id, the span becomes a child of the caller's span; otherwise a new,
 * always-sampled trace begins. The scope is closed in finally, so the span ends even when the
 * invocation throws. The first traced call also sets the HTrace process id from the configured
 * prefix, the local host and the service port.
 */
package cn.com.pellevio.ec.fw.common.trace.dubbo;

import cn.com.pellevio.ec.fw.common.trace.util.TraceUtils;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import org.cloudera.htrace.Sampler;
import org.cloudera.htrace.Trace;
import org.cloudera.htrace.TraceInfo;
import org.cloudera.htrace.TraceScope;

public class TraceProviderFilter extends AbstractTraceFilter {

    /**
     * Volatile so that a flag set by one Dubbo worker thread is seen by the others.
     */
    private volatile boolean hasInitedProccessId = false;

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        if (super.traceEnabled) {

            RpcContext rpcContext = RpcContext.getContext();

            TraceScope traceScope = null;

            try {

                String rpcTraceId = rpcContext.getAttachment(TraceConsumerFilter.RPC_TRACE_ID);
                if (rpcTraceId != null) {

                    if(!hasInitedProccessId ) {
                        //ProccessId只需要初始化一次
                        Trace.setProcessId("Dubbo--" + super.traceProcessPrefix + "--" + TraceUtils.getHost() + ":" + invocation.getInvoker().getUrl().getPort());
                        // Set only after setProcessId, so later traced calls skip building the
                        // process id string.
                        hasInitedProccessId = true;
                    }

                    // Long.valueOf throws NumberFormatException on a non-numeric id, and a missing
                    // span id attachment does the same on the next line. In either case the call
                    // fails before invoking, and finally finds no scope to close.
                    long traceId = Long.valueOf(rpcTraceId);
                    long parentSpanId = Long.valueOf(rpcContext.getAttachment(TraceConsumerFilter.RPC_TRACE_SPAN_ID));
                    // TraceInfo carries the caller's ids, so the span joins that trace. For
                    // example, trace 42 and span 7 from the consumer give a new span in trace 42
                    // whose parent is 7.
                    traceScope = Trace.startSpan(invoker.getInterface().getName() + "#" + invocation.getMethodName(), new TraceInfo(traceId, parentSpanId));
                } else {
                    traceScope = Trace.startSpan(invoker.getInterface().getName() + "#" + invocation.getMethodName(), Sampler.ALWAYS);
                }
                return invoker.invoke(invocation);
            } finally {

                if (traceScope != null) {
                    traceScope.close();

                }

            }
        }
        // Reached only when tracing is disabled, because the traced path returns from inside the
        // try.
        return invoker.invoke(invocation);
    }
}
