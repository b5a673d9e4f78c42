/*
 * Runs a real Dubbo provider and consumer on loopback, each with one of the trace filters, and
 * compares the provider's span with the caller's. The class setup exports a Ping service with the
 * traceProvider filter and points a traceConsumer reference straight at it. It also registers one
 * span receiver that collects every finished span into a shared static list. Each test clears that
 * list, calls ping, and picks the provider span out by its name.
 */
package cn.com.pellevio.ec.fw.common.trace.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cloudera.htrace.HTraceConfiguration;
import org.cloudera.htrace.Sampler;
import org.cloudera.htrace.Span;
import org.cloudera.htrace.SpanReceiver;
import org.cloudera.htrace.Trace;
import org.cloudera.htrace.TraceScope;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * traceConsumer and traceProvider in real Dubbo calls over the dubbo protocol on loopback.
 */
public class TraceFiltersTest {

    public interface Ping {
        String ping();
    }

    private static final String SPAN_NAME = Ping.class.getName() + "#ping";
    /**
     * Static and thread-safe because the receiver is registered once for the whole class, and
     * spans may be delivered from Dubbo's server threads as well as from the test thread.
     */
    private static final List<Span> SPANS = new CopyOnWriteArrayList<Span>();
    private static Ping ping;

    @BeforeClass
    public static void exportService() throws Exception {
        Trace.addReceiver(new SpanReceiver() {
            public void configure(HTraceConfiguration conf) {
            }

            public void receiveSpan(Span span) {
                SPANS.add(span);
            }

            public void close() {
            }
        });
        ApplicationConfig application = new ApplicationConfig("trace-test");
        // Keeps Dubbo's QoS command server from starting alongside the test service.
        application.setQosEnable(false);
        int port;
        // Binding port 0 lets the OS pick a free port, which is then released so the dubbo
        // protocol can use it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServiceConfig<Ping> service = new ServiceConfig<Ping>();
        service.setApplication(application);
        // With no registry the service is only exported, and the reference below reaches it
        // through a direct URL.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        service.setProtocol(protocol);
        service.setInterface(Ping.class);
        service.setRef(() -> "pong");
        service.setFilter("traceProvider");
        service.export();

        ReferenceConfig<Ping> reference = new ReferenceConfig<Ping>();
        reference.setApplication(application);
        reference.setInterface(Ping.class);
        reference.setUrl("dubbo://127.0.0.1:" + port + "/" + Ping.class.getName());
        reference.setFilter("traceConsumer");
        ping = reference.get();
    }

    private static Span providerSpan() {
        for (Span span : SPANS) {
            if (SPAN_NAME.equals(span.getDescription())) {
                return span;
            }
        }
        // The message lists the spans that were collected, which shows what was reported when the
        // expected name is absent.
        throw new AssertionError("no span " + SPAN_NAME + " in " + SPANS);
    }

    @Test
    public void providerSpanIsChildOfCallerSpan() {
        SPANS.clear();
        Span caller;
        // Sampler.ALWAYS makes sure the caller span is sampled, so a current span exists for the
        // consumer filter to pass on.
        try (TraceScope scope = Trace.startSpan("caller", Sampler.ALWAYS)) {
            caller = scope.getSpan();
            assertEquals("pong", ping.ping());
        }
        Span provider = providerSpan();
        assertEquals(caller.getTraceId(), provider.getTraceId());
        assertEquals(caller.getSpanId(), provider.getParentId());
    }

    @Test
    public void providerOpensRootSpanWithoutCallerSpan() {
        SPANS.clear();
        assertEquals("pong", ping.ping());
        Span provider = providerSpan();
        // With no span open on the caller side, the provider is expected to start a new trace: its
        // parent is the root id and its trace id is nonzero.
        assertEquals(Span.ROOT_SPAN_ID, provider.getParentId());
        assertNotEquals(provider.getTraceId(), 0L);
    }
}
