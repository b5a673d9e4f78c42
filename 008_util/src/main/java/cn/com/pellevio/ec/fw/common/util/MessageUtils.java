/*
 * Keeps an in-memory map of message texts keyed by message ID, filled once when the class loads
 * from all .properties files under a msg folder on the classpath. Callers look texts up by ID,
 * optionally filling MessageFormat placeholders. Business exceptions are turned into text by using
 * their error code as the ID.
 */
package cn.com.pellevio.ec.fw.common.util;

import cn.com.pellevio.ec.fw.common.exception.BusinessException;
import cn.com.pellevio.ec.fw.common.exception.SystemException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class MessageUtils {

    private static final String DEFAULT_MESSAGE_CLASSPATH = "msg";
    private static final Map<String, String> msgMap = new ConcurrentHashMap<>();

    // Loads every properties file under the message classpath folder into one map
    static {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try {
            // The classpath*: prefix searches every classpath root and jar, and ** also matches
            // nested subfolders.
            Resource[] resources = resolver.getResources("classpath*:" + DEFAULT_MESSAGE_CLASSPATH + "/**/*.properties");
            for (Resource resource : resources) {
                Properties properties = new Properties();
                try (InputStream input = resource.getInputStream()) {
                    properties.load(input);
                }
                for (Object key : properties.keySet()) {
                    // When the same key occurs in several files, the file read last wins, in
                    // whatever order the resolver returned the resources.
                    msgMap.put((String)key, properties.getProperty((String)key));
                }
            }
        } catch (IOException e) {
            // Throwing from a static initializer makes class initialization fail, so every later
            // use of this class also fails.
            throw new SystemException(e.getMessage(), e);
        }
    }

    public static final String getMessage(final String messageId) {
        // Unknown IDs give null, not an exception.
        return msgMap.get(messageId);
    }

    public static final String getMessage(final String messageId, final Object... parms) {
        String errorMsg = getMessage(messageId);
        if (errorMsg != null) {
            // For example, "Value {0} exceeds {1}" with arguments 5 and 10 gives "Value 5 exceeds
            // 10"; single quotes in the text act as MessageFormat escapes.
            return MessageFormat.format(errorMsg, parms);
        }
        return null;
    }

    public static final String getMessageFromBusinessException(BusinessException businessException) {
        // No arguments are passed, so any placeholders in the message stay as literal text.
        return getMessage(businessException.getErrorCode());
    }

}
