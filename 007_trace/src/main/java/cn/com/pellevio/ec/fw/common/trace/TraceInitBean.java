/*
 * Hooks an HTrace span receiver that sends spans to a Zipkin collector into the Spring bean
 * lifecycle. Spring injects the four settings through the setters. afterPropertiesSet then builds
 * a configuration map from them and the local host, configures a ZipkinSpanRingBufferReceiver and
 * registers it with Trace. destroy later closes that receiver. When tracing is disabled, nothing
 * is created or registered.
 */
package cn.com.pellevio.ec.fw.common.trace;

import cn.com.pellevio.ec.fw.common.trace.receiver.ZipkinSpanRingBufferReceiver;
import cn.com.pellevio.ec.fw.common.trace.util.TraceUtils;

import java.util.HashMap;
import java.util.Map;

import org.cloudera.htrace.HTraceConfiguration;
import org.cloudera.htrace.Trace;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class TraceInitBean implements InitializingBean, DisposableBean {

    private boolean traceEnabled;
    private String zipKinCollectorAddress;
    private String zipkinCollectorPort;
    private String zipkinTracedServicePort;

    private ZipkinSpanRingBufferReceiver zipKinSpanreceiver;


    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setZipKinCollectorAddress(String zipKinCollectorAddress) {
        this.zipKinCollectorAddress = zipKinCollectorAddress;
    }

    public void setZipkinCollectorPort(String zipkinCollectorPort) {
        this.zipkinCollectorPort = zipkinCollectorPort;
    }

    public void setZipkinTracedServicePort(String zipkinTracedServicePort) {
        this.zipkinTracedServicePort = zipkinTracedServicePort;
    }

    /**
     * Runs after every setter, so the fields are set by now. The two ports stay strings in the
     * map, and the receiver reads them back with getInt.
     */
    public void afterPropertiesSet() throws Exception {
        if (traceEnabled) {

            Map<String, String> configMap = new HashMap<String, String>();

            configMap.put("zipkin.collector-hostname", zipKinCollectorAddress);
            configMap.put("zipkin.collector-port", zipkinCollectorPort);
            // The traced-service hostname comes from TraceUtils.getHost rather than from an
            // injected property.
            configMap.put("zipkin.traced-service-hostname", TraceUtils.getHost());
            configMap.put("zipkin.traced-service-port", zipkinTracedServicePort);

            HTraceConfiguration hconf = HTraceConfiguration.fromMap(configMap);

            zipKinSpanreceiver = new ZipkinSpanRingBufferReceiver();
            zipKinSpanreceiver.configure(hconf);
            // Registration comes after configure, so the receiver's disruptor is already running
            // when Trace starts handing it spans.
            Trace.addReceiver(zipKinSpanreceiver);
        }
    }

    public void destroy() throws Exception {
        // 未启用trace时receiver不会被创建
        if (zipKinSpanreceiver != null) {
            zipKinSpanreceiver.close();
        }
    }
}
