// Stand-in for com.vmware.vapi.provider.aggregator.ProviderAggregation, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.provider.aggregator;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.provider.ApiInterface;
import com.vmware.vapi.provider.local.LocalProvider;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The providers an aggregator holds, and which provider serves each interface. */
class ProviderAggregation {
    private final Map<String, ApiProvider> providers = new LinkedHashMap<String, ApiProvider>();
    private final Map<InterfaceIdentifier, ApiProvider> byInterface =
            new LinkedHashMap<InterfaceIdentifier, ApiProvider>();

    synchronized void registerProvider(ApiProvider provider, String name) {
        providers.put(name, provider);
        for (InterfaceIdentifier iface : provider.getInterfaceIdentifiers()) {
            byInterface.put(iface, provider);
        }
    }

    synchronized void registerLocalInterface(ApiInterface iface) {
        String name = iface.getIdentifier().getName();
        if (byInterface.containsKey(iface.getIdentifier())) {
            throw new CoreException("vapi.provider.local.interface.duplicate", name);
        }
        LocalProvider local = new LocalProvider(name);
        local.addInterface(iface);
        providers.put(name, local);
        byInterface.put(iface.getIdentifier(), local);
    }

    synchronized void registerInterface(InterfaceIdentifier iface, ApiProvider provider) {
        byInterface.put(iface, provider);
    }

    synchronized void unregisterInterface(InterfaceIdentifier iface) {
        byInterface.remove(iface);
    }

    synchronized void unregisterProviderByName(String name) {
        ApiProvider provider = providers.remove(name);
        if (provider != null) {
            byInterface.values().removeIf(p -> p == provider);
        }
    }

    synchronized void unregisterProvider(ApiProvider provider) {
        providers.values().removeIf(p -> p == provider);
        byInterface.values().removeIf(p -> p == provider);
    }

    synchronized void unregisterAll() {
        providers.clear();
        byInterface.clear();
    }

    synchronized int getProviderCount() {
        return providers.size();
    }

    synchronized ApiProvider getProviderForService(InterfaceIdentifier iface) {
        return byInterface.get(iface);
    }

    synchronized Set<InterfaceIdentifier> getInterfaceIdentifiers() {
        return new LinkedHashSet<InterfaceIdentifier>(byInterface.keySet());
    }

    Set<MethodIdentifier> getMethodIdentifiers() {
        Set<MethodIdentifier> ids = new LinkedHashSet<MethodIdentifier>();
        for (InterfaceIdentifier iface : getInterfaceIdentifiers()) {
            InterfaceDefinition def = getInterface(iface);
            if (def != null) {
                ids.addAll(def.getMethodIdentifiers());
            }
        }
        return ids;
    }

    InterfaceDefinition getInterface(InterfaceIdentifier iface) {
        ApiProvider provider = getProviderForService(iface);
        return provider == null ? null : provider.getInterface(iface);
    }

    Set<InterfaceDefinition> getInterfaces(Set<InterfaceIdentifier> ifaces) {
        Set<InterfaceDefinition> defs = new LinkedHashSet<InterfaceDefinition>();
        for (InterfaceIdentifier iface : ifaces) {
            InterfaceDefinition def = getInterface(iface);
            if (def != null) {
                defs.add(def);
            }
        }
        return defs;
    }

    MethodDefinition getMethod(MethodIdentifier method) {
        ApiProvider provider = getProviderForService(method.getInterfaceIdentifier());
        return provider == null ? null : provider.getMethod(method);
    }

    Set<MethodDefinition> getMethods(Set<MethodIdentifier> methods) {
        Set<MethodDefinition> defs = new LinkedHashSet<MethodDefinition>();
        for (MethodIdentifier method : methods) {
            MethodDefinition def = getMethod(method);
            if (def != null) {
                defs.add(def);
            }
        }
        return defs;
    }
}
