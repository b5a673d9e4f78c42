/*
 * Receives finished HTrace spans and sends them to a Zipkin collector over Scribe, keeping the
 * network work off the traced threads. receiveSpan drops each span into a 65536-slot Disruptor
 * ring buffer. A single daemon thread runs SpanEventHandler, which converts each span to a Zipkin
 * span, encodes it with Thrift binary protocol and Base64 into a LogEntry, and sends entries in
 * batches of at most 100 over a framed socket. configure must run before receiveSpan. close drains
 * the buffer for up to 30 seconds.
 */
package cn.com.pellevio.ec.fw.common.trace.receiver;

import cn.com.pellevio.ec.fw.common.trace.util.TraceUtils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.TimeoutException;
import com.lmax.disruptor.dsl.Disruptor;
import com.twitter.zipkin.gen.LogEntry;
import com.twitter.zipkin.gen.Scribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.cloudera.htrace.HTraceConfiguration;
import org.cloudera.htrace.Span;
import org.cloudera.htrace.SpanReceiver;
import org.cloudera.htrace.zipkin.HTraceToZipkinConverter;

public class ZipkinSpanRingBufferReceiver implements SpanReceiver {
    private static final Log LOG = LogFactory.getLog(ZipkinSpanRingBufferReceiver.class);

    private final static String DEFAULT_COLLECTOR_HOSTNAME = "localhost";
    private final static int DEFAULT_COLLECTOR_PORT = 9410;
    private final static String CATEGORY = "zipkin";
    private final static int SHUTDOWN_TIMEOUT = 30;
    /**
     * A batch is sent once it reaches this many entries, even if more events are still waiting.
     */
    private final static int MAX_SPAN_BATCH_SIZE = 100;

    /**
     * Shared by the handler's in-memory span encoding and its socket client, so both use Thrift
     * binary encoding.
     */
    private final TProtocolFactory protocolFactory =
            new TBinaryProtocol.Factory();

    private HTraceToZipkinConverter converter;

    private Disruptor<SpanEvent> disruptor;

    private ExecutorService executor;

    private RingBuffer<SpanEvent> ringBuffer;

    private SpanEventHandler spanEventHandler;

    private HTraceConfiguration conf;

    private String collectorHostname;

    private int collectorPort;

    /**
     * 初始化并启动disruptor
     *
     * @param conf
     */
    @Override
    public void configure(HTraceConfiguration conf) {
        // Stored first, because initConverter reads the traced-service port from it.
        this.conf = conf;

        // Missing keys fall back to localhost and 9410.
        this.collectorHostname = conf.get("zipkin.collector-hostname", DEFAULT_COLLECTOR_HOSTNAME);

        this.collectorPort = conf.getInt("zipkin.collector-port", DEFAULT_COLLECTOR_PORT);

        initConverter();

        // On a repeat configure, the previous disruptor and its thread are shut down before new
        // ones are built.
        if (disruptor != null) {
            disruptor.shutdown();
            disruptor = null;
            executor.shutdown();
        }

        // The thread is a daemon, so it never keeps the JVM alive. One thread is enough because a
        // single handler consumes the buffer.
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true)
                .setNameFormat("ringBufferReceiver-%d")
                .build());

        // 65536 = 64 * 1024
        disruptor = new Disruptor<SpanEvent>(new SpanEventFactory(), 65536, executor);

        ringBuffer = disruptor.getRingBuffer();

        // The handler's constructor tries to connect at once. A failed connect is only printed, so
        // configure still completes.
        spanEventHandler = new SpanEventHandler();
        disruptor.handleEventsWith(spanEventHandler);

        disruptor.start();
    }

    /**
     * 初始化HTraceToZipkinConverter
     */
    private void initConverter() {
        InetAddress tracedServiceHostname = TraceUtils.getHostInetAddress();

        // The cast to short wraps ports above 32767: 40000 becomes 40000 - 65536 = -25536. A
        // missing key gives -1.
        short tracedServicePort = (short) this.conf.getInt("zipkin.traced-service-port", -1);


        byte[] address = tracedServiceHostname != null ? tracedServiceHostname.getAddress() : new byte[] {127, 0, 0, 1};
        int ipv4 = ByteBuffer.wrap(address).getInt();

        converter = new HTraceToZipkinConverter(ipv4, tracedServicePort, false);
    }

    /**
     * 停止disruptor
     */
    @Override
    public void close() throws IOException {
        try {
            // Waits up to 30 seconds for the handler to consume every published span before
            // stopping it.
            disruptor.shutdown(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            LOG.error("Was not able to process all remaining spans to write upon closing in: " +
                    SHUTDOWN_TIMEOUT + " " + TimeUnit.SECONDS + ". There could be un-sent spans still left." +
                    "  They have been dropped.");
        } finally {
            // Runs whether or not the drain timed out, so the thread is stopped and the socket
            // closed either way.
            executor.shutdown();
            spanEventHandler.closeClient();
        }

    }

    /**
     * 监听到Trace，存入disruptor
     *
     * @param span
     */
    @Override
    public void receiveSpan(Span span) {

        // 请求
        long seq = ringBuffer.next();
        // 填充数据
        SpanEvent event = ringBuffer.get(seq);

        // ringBuffer.next blocks the traced thread while all 65536 slots await the handler. Slot
        // objects are reused and only the span reference changes. publish must follow, or the
        // handler never sees the slot.
        event.setSpan(span);

        // 提交到消费端
        ringBuffer.publish(seq);

    }

    /**
     * disruptor EventHandler
     */
    private class SpanEventHandler implements EventHandler<SpanEvent> {

        /**
         * Reset to null after a send failure, so the next flush reconnects.
         */
        private Scribe.Client scribeClient = null;

        /**
         * Reused for every span; onEvent resets it before each write, so only one span's bytes are
         * encoded at a time.
         */
        private final ByteArrayOutputStream baos;

        private final TProtocol streamProtocol;

        /**
         * Cleared after every flush attempt, whether the send succeeded or not.
         */
        private List<LogEntry> dequeuedSpans = null;

        public SpanEventHandler() {
            baos = new ByteArrayOutputStream();
            streamProtocol = protocolFactory.getProtocol
                    (new TIOStreamTransport(baos));

            dequeuedSpans = new ArrayList<LogEntry>(MAX_SPAN_BATCH_SIZE);

            startClient();
        }

        /**
         * 所有的Trace在这里处理
         *
         * @param event 事件数据
         * @param seq   序列
         * @throws Exception
         */
        @Override
        public void onEvent(final SpanEvent event, long seq, boolean endOfBatch) throws Exception {

            // need to flush if this is the end of the batch, or if the batch is full
            boolean flush = endOfBatch || dequeuedSpans.size() == (MAX_SPAN_BATCH_SIZE - 1);

            // The size is checked before this event is added, so a size of 99 means this is the
            // 100th entry. With 250 events queued at once, batches go out as 100, 100, then 50 at
            // endOfBatch.
            Span htraceSpan = event.getSpan();

            com.twitter.zipkin.gen.Span zipkinSpan = converter.toZipkinSpan(htraceSpan);

            baos.reset();
            zipkinSpan.write(streamProtocol);
            // Scribe carries strings, so the Thrift bytes are Base64-encoded under the zipkin
            // category.
            LogEntry logEntry = new LogEntry(CATEGORY, Base64.encodeBase64String(baos.toByteArray()));

            dequeuedSpans.add(logEntry);

            if (flush) {
                try {
                    if (scribeClient == null) {
                        startClient();
                    }
                    // The whole batch goes out in one Scribe call.
                    scribeClient.Log(dequeuedSpans);
                } catch (Exception e) {
                    // On any failure the batch is dropped, not retried, and the client is closed
                    // so the next flush opens a fresh connection. The half-second sleep stalls the
                    // handler thread, which spaces out retries while the collector is down.
                    LOG.error("Error when writing to the zipkin collector: " + collectorHostname + ":" + collectorPort + ". "
                            + "Drop " + dequeuedSpans.size() + " span(s).");
                    LOG.error("SpanEventHandler:onEvent", e);
                    closeClient();  // 关闭客户端
                    try {
                        Thread.sleep(500L); // 延时
                    } catch (InterruptedException ex) {
                    }
                } finally {
                    dequeuedSpans.clear();
                }
            }
        }

        /**
         * Called by the handler after send failures and by close on shutdown.
         */
        void closeClient() {
            if (scribeClient != null) {
                scribeClient.getInputProtocol().getTransport().close();
                scribeClient = null;
            }

        }

        /**
         * Builds a Thrift framed transport over a socket to the configured collector host and
         * port, only when no client exists.
         */
        private void startClient() {
            if (scribeClient == null) {
                TTransport transport =
                        new TFramedTransport(
                                new TSocket(collectorHostname,
                                        collectorPort));
                try {
                    transport.open();
                } catch (TTransportException e) {
                    e.printStackTrace();
                }
                TProtocol protocol = protocolFactory.getProtocol(transport);  // 设置协议
                scribeClient = new Scribe.Client(protocol);  // 客户端初始化
            }
        }

    }

}
