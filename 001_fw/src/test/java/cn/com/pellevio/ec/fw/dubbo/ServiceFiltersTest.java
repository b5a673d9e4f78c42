/*
 * Starts real Dubbo providers and consumers on loopback, each given a filter set by name, and
 * checks what those filters carry across calls. exportServices picks a free port, exports Back,
 * Front and Thrower on it without a registry, then builds direct-URL references. Front's
 * implementation calls Back through the back reference, so one call to Front makes a second,
 * nested service call. The tests read the id that each hop saw and check how thrown exceptions
 * reach the caller.
 */
package cn.com.pellevio.ec.fw.dubbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.pellevio.ec.fw.common.exception.BusinessException;
import cn.com.pellevio.ec.fw.common.exception.SystemException;

import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcContext;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filters in real Dubbo calls over the dubbo protocol on loopback, chosen by their names.
 */
public class ServiceFiltersTest {

    public interface Front {
        String call();
    }

    public interface Back {
        String id();
    }

    public interface Thrower {
        void fail(boolean business) throws BusinessException, SystemException;
    }

    /**
     * Shared by every export and reference, so all of them belong to one application.
     */
    private static final ApplicationConfig APPLICATION = new ApplicationConfig("fw-test");
    private static int port;
    private static Front front;
    private static Thrower thrower;
    private static Back back;

    @BeforeClass
    public static void exportServices() throws Exception {
        // Stops Dubbo from opening its QoS command port, so only the service port is bound.
        APPLICATION.setQosEnable(false);
        // Port 0 asks the OS for a free port. The socket is closed at once so that Dubbo can bind
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Back has no explicit filter and returns the id it received as a call attachment.
        export(Back.class, () -> RpcContext.getContext().getAttachment(ServiceConsumerFilter.RPC_UNIQUE_CONTEXT_ID), null);
        // Returns the id in Front's own context, a bar, and then what Back saw. back is read only
        // at call time, so it may still be null while exporting.
        export(Front.class, () -> RpcContext.getContext().get(ServiceConsumerFilter.RPC_UNIQUE_CONTEXT_ID) + "|" + back.id(),
                "serviceProvider");
        export(Thrower.class, business -> {
            if (business) {
                throw new BusinessException("E001", "A1", 2);
            }
            throw new IllegalStateException("boom");
        }, "serviceProvider");
        // Front's reference uses webConsumer and Back's uses serviceConsumer, so the test expects
        // an id made at the web tier to be passed on by the nested call.
        back = refer(Back.class, "serviceConsumer");
        front = refer(Front.class, "webConsumer");
        thrower = refer(Thrower.class, null);
    }

    static <T> void export(Class<T> type, T impl, String filter) {
        ServiceConfig<T> service = new ServiceConfig<T>();
        service.setApplication(APPLICATION);
        // No registry is used: references reach the providers through the direct URLs built in
        // refer.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        service.setProtocol(protocol);
        service.setInterface(type);
        service.setRef(impl);
        service.setFilter(filter);
        service.export();
    }

    static <T> T refer(Class<T> type, String filter) {
        ReferenceConfig<T> reference = new ReferenceConfig<T>();
        reference.setApplication(APPLICATION);
        reference.setInterface(type);
        // The interface name forms the URL path, which picks one of the services sharing this
        // port.
        reference.setUrl("dubbo://127.0.0.1:" + port + "/" + type.getName());
        reference.setFilter(filter);
        reference.setCheck(false);
        return reference.get();
    }

    @Test
    public void requestIdFromWebTierReachesEveryService() {
        long before = System.currentTimeMillis();
        String[] ids = front.call().split("\\|");
        String pid = String.valueOf(ConfigUtils.getPid());
        assertEquals(ids[0], ids[1]);
        assertTrue(ids[0], ids[0].startsWith(pid));
        // With pid 42, "421000" leaves "1000", which must be a millisecond time taken during this
        // call.
        long time = Long.parseLong(ids[0].substring(pid.length()));
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void businessExceptionPassesUnchanged() {
        try {
            thrower.fail(true);
            fail();
        } catch (BusinessException ex) {
            assertEquals("E001", ex.getErrorCode());
            assertArrayEquals(new Object[] {"A1", 2}, ex.getAttachements());
        }
    }

    @Test
    public void otherExceptionBecomesSystemException() throws BusinessException {
        try {
            thrower.fail(false);
            fail();
        } catch (SystemException ex) {
            // The IllegalStateException is expected to arrive as a SystemException that keeps the
            // message "boom".
            assertEquals("boom", ex.getMessage());
        }
    }
}
