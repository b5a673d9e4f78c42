/*
 * Exercises the date, file, proxy-header, message and password helpers directly, one test per
 * helper, with no shared state.
 */
package cn.com.pellevio.ec.fw.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.pellevio.ec.fw.common.exception.BusinessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class UtilsTest {

    @Test
    public void dateFormatsAndParsesWithPattern() {
        // A leap day parsed without seconds; formatDateTime then prints the seconds as 00, and
        // null gives an empty string.
        Date date = DateUtils.parse("2024-02-29 13:05", "yyyy-MM-dd HH:mm");
        assertEquals("20240229", DateUtils.format(date, "yyyyMMdd"));
        assertEquals("2024-02-29 13:05:00", DateUtils.formatDateTime(date));
        assertEquals("", DateUtils.formatDateTime(null));
    }

    @Test
    public void fileCopiesStreamToTemp() throws Exception {
        File dir = Files.createTempDirectory("utils").toFile();
        File copy = FileUtils.copyToTemp(new ByteArrayInputStream(new byte[] {1, 2, 3}), ".bin", dir);
        assertEquals(dir, copy.getParentFile());
        assertTrue(copy.getName().endsWith(".bin"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        // Without a directory argument the temp file still keeps the given suffix.
        assertTrue(FileUtils.createTemp(".x").getName().endsWith(".x"));
    }

    @Test
    public void proxyHeadersComeBeforeThePeer() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("10.9.9.9");
        request.setRemoteHost("peer");
        assertEquals("10.9.9.9", HttpProxyUtils.getRealRemoteAddr(request));
        // With no host header, the remote host falls back to the peer name.
        request.removeHeader("host");
        assertEquals("peer", HttpProxyUtils.getRealRemoteHost(request));
        // The x-real-ip value is trimmed; x-forwarded-for then wins over it, taking its first
        // entry, 10.0.0.1.
        request.addHeader("x-real-ip", " 10.0.0.2 ");
        assertEquals("10.0.0.2", HttpProxyUtils.getRealRemoteAddr(request));
        request.addHeader("x-forwarded-for", "10.0.0.1, 10.0.0.3");
        assertEquals("10.0.0.1", HttpProxyUtils.getRealRemoteAddr(request));
        request.addHeader("host", "shop.example");
        assertEquals("shop.example", HttpProxyUtils.getRealRemoteHost(request));
    }

    @Test
    public void messagesComeFromEveryPropertiesFileUnderMsg() {
        assertEquals("Order A1 missing", MessageUtils.getMessage("E001", "A1"));
        // Arguments fill the numbered placeholders, so 0 prints as 0; an unknown key gives null.
        assertEquals("Stock of pen is 0", MessageUtils.getMessage("E002", "pen", 0));
        assertNull(MessageUtils.getMessage("NONE", "A1"));
        // From a BusinessException the pattern comes back unformatted, with {0} left in place.
        assertEquals("Order {0} missing", MessageUtils.getMessageFromBusinessException(new BusinessException("E001")));
    }

    @Test
    public void passwordDigestIsHexSha256OfSaltThenPassword() throws Exception {
        // The expected hex pins both the order, salt before password, and the UTF-8 encoding of a
        // non-ASCII password.
        assertEquals("fda3638bf64d8e3e84ea3ef9ca1e6da8dc6e2db01a4c5ca8c4864893fc55d38b",
                PasswordUtils.digest("\u5bc6\u7801", "salt".getBytes("UTF-8")));
    }
}
