// Stand-in for com.vmware.vapi.provider.local.LocalProvider, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.provider.local;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.Message;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.core.ProviderDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.provider.ApiInterface;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

/** A provider that dispatches calls to the API interfaces registered in this process. */
public class LocalProvider implements ApiProvider {
    private static final Logger logger = Logger.getLogger(LocalProvider.class);

    private final String name;
    private final Map<InterfaceIdentifier, ApiInterface> interfaces =
            new LinkedHashMap<InterfaceIdentifier, ApiInterface>();

    public LocalProvider(String name) {
        this.name = name == null ? LocalProvider.class.getSimpleName() : name;
    }

    public synchronized void addInterface(ApiInterface iface) {
        InterfaceIdentifier id = iface.getIdentifier();
        if (interfaces.containsKey(id)) {
            throw new CoreException("vapi.provider.local.interface.duplicate", id.getName());
        }
        interfaces.put(id, iface);
    }

    @Override
    public ProviderDefinition getDefinition() {
        return new ProviderDefinition(name);
    }

    @Override
    public synchronized Set<InterfaceIdentifier> getInterfaceIdentifiers() {
        return new LinkedHashSet<InterfaceIdentifier>(interfaces.keySet());
    }

    @Override
    public synchronized Set<MethodIdentifier> getMethodIdentifiers() {
        Set<MethodIdentifier> ids = new LinkedHashSet<MethodIdentifier>();
        for (ApiInterface iface : interfaces.values()) {
            ids.addAll(iface.getDefinition().getMethodIdentifiers());
        }
        return ids;
    }

    @Override
    public synchronized InterfaceDefinition getInterface(InterfaceIdentifier interfaceId) {
        ApiInterface iface = interfaces.get(interfaceId);
        return iface == null ? null : iface.getDefinition();
    }

    @Override
    public Set<InterfaceDefinition> getInterfaces(Set<InterfaceIdentifier> interfaceIds) {
        Set<InterfaceDefinition> defs = new LinkedHashSet<InterfaceDefinition>();
        for (InterfaceIdentifier id : interfaceIds) {
            InterfaceDefinition def = getInterface(id);
            if (def != null) {
                defs.add(def);
            }
        }
        return defs;
    }

    @Override
    public synchronized MethodDefinition getMethod(MethodIdentifier methodId) {
        ApiInterface iface = interfaces.get(methodId.getInterfaceIdentifier());
        return iface == null ? null : iface.getMethodDefinition(methodId);
    }

    @Override
    public Set<MethodDefinition> getMethods(Set<MethodIdentifier> methodIds) {
        Set<MethodDefinition> defs = new LinkedHashSet<MethodDefinition>();
        for (MethodIdentifier id : methodIds) {
            MethodDefinition def = getMethod(id);
            if (def != null) {
                defs.add(def);
            }
        }
        return defs;
    }

    @Override
    public MethodResult invokeMethod(ExecutionContext ctx, MethodIdentifier methodId, DataValue input) {
        if (ctx == null) {
            return error("invalid_argument", "vapi.provider.local.invokemethod.missing.execution.context");
        }
        if (methodId == null) {
            return error("invalid_argument", "vapi.provider.local.invokemethod.missing.method.id");
        }
        if (input == null) {
            return error("invalid_argument", "vapi.provider.local.invokemethod.missing.input.value");
        }
        ApiInterface iface;
        synchronized (this) {
            iface = interfaces.get(methodId.getInterfaceIdentifier());
        }
        if (iface == null) {
            return error("service_not_found", "vapi.method.input.invalid.interface",
                    methodId.getInterfaceIdentifier().getName());
        }
        MethodDefinition def = iface.getMethodDefinition(methodId);
        if (def == null) {
            return error("not_found", "vapi.method.input.invalid.method", methodId.toString());
        }
        if (def.getInputDefinition() == null) {
            return error("internal_server_error", "vapi.provider.local.invokemethod.missing.input.def", methodId.toString());
        }
        List<Message> inputErrors = def.getInputDefinition().validate(input);
        if (!inputErrors.isEmpty()) {
            return MethodResult.newErrorResult(ErrorValueFactory.buildErrorValue("invalid_argument",
                    com.vmware.vapi.MessageFactory.getMessage("vapi.invoke.input.invalid", methodId.toString()),
                    inputErrors));
        }
        MethodResult result;
        try {
            result = iface.invoke(ctx, methodId, input);
        } catch (RuntimeException ex) {
            logger.error("Error in method invocation " + methodId, ex);
            return error("internal_server_error", "vapi.provider.local.invokemethod.exception", methodId.toString());
        }
        if (result == null) {
            return error("internal_server_error", "vapi.provider.local.invokemethod.missing.result", methodId.toString());
        }
        if (result.success()) {
            if (def.getOutputDefinition() == null) {
                return error("internal_server_error", "vapi.provider.local.invokemethod.missing.output.def", methodId.toString());
            }
            List<Message> outputErrors = def.getOutputDefinition().validate(result.getOutput());
            if (!outputErrors.isEmpty()) {
                logger.error("Invalid output from " + methodId + ": " + outputErrors);
                return MethodResult.newErrorResult(ErrorValueFactory.buildErrorValue("internal_server_error",
                        com.vmware.vapi.MessageFactory.getMessage("vapi.provider.local.invokemethod.output.invalid",
                                methodId.toString()), outputErrors));
            }
        } else if (def.getErrorDefinition(result.getError().getName()) == null) {
            logger.warn("Undeclared error " + result.getError().getName() + " reported from method " + methodId);
        }
        return result;
    }

    private static MethodResult error(String errorName, String messageId, String... args) {
        return MethodResult.newErrorResult(ErrorValueFactory.buildErrorValue(errorName, messageId, args));
    }
}
