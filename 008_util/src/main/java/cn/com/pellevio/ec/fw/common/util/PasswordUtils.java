package cn.com.pellevio.ec.fw.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class PasswordUtils {

    private PasswordUtils() {
    }

    /**
     * SHA-256 of the salt followed by the password's UTF-8 bytes, as lowercase hex.
     */
    public static String digest(String password, byte[] salt) {
        MessageDigest digest = DigestUtils.getSha256Digest();
        digest.update(salt);
        return Hex.encodeHexString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
    }
}
