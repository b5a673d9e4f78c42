/*
 * Finds the client address and requested host of a servlet request, preferring proxy headers over
 * the values from the connection itself.
 */
package cn.com.pellevio.ec.fw.common.util;

import javax.servlet.http.HttpServletRequest;

public final class HttpProxyUtils {
    
    private HttpProxyUtils() {
    }

    public static String getRealRemoteAddr(HttpServletRequest request) {
        String xForwardedForVal = request.getHeader("x-forwarded-for");
        if (StringUtils.isNotEmpty(xForwardedForVal)) {
            String[] forwardeds = xForwardedForVal.split(",");
            return forwardeds[0].trim();
        }
        String xRealIp = request.getHeader("x-real-ip");
        if (StringUtils.isNotEmpty(xRealIp)) {
            return xRealIp.trim();
        }
        return request.getRemoteAddr();
    }

    public static String getRealRemoteHost(HttpServletRequest request) {
        String host = request.getHeader("host");
        if (StringUtils.isNotEmpty(host)) {
            // The Host header is returned as sent, including any port.
            return host;
        }
        return request.getRemoteHost();
    }
}
