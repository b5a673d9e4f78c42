package cn.com.pellevio.ec.fw.common.trace.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Names this machine in process ids and Zipkin endpoints.
 */
public final class TraceUtils {

    private TraceUtils() {
    }

    /**
     * @return this machine's address, or null when it can't be resolved
     */
    public static InetAddress getHostInetAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    public static String getHost() {
        InetAddress address = getHostInetAddress();
        return address == null ? null : address.getHostAddress();
    }
}
