/*
 * Runs TraceInitBean against a Scribe collector started by the test on a loopback port, and checks
 * that spans reach the collector only when tracing is enabled. bean configures and initialises a
 * TraceInitBean pointed at that port. traceTwoSpans opens a sampled outer span with a nested inner
 * one, records both by name, and then destroys the bean. The collector keeps every log entry it
 * receives, and the test decodes each entry back into a Zipkin span to match ids and parenting.
 */
package cn.com.pellevio.ec.fw.common.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.twitter.zipkin.gen.LogEntry;
import com.twitter.zipkin.gen.ResultCode;
import com.twitter.zipkin.gen.Scribe;
import com.twitter.zipkin.gen.Span;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.binary.Base64;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.cloudera.htrace.Sampler;
import org.cloudera.htrace.Trace;
import org.cloudera.htrace.TraceScope;
import org.junit.Test;

/**
 * TraceInitBean sending spans to a Scribe collector that runs on loopback.
 */
public class TraceInitBeanTest {

    /**
     * Written by the server thread and read by the test thread.
     */
    private final List<LogEntry> entries = new CopyOnWriteArrayList<LogEntry>();

    private TraceInitBean bean(boolean traceEnabled, int port) throws Exception {
        TraceInitBean bean = new TraceInitBean();
        bean.setTraceEnabled(traceEnabled);
        bean.setZipKinCollectorAddress("127.0.0.1");
        bean.setZipkinCollectorPort(String.valueOf(port));
        bean.setZipkinTracedServicePort("8080");
        bean.afterPropertiesSet();
        return bean;
    }

    private void traceTwoSpans(TraceInitBean bean, Map<String, org.cloudera.htrace.Span> sent) throws Exception {
        // Sampler.ALWAYS makes the outer span sampled. inner starts inside it, so inner becomes
        // its child.
        try (TraceScope outer = Trace.startSpan("outer", Sampler.ALWAYS)) {
            try (TraceScope inner = Trace.startSpan("inner")) {
                sent.put("inner", inner.getSpan());
            }
            sent.put("outer", outer.getSpan());
        }
        // The bean is destroyed before the assertions, so the test expects every span to have been
        // sent by the time this returns.
        bean.destroy();
    }

    @Test
    public void spansReachTheCollectorOnlyWhenEnabled() throws Exception {
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        TServer server = new TSimpleServer(new TServer.Args(socket)
                .processor(new Scribe.Processor<Scribe.Iface>(messages -> {
                    entries.addAll(messages);
                    return ResultCode.OK;
                }))
                .transportFactory(new TFramedTransport.Factory()).protocolFactory(new TBinaryProtocol.Factory()));
        // serve blocks, so it runs on its own thread.
        new Thread(server::serve).start();
        // Read after binding, so this is the port chosen for port 0.
        int port = socket.getServerSocket().getLocalPort();
        Map<String, org.cloudera.htrace.Span> sent = new HashMap<String, org.cloudera.htrace.Span>();
        try {
            traceTwoSpans(bean(false, port), sent);
            // Tracing was disabled, so nothing was collected.
            assertTrue(entries.isEmpty());

            TraceInitBean bean = bean(true, port);
            // Disruptor's shutdown ignores a handler whose thread has not started yet.
            Thread.sleep(500);
            traceTwoSpans(bean, sent);
            // One entry per span: outer and inner.
            assertEquals(2, entries.size());
            Map<String, Span> received = new HashMap<String, Span>();
            for (LogEntry entry : entries) {
                assertEquals("zipkin", entry.getCategory());
                Span span = new Span();
                // Each message is a base64 thrift-binary Zipkin span.
                new TDeserializer(new TBinaryProtocol.Factory()).deserialize(span, Base64.decodeBase64(entry.getMessage()));
                org.cloudera.htrace.Span htraceSpan = sent.get(span.getName());
                assertEquals(htraceSpan.getTraceId(), span.getTrace_id());
                assertEquals(htraceSpan.getSpanId(), span.getId());
                received.put(span.getName(), span);
            }
            // The inner span's parent id must be the outer span's id.
            assertEquals(sent.get("outer").getSpanId(), received.get("inner").getParent_id());
        } finally {
            server.stop();
        }
    }
}
