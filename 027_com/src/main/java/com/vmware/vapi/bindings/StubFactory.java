package com.vmware.vapi.bindings;

import com.vmware.vapi.ClassLoaderUtil;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vim.sso.client.SamlToken;

import java.lang.reflect.Constructor;
import java.security.PrivateKey;

/**
 * StubFactory is responsible for creating vAPI
 * stubs which implement vAPI services on client side.
 *
 */
public final class StubFactory {
    /**
     * A stub is found by name: "pkg.HostService" maps to "pkg.HostStub".
     */
    private static final String IFACE_SUFFIX = "Service";
    private static final String STUB_SUFFIX = "Stub";

    private ProtocolConnection protocolConn;

    /**
     * Creates a new instance.
     *
     * @param protocolConn vAPI protocol connection
     */
    public StubFactory(ProtocolConnection protocolConn) {
        if (protocolConn == null) {
            // Rejected here so no stub is ever created without a connection.
            throw new IllegalArgumentException("protocolConnection is requried");
        }
        this.protocolConn = protocolConn;
    }

    /**
     * Creates a vAPI stub implementing the given vAPI service. The resulting
     * instance can be used to call service methods on the server side.
     *
     * @param vapiIface vAPI service
     * @return Stub object
     */
    public <T extends Service> T createStub(Class<T> vapiIface) {
        return createStub(vapiIface, null, null);
    }

    /**
     * Creates a vAPI stub implementing the given vAPI service using the
     * provided {@link SamlToken} and corresponding {@link PrivateKey}.
     * The resulting instance can be used to call service methods on the
     * server side.
     *
     * @param vapiIface vAPI service
     * @param token {@link SamlToken}
     * @param privateKey {@link PrivateKey}
     * @return Stub object
     */
    public <T extends Service> T createStub(Class<T> vapiIface,
                                            SamlToken token,
                                            PrivateKey privateKey) {
        if (vapiIface == null) {
            throw new IllegalArgumentException("vapiIface is required");
        }
        if (!vapiIface.isInterface()) {
            throw new IllegalArgumentException("vapiIface must represent Java interface");
        }

        String implClassName = resolveStubClassName(vapiIface);
        try {
            ClassLoader cl = ClassLoaderUtil.getServiceClassLoader();
            // checked class casts
            Class<?> implClass = cl.loadClass(implClassName);
            // Both type checks run before any constructor is called, so a mismatched class is
            // never instantiated.
            if (!vapiIface.isAssignableFrom(implClass)) {
                throw new RuntimeException("Found stub implementation class which " +
                        "doesn't implement requested interface: " + vapiIface.getName());
            }
            if (!Stub.class.isAssignableFrom(implClass)) {
                throw new RuntimeException("Found stub implementation class which " +
                        "doesn't extend " + com.vmware.vapi.bindings.Stub.class.getName());
            }

            T result;
            // The token constructor is used only when both token and key are given. If only one is
            // passed, the plain constructor is used and it is ignored.
            if (token != null && privateKey != null) {
            	// getConstructor finds public constructors only, so stub classes must declare this
            	// signature as public.
            	Constructor<?> ctor = implClass.getConstructor(
            			ProtocolConnection.class,
            			SamlToken.class,
            			PrivateKey.class);
            	ctor.setAccessible(true);
            	result = vapiIface.cast(ctor.newInstance(protocolConn, token, privateKey));
            } else {
            	Constructor<?> ctor = implClass.getConstructor(ProtocolConnection.class);
            	ctor.setAccessible(true);
            	result = vapiIface.cast(ctor.newInstance(protocolConn));
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static String resolveStubClassName(Class<?> vapiIface) {
        String ifaceName = vapiIface.getName();
        // Names without the "Service" suffix are rejected before any class is loaded.
        if (!ifaceName.endsWith(IFACE_SUFFIX)) {
            throw new IllegalArgumentException("unexpected vapiIface");
        }
        // For "pkg.HostService", 15 - 7 = 8, which keeps "pkg.Host" and gives "pkg.HostStub".
        int endIndex = ifaceName.length() - IFACE_SUFFIX.length();
        return ifaceName.substring(0, endIndex) + STUB_SUFFIX;
    }
}
