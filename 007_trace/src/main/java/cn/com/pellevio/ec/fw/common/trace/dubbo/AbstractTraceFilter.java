/*
 * Base for the Dubbo trace filters. Each instance reads its trace switch and process-name prefix
 * once, from the classpath bundle conf.fw-trace.
 */
package cn.com.pellevio.ec.fw.common.trace.dubbo;

import com.alibaba.dubbo.rpc.Filter;

import java.util.ResourceBundle;

public abstract class AbstractTraceFilter implements Filter {

    protected final boolean traceEnabled;
    protected final String traceProcessPrefix;


    public AbstractTraceFilter() {

        ResourceBundle resource = ResourceBundle.getBundle("conf.fw-trace");

        // A missing bundle or key throws MissingResourceException from this constructor. Any value
        // other than "true" (ignoring case) turns tracing off.
        traceEnabled = Boolean.parseBoolean(resource.getObject("trace.enabled").toString());
        traceProcessPrefix = resource.getString("trace.process.prefix");
    }

}
