/*
 * Supplies the empty SpanEvent objects that the Disruptor preallocates into each ring slot, which
 * receiveSpan later refills.
 */
package cn.com.pellevio.ec.fw.common.trace.receiver;

import com.lmax.disruptor.EventFactory;

public class SpanEventFactory implements EventFactory<SpanEvent> {

    @Override
    public SpanEvent newInstance() {
        return new SpanEvent();
    }
}
