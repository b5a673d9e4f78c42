package cn.com.pellevio.ec.fw.common.trace.receiver;

import org.cloudera.htrace.Span;

/**
 * One ring buffer slot, holding the span handed to the receiver.
 */
public class SpanEvent {

    private Span span;

    public Span getSpan() {
        return span;
    }

    public void setSpan(Span span) {
        this.span = span;
    }
}
