/*
 * Drives MvcTraceInteceptor through a standalone MockMvc setup and checks the spans it reports.
 * Each test registers a fresh span receiver and removes it afterwards, so spans from other tests
 * don't land in this instance's list. The controller answers with whether a span is open while it
 * handles the request.
 */
package cn.com.pellevio.ec.fw.common.trace.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cloudera.htrace.HTraceConfiguration;
import org.cloudera.htrace.Span;
import org.cloudera.htrace.SpanReceiver;
import org.cloudera.htrace.Trace;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.handler.WebRequestHandlerInterceptorAdapter;

/**
 * MvcTraceInteceptor registered as a web request interceptor behind the real DispatcherServlet.
 */
public class MvcTraceInteceptorTest {

    @RestController
    public static class OrderController {
        @RequestMapping("/orders/1")
        public String order() {
            // Returning the tracing flag lets the test read from the response body whether a span
            // was open during the handler.
            return String.valueOf(Trace.isTracing());
        }
    }

    private final List<Span> spans = new CopyOnWriteArrayList<Span>();
    private final SpanReceiver receiver = new SpanReceiver() {
        public void configure(HTraceConfiguration conf) {
        }

        public void receiveSpan(Span span) {
            spans.add(span);
        }

        public void close() {
        }
    };

    @Before
    public void addReceiver() {
        Trace.addReceiver(receiver);
    }

    @After
    public void removeReceiver() {
        Trace.removeReceiver(receiver);
    }

    /**
     * Builds a new interceptor for each call, wrapped in the adapter because it is plugged in as a
     * web request interceptor rather than a handler interceptor.
     */
    private String request(boolean traceEnabled) throws Exception {
        MvcTraceInteceptor interceptor = new MvcTraceInteceptor();
        interceptor.setTraceEnabled(traceEnabled);
        interceptor.setTraceProcessPrefix("shop");
        return MockMvcBuilders.standaloneSetup(new OrderController())
                .addInterceptors(new WebRequestHandlerInterceptorAdapter(interceptor)).build()
                .perform(get("/orders/1")).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void requestRunsInASpanNamedAfterItsUri() throws Exception {
        assertEquals("true", request(true));
        assertEquals(1, spans.size());
        assertEquals("/orders/1", spans.get(0).getDescription());
        // The process id is expected to start with Web--, then the configured prefix shop, then
        // --.
        assertTrue(spans.get(0).getProcessId().startsWith("Web--shop--"));
        // After the request the span must be closed and detached from the test thread.
        assertNull(Trace.currentSpan());
    }

    @Test
    public void disabledInterceptorOpensNoSpan() throws Exception {
        assertEquals("false", request(false));
        assertTrue(spans.isEmpty());
    }
}
