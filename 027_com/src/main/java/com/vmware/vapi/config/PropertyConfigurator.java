/*
 * Builds an ApiProvider and a list of ProtocolHandlers from a flat Properties table, forming each
 * key by joining an optional prefix and a name with a dot. Provider creation loads the class named
 * by provider.type, constructs it with provider.name, then fills it. A LocalProvider gets the
 * classes listed in local.interfaces. An aggregator gets those as local interfaces, plus one
 * remote child per name in aggregator.children, each reached over a connection that is opened
 * before registration. Protocol handlers are built one per listed name and share SSL keystore
 * settings that are read once.
 */
package com.vmware.vapi.config;

import com.vmware.vapi.ClassLoaderUtil;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.protocol.ProtocolFactory;
import com.vmware.vapi.protocol.ProtocolHandler;
import com.vmware.vapi.provider.ApiInterface;
import com.vmware.vapi.provider.aggregator.AggregatingApiProvider;
import com.vmware.vapi.provider.local.LocalProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Provides utilities to configure vApi using property-style configuration.
 */
public class PropertyConfigurator implements Configurator {

    /**
     * The configuration table; every lookup reads it at create time and nothing in this class
     * writes to it.
     */
    private Properties props;
    /** Logger used to log debugging information*/
    final static Logger logger = Logger.getLogger(PropertyConfigurator.class);

    /**
     * Initialize the configuration object with the given property object.
     *
     * @param properties The instance of properties representing the service.
     */
    public PropertyConfigurator(Properties properties) {
        // Only the reference is kept, so changes made to the Properties object before a create
        // call are seen by that call.
        this.props = properties;
    }

    @Override
    public ApiProvider createApiProvider() {
        // An empty prefix makes getPropertyName return names unchanged, so the keys read are plain
        // ones such as provider.type.
        return createApiProvider("");
    }

    @Override
    public List<ProtocolHandler> createProtocolHandlers() {
        // The handler names come from the required key protocols, with no prefix.
        return createProtocolHandlers("", "protocols");
    }

    /**
     * Create an api provider with the given property prefix.
     *
     * @param propPrefix A prefix for each of the properties to be used to
     * create the vapi framework. If null or empty, there will be no prefix.
     * Otherwise, each of the property names will be prepended with the prefix
     * + '.'.
     * @return {@link ApiProvider}
     */
    private ApiProvider createApiProvider(String propPrefix) {
        // createEmptyProvider reads provider.type and provider.name; the runtime type of the
        // result then selects the init path, and any ApiProvider that is neither kind is rejected
        // even though it was already constructed.
        ApiProvider provider = createEmptyProvider(propPrefix);

        // The aggregator check runs first, so a class that is both kinds gets the aggregator
        // setup.
        if (provider instanceof AggregatingApiProvider) {
            initAggregator((AggregatingApiProvider) provider, propPrefix);
        } else if (provider instanceof LocalProvider) {
            initLocalProvider((LocalProvider) provider, propPrefix);
        } else {
            throw new IllegalArgumentException("Unsupported provider "
                                               + "type: "
                                               + provider.getClass().getCanonicalName());
        }

        return provider;
    }

    /**
     * Throws IllegalArgumentException when provider.type is absent or blank, or when Class.forName
     * cannot load it; the class is resolved through Class.forName, not through the service class
     * loader that loadInterfaceByClass uses.
     */
    private Class<?> getProviderClass(String propPrefix) {
        String providerClassName = getRequiredProperty(propPrefix,
                                                    PROPERTY_PROVIDER_TYPE);
        try {
            return Class.forName(providerClassName);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not load provider "
                                               + "class "
                                               + providerClassName, ex);
        }
    }

    /**
     * Creates the provider but does not add any interfaces to it.
     */
    private ApiProvider createEmptyProvider(String propPrefix) {
        // provider.name is optional; when it is absent, null is passed to the constructor.
        String name = getProperty(propPrefix, PROPERTY_PROVIDER_NAME);
        final Class<?> providerClass = getProviderClass(propPrefix);

        Constructor<?> ctor;
        try {
            // getConstructor finds only a public constructor taking a single String.
            ctor = providerClass.getConstructor(String.class);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not find "
                                               + "constructor which takes "
                                               + "provider name for "
                                               + "provider of class "
                                               + providerClass.getCanonicalName());
        }
        Object obj;
        try {
            // An exception thrown inside the constructor arrives wrapped by reflection and is
            // passed on as the cause.
            obj = ctor.newInstance(name);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not instantiate "
                                               + "provider of class "
                                               + providerClass.getCanonicalName(),
                                               ex);
        }

        if (obj instanceof ApiProvider) {
            return (ApiProvider) obj;
        }
        throw new IllegalArgumentException("Provider of class "
                                           + providerClass.getCanonicalName()
                                           + "is not instance of "
                                           + "ApiProvider.");
    }

    private void initLocalProvider(LocalProvider localProvider,
                                   String propPrefix) {
        // An absent local.interfaces key yields an empty list, so a LocalProvider with no
        // interfaces is accepted.
        List<ApiInterface> ifaces = createApiInterfaces(propPrefix,
                                                        PROPERTY_LOCAL_INTERFACES);
        for (ApiInterface i : ifaces) {
            localProvider.addInterface(i);
        }
    }

    private List<ApiInterface> createApiInterfaces(String propPrefix, String listPropName) {
        List<ApiInterface> ifaces = new ArrayList<ApiInterface>();

        // Absence gives an empty list, but a present empty value splits into one empty name, and
        // loading that name fails with IllegalArgumentException.
        String namesList = getProperty(propPrefix, listPropName);

        if (namesList == null) {
            return ifaces;
        }
        // Order is kept and duplicates give separate instances; for example "a.B, c.D" yields two
        // entries, and loadInterfaceByClass strips the space before c.D.
        for (String className : namesList.split(",")) {
            ApiInterface i = loadInterfaceByClass(className);
            ifaces.add(i);
        }
        return ifaces;
    }

    private static ApiInterface loadInterfaceByClass(String className) {
        className = className.trim();
        try {
            // Interfaces are loaded through the service class loader, so they may come from a
            // different class path than the provider class.
            ClassLoader cl = ClassLoaderUtil.getServiceClassLoader();

            Class<?> clazz = cl.loadClass(className);
            // asSubclass throws ClassCastException for a class that is not an ApiInterface; the
            // catch below reports that as IllegalArgumentException.
            Class<? extends ApiInterface> ifaceClass = clazz.asSubclass(ApiInterface.class);

            // Needs an accessible no-argument constructor.
            return ifaceClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to load service of class "
                                               + className, e);
        }
    }

    private void initAggregator(AggregatingApiProvider aggregator,
                                String propPrefix) {
        // Local interfaces are registered before any remote child is connected.
        registerLocalServices(aggregator, propPrefix);
        registerRemoteServices(aggregator, propPrefix);
    }

    private void registerLocalServices(AggregatingApiProvider aggregator,
                                       String propPrefix) {
        List<ApiInterface> ifaces = createApiInterfaces(propPrefix, PROPERTY_LOCAL_INTERFACES);
        for (ApiInterface iface : ifaces) {
            aggregator.registerLocalInterface(iface);
        }
    }

    private void registerRemoteServices(AggregatingApiProvider aggregator,
                                        String propPrefix) {
        // This key is read directly from props without the prefix, unlike the keys in the rest of
        // this class.
        String aggregatorChildren = props.getProperty(PROPERTY_AGGREGATOR_CHILDREN);
        if (aggregatorChildren == null) {
            return;
        }
        // For "a, b,," split drops the trailing empty strings, leaving "a" and " b";
        // registerRemoteService trims " b" and skips any empty entries in between.
        String children[] = aggregatorChildren.split(",");

        // One factory serves every child in the list.
        ProtocolFactory pFac = new ProtocolFactory();
        for (String child: children) {
            registerRemoteService(aggregator, propPrefix, child, pFac);
        }
    }

    /**
     * Initiate connection(insecure or secure based on property) and
     * register the returned {@link ApiProvider} with the aggregator
     * @param aggregator The {@link AggregatingApiProvider} instance
     * @param propPrefix The property prefix
     * @param child The unique name of the child {@link ApiProvider} to be registered
     */
    private void registerRemoteService(AggregatingApiProvider aggregator,
                                       String propPrefix,
                                       String child,
                                       ProtocolFactory pFac) {
        // Blank entries such as the middle one in "a,,b" are ignored rather than treated as
        // errors.
        child = child.trim();
        if (child.isEmpty()) {
            return;
        }
        // With an empty prefix and child "x", this gives "aggregator.child.x", so the protocol key
        // is "aggregator.child.x.protocol" and the args key is "aggregator.child.x.args".
        String childPrefix = getPropertyName(propPrefix, PROPERTY_CHILD + child);
        String protocol = getRequiredProperty(childPrefix, PROPERTY_CHILD_PROTOCOL);
        String args = getProperty(childPrefix, PROPERTY_CHILD_PROTOCOL_ARGS);

        // Extract ssl property if available
        String ssl = getProperty(childPrefix, PROPERTY_CHILD_PROTOCOL_SSL);
        // The key is built by hand here; childPrefix is never empty, so for child "x" this reads
        // "aggregator.child.x.protocol.keystore.path".
        String keyStorePath = props.getProperty(childPrefix + '.'
                                                + PROPERTY_CHILD_PROTOCOL_KEYSTORE_PATH);
        String keyStorePwd = props.getProperty(childPrefix + '.'
                                              + PROPERTY_CHILD_PROTOCOL_KEYSTORE_PASSWORD);

        ProtocolConnection conn = null;
        // The match ignores case: "TRUE" selects a secure connection, an absent value or "false"
        // an insecure one, and any other value is rejected.
        if (ssl != null && ssl.equalsIgnoreCase("true")) {
            KeyStore keystore = loadSSLKeystore(keyStorePath, keyStorePwd);
            // null here means the keystore could not be created and loaded.
            if (null == keystore) {
                throw new RuntimeException("Error Loading keystore");
            }
            conn = pFac.getConnection(protocol, args, keystore);
        } else if (ssl == null || ssl.equalsIgnoreCase("false")) {
            conn = pFac.getInsecureConnection(protocol, args);
        } else {
            throw new RuntimeException("Invalid ssl argument");
        }

        // A null connection from the factory is reported as an unsupported protocol type.
        if (conn == null) {
            throw new IllegalArgumentException("Unable to get connection for "
                                               + "protocol type "
                                               + protocol);
        }
        // connect is called before getApiProvider, and the provider is registered under the
        // trimmed child name.
        conn.connect();

        aggregator.registerProvider(conn.getApiProvider(), child);
    }

    /**
     * Load the keystore with given keyStore pwd
     * @param keyStorePath The file path to the key store
     * @param keyStorePwd The password
     * @return The keyStore, or null if it could not be created and loaded
     */
    private KeyStore loadSSLKeystore(final String keyStorePath,
                                     final String keyStorePwd) {
        // A missing path or password throws at once; after that, every load failure is logged and
        // null is returned, and the caller turns null into an error.
        KeyStore keystore = null;
        FileInputStream keyStoreStream = null;

        if (null == keyStorePath) {
            throw new RuntimeException("keystorepath not specified");
        }

        if (null == keyStorePwd) {
            throw new RuntimeException("keystorepassword not specified");
        }

        try {
            // getDefaultType comes from the JVM's keystore.type security setting.
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStoreStream = new FileInputStream(keyStorePath);
            keystore.load(keyStoreStream, keyStorePwd.toCharArray());
        } catch (KeyStoreException e) {
            // Only getInstance throws KeyStoreException here, so keystore is still null in this
            // branch.
            logger.error("Error getting instance of KeyStore", e);
        } catch (FileNotFoundException e) {
            logger.error("KeyStore file not found", e);
            keystore = null;
        } catch (NoSuchAlgorithmException e) {
            logger.error("Unknown algorithm specified for keyStore", e);
            keystore = null;
        } catch (CertificateException e) {
            logger.error("Certificate error while loading keyStore", e);
            keystore = null;
        } catch (IOException e) {
            logger.error("Error while creating and loading keyStore", e);
            keystore = null;
        } finally {
            // The stream is closed on every path; if the FileInputStream was never created it is
            // still null and is skipped.
            closeInputStream(keyStoreStream);
        }

        return keystore;
    }

    /**
     * A close failure is logged at debug level and swallowed, so it cannot replace the keystore
     * result or an exception already in flight.
     */
    private static void closeInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            logger.debug("Failed to close inputStream");
        }
    }

    private List<ProtocolHandler> createProtocolHandlers(String propPrefix,
                                                         String listPropName) {
        List<ProtocolHandler> handlers = new ArrayList<ProtocolHandler>();

        // Names are trimmed. Example: with an empty prefix, both "rest" and " rest" give handler
        // keys under "protocol.rest".
        String[] names = getRequiredProperty(propPrefix, listPropName).split(",");
        // These SSL settings are read once under the outer prefix and passed to every handler;
        // each may be null.
        String keystore = getProperty(propPrefix, SSL_KEYSTORE_PATH);
        String password = getProperty(propPrefix, SSL_PASSWORD);
        String keyPassword = getProperty(propPrefix, SSL_KEYPASSWORD);

        for (String p : names) {
            // Unlike aggregator children, blank names are not skipped; a blank entry gives the
            // prefix "protocol." and then fails on its missing rpc key.
            String prefix = getPropertyName(propPrefix, PROTOCOL + p.trim());
            ProtocolHandler e
                    = createProtocolHandler(prefix, keystore, password,
                                            keyPassword);
            handlers.add(e);
        }
        return handlers;
    }

    private ProtocolHandler createProtocolHandler(String propPrefix,
                                                  String keystore,
                                                  String password,
                                                  String keypassword) {
        // For prefix "protocol.rest" and rpc value "json", the keys read next are
        // "protocol.rest.rpc.json.args" and "protocol.rest.rpc.json.secureargs".
        String rpcProtocol = getRequiredProperty(propPrefix, RPC);
        String args = getProperty(propPrefix, RPC_ + rpcProtocol + ARGS);
        String secureArgs =
                getProperty(propPrefix, RPC_ + rpcProtocol + SECUREARGS);
        // ssl is read per handler, e.g. "protocol.rest.ssl", while the keystore settings stay
        // shared.
        String ssl = getProperty(propPrefix, SSL);
        ProtocolHandler curr = null;

        ProtocolFactory pFac = new ProtocolFactory();
        if (ssl != null && ssl.equalsIgnoreCase("true")) {
            curr = pFac.getProtocolHandler(rpcProtocol, args,
                                           secureArgs, keystore,
                                           password, keypassword);
        } else if (ssl == null || ssl.equalsIgnoreCase("false")) {
            // The insecure path uses only args; secureArgs and the keystore settings are ignored.
            curr = pFac.getInsecureProtocolHandler(rpcProtocol, args);
        } else {
            throw new RuntimeException("Invalid ssl argument. Expecting " +
                    "true or false");
        }
        return curr;
    }

    /**
     * Create full property name, given a property name and possibly a prefix.
     *
     *
     * @param prefix The property prefix. If null or empty, then there is no
     * prefix.
     * @param name The name of the property
     * @return The full property name which will be the prefix prepended to the
     * name.
     */
    static String getPropertyName(String prefix, String name) {
        // For example, ("a", "b") gives "a.b", while a null or empty prefix gives "b".
        return ((prefix == null) || prefix.isEmpty()) ? name : prefix + '.'
               + name;
    }

    /**
     * A value made only of whitespace counts as missing; a value that passes is returned
     * untrimmed.
     */
    private String getRequiredProperty(String propPrefix, String propName) {
        String name = getPropertyName(propPrefix, propName);
        String value = props.getProperty(name, null);

        if ((value == null) || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing property "
                                               + name);
        }

        return value;
    }

    private String getProperty(String propPrefix, String propName) {
        return getProperty(propPrefix, propName, null);
    }

    private String getProperty(String propPrefix, String propName,
                               String defaultValue) {
        // Properties.getProperty looks in the table's default Properties before it falls back to
        // defaultValue.
        return props.getProperty(
                getPropertyName(propPrefix, propName), defaultValue);
    }
    // Supported property names
    // Provider properties
    private static final String PROPERTY_PROVIDER_TYPE = "provider.type";
    private static final String PROPERTY_PROVIDER_NAME = "provider.name";
    private static final String PROPERTY_LOCAL_INTERFACES = "local.interfaces";
    // Aggregator properties
    private static final String PROPERTY_AGGREGATOR_CHILDREN
                                        = "aggregator.children";
    /**
     * This name ends with a dot and the child name is appended to it directly.
     */
    private static final String PROPERTY_CHILD = "aggregator.child.";
    private static final String PROPERTY_CHILD_PROTOCOL = "protocol";
    private static final String PROPERTY_CHILD_PROTOCOL_ARGS = "args";
    /**
     * These child keys are relative to the child prefix, not to the outer prefix.
     */
    private static final String PROPERTY_CHILD_PROTOCOL_SSL = "protocol.ssl";
    private static final String PROPERTY_CHILD_PROTOCOL_KEYSTORE_PATH = "protocol.keystore.path";
    private static final String PROPERTY_CHILD_PROTOCOL_KEYSTORE_PASSWORD = "protocol.keystore.password";
    // Property to enable ssl
    private static final String SSL  = "ssl";
    // Supported protocol properties
    private static final String PROTOCOL = "protocol.";
    /**
     * These three SSL keys sit under the outer prefix and are shared by all protocol handlers.
     */
    private static final String SSL_PASSWORD = "ssl" + '.' + "password";
    private static final String SSL_KEYPASSWORD = "ssl" + '.' + "keypassword";
    private static final String SSL_KEYSTORE_PATH = "ssl" + '.' + "keystore";
    private static final String RPC = "rpc";
    /**
     * RPC_ and ARGS or SECUREARGS wrap the rpc protocol name, as in "rpc.json.args".
     */
    private static final String RPC_ = "rpc" + '.';
    private static final String ARGS = ".args";
    private static final String SECUREARGS = ".secureargs";

}
