package com.vmware.vapi.bindings;

import com.vmware.vapi.ClassLoaderUtil;
import com.vmware.vapi.CoreException;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.provider.ApiInterface;
import com.vmware.vapi.provider.ApiMethod;
import com.vmware.vapi.provider.aggregator.AggregatingApiProvider;
import com.vmware.vapi.provider.aggregator.AggregatingApiProviderAware;
import com.vmware.vapi.provider.interposer.InterposerTarget;
import com.vmware.vapi.provider.interposer.InterposerTargetAware;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Common skeleton for ApiProvider implementations that provide a vAPI interface
 * with Java stubs and skeletons.
 */
public abstract class ApiInterfaceSkeleton implements ApiInterface, AggregatingApiProviderAware,
                                                      InterposerTargetAware {

    /** Methods */
    private final Map<MethodIdentifier, ApiMethod> methods = new HashMap<MethodIdentifier, ApiMethod>();
    /** Interface identifier */
    private final InterfaceIdentifier ifaceId;
    /** Interface Definition */
    private final InterfaceDefinition definition;
    /** TypeConverter */
    private final TypeConverter converter;

    /**
     * Constructor.
     *
     * @param iface Interface name
     * @param converter TypeConverter to use for interface methods
     */
    public ApiInterfaceSkeleton(String iface, TypeConverter converter) {
        this.ifaceId = new InterfaceIdentifier(iface);
        // This is a view of the method map's key set, so methods registered later by subclass
        // constructors still appear in the definition.
        this.definition = new InterfaceDefinition(ifaceId, Collections.unmodifiableSet(methods.keySet()));
        this.converter = converter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InterfaceIdentifier getIdentifier() {
        return this.ifaceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InterfaceDefinition getDefinition() {
        return this.definition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodDefinition getMethodDefinition(MethodIdentifier methodId) {
        // An unknown method yields null rather than an exception, so callers must check the
        // result.
        if (this.methods.containsKey(methodId)) {
            return this.methods.get(methodId).getDefinition();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodResult invoke(ExecutionContext ctx, MethodIdentifier methodId, DataValue input) {
        // An unknown method returns null instead of an error result.
        if (this.methods.containsKey(methodId)) {
            return this.methods.get(methodId).invoke(ctx, input);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAggregator(AggregatingApiProvider aggregator) {
        // The default getImpl() returns null, and null fails instanceof, so this does nothing
        // unless a subclass supplies an implementation.
        Object impl = this.getImpl();
        if (impl instanceof AggregatingApiProviderAware) {
            ((AggregatingApiProviderAware)impl).setAggregator(aggregator);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInterposerTarget(InterposerTarget interposerTarget) {
        Object impl = this.getImpl();
        if (impl instanceof InterposerTargetAware) {
            ((InterposerTargetAware)impl).setInterposerTarget(interposerTarget);
        }
    }

    /**
     * Get the implementation instance. Subclasses must override if implementation
     * support is required.
     *
     * @return by default this returns null
     */
    protected Service getImpl() {
        return null;
    }

    /**
     * Get the TypeConverter.
     * @return TypeConverter
     */
    protected TypeConverter getTypeConverter() {
        return this.converter;
    }

    /**
     * Register methods. Called by subclasses in their constructor to register each method.
     *
     * @param method Method to register
     */
    protected void registerMethod(ApiMethod method) {
        MethodIdentifier methodId = method.getIdentifier();
        // Registering the same identifier twice replaces the earlier method.
        this.methods.put(methodId, method);
    }

    /**
     * Creates instance of implClass, If implClass is null then class will be loaded from defaultImplClass string.
     * @param implClass implementation class
     * @param defaultImplClass name of implementation class to be loaded using classloader if implClass is null
     * @param ifaceClass interface class
     * @return instance of implClass
     */
    protected static final <T> T createImplInstance(Class<? extends T> implClass,
                                             String defaultImplClass,
                                             Class<T> ifaceClass) {
        try {
            // An explicit class always wins; the class name is only used when implClass is null.
            if (implClass == null) {
                //load implClass from string name if not provided
                ClassLoader cl = ClassLoaderUtil.getServiceClassLoader();
                // asSubclass throws ClassCastException if the loaded class does not implement
                // ifaceClass; the catch below handles it.
                implClass = cl.loadClass(defaultImplClass).asSubclass(ifaceClass);
            }
            // Needs an accessible no-argument constructor.
            return implClass.newInstance();
        } catch(Exception ex) {
            // Any failure becomes a CoreException naming the interface: a missing class, the wrong
            // type or a failing constructor. The cause is kept.
            throw new CoreException(MessageFactory.getMessage("vapi.java.invoke.noimpl", ifaceClass.getCanonicalName()), ex);
        }
    }
}
