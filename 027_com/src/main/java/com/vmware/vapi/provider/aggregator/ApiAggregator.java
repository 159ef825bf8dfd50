/*
 * Routes method calls to providers held in a ProviderAggregation and wraps each routed call with
 * interposer methods held in an InterposerTargetImpl. Registration and lookup calls delegate to
 * the aggregation, and method definitions handed out are widened with this aggregator's
 * "service_not_found" error and the errors of every VETO interposer. invokeMethod picks the
 * provider by the method's interface, runs VETO interposers (the first error ends the call), then
 * PRE interposers, then the provider, then POST interposers. Interposers are called back through
 * invokeMethod itself, and a call to any method registered as an interposer skips interposer
 * execution. registerLocalInterface hands the interface a reference to this aggregator before
 * registering it.
 */
package com.vmware.vapi.provider.aggregator;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.core.ProviderDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorDefinition;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.provider.ApiInterface;
import com.vmware.vapi.provider.interposer.InterposerTarget;
import com.vmware.vapi.provider.interposer.InterposerTargetAware;
import com.vmware.vapi.provider.interposer.InterposerType;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * API aggregator is the central component in the registration process for an API provider.
 * It enables the runtime to direct API invocations based on the capabilities of the providers
 * which register with it.
 *
 * This is a default, basic implementation of the AggregatingApiProvider interface to provide
 * basic, multiplexing functionality.
 *
 */
public class ApiAggregator implements AggregatingApiProvider, InterposerTarget {

    static final Logger logger = Logger.getLogger(ApiAggregator.class);

    public static final String AGGREGATOR_DEFAULT_NAME = "ApiAggregator";

    /**
     * Added to every definition returned by getMethod and getMethods, matching the error
     * invokeMethod returns when no provider serves the interface.
     */
    static final Set<ErrorDefinition> AGGREGATOR_ERROR_DEFS = Collections.singleton(
        new ErrorDefinition("service_not_found"));

    /**
     * Owns all providers and interfaces; every registration, lookup and the provider count in
     * getStats go through it.
     */
    private final ProviderAggregation aggregation;
    /**
     * Interposer lists per type, read on every invokeMethod and by augmentErrors.
     */
    private final InterposerTargetImpl interposers;

    private final Date initTime;
    private final String name;

    /**
     * A null, empty or whitespace-only name falls back to the default; any other name is trimmed,
     * so "  agg " becomes "agg".
     */
    public ApiAggregator(String name) {
        this.aggregation = new ProviderAggregation();
        this.interposers = new InterposerTargetImpl();
        if (name == null || name.trim().isEmpty()) {
            this.name = AGGREGATOR_DEFAULT_NAME;
        } else {
            this.name = name.trim();
        }

        this.initTime = new Date();
    }

    @Override
    public ProviderDefinition getDefinition() {
        return new ProviderDefinition(this.name);
    }

    @Override
    public Set<InterfaceIdentifier> getInterfaceIdentifiers() {
        return this.aggregation.getInterfaceIdentifiers();
    }

    @Override
    public Set<MethodIdentifier> getMethodIdentifiers() {
        return this.aggregation.getMethodIdentifiers();
    }

    @Override
    public InterfaceDefinition getInterface(InterfaceIdentifier iface) {
        return this.aggregation.getInterface(iface);
    }

    @Override
    public Set<InterfaceDefinition> getInterfaces(Set<InterfaceIdentifier> ifaces) {
        return this.aggregation.getInterfaces(ifaces);
    }

    @Override
    public MethodDefinition getMethod(MethodIdentifier method) {
        // augmentErrors passes null through, so an unknown method still yields null.
        return augmentErrors(this.aggregation.getMethod(method));
    }

    @Override
    public Set<MethodDefinition> getMethods(Set<MethodIdentifier> methods) {
        // Each definition from the aggregation is rebuilt with the extra errors, and the results
        // are collected in a new set.
        Set<MethodDefinition> augmentedDefs = new HashSet<>();
        for (MethodDefinition def : this.aggregation.getMethods(methods)) {
            augmentedDefs.add(augmentErrors(def));
        }
        return augmentedDefs;
    }

    /**
     * Find the appropriate provider for this invocation. If one can't be
     * found, send a "service_not_found" error.
     *
     */
    @Override
    public MethodResult invokeMethod(ExecutionContext ctx, MethodIdentifier methodId, DataValue input) {

        // The provider is chosen by the method's interface alone, so every method of an interface
        // goes to the provider registered for that interface.
        InterfaceIdentifier iface = methodId.getInterfaceIdentifier();
        ApiProvider prov = this.aggregation.getProviderForService(iface);
        // No provider means an error result is returned instead of an exception, and no interposer
        // of any type runs.
        if (prov == null) {
            logger.warn("Unable to find a provider to handle " + iface.toString());
            ErrorValue errValue = ErrorValueFactory.buildErrorValue("service_not_found",
                                                                    "vapi.method.input.invalid.interface",
                                                                    methodId.getInterfaceIdentifier().toString());
            return MethodResult.newErrorResult(errValue);
        }

        logger.info("handling a call to " + methodId.toString());
        // VETO interposers run first; the first one reporting an error stops the call before PRE
        // interposers and the provider run.
        ErrorValue error = executeInterposers(InterposerType.VETO, ctx, methodId, input);
        if (error != null) {
            return MethodResult.newErrorResult(error);
        }

        // Return values of PRE and POST interposers are dropped, and both receive the original
        // input, never the provider's result.
        executeInterposers(InterposerType.PRE, ctx, methodId, input);
        logger.info("passing call to " + prov.getDefinition() + " " + prov);
        // POST interposers run after this returns, whether or not the result carries an error; if
        // the provider throws, POST interposers do not run.
        MethodResult result = prov.invokeMethod(ctx, methodId, input);
        executeInterposers(InterposerType.POST, ctx, methodId, input);

        return result;
    }

    @Override
    public void registerProvider(ApiProvider provider, String name) {
        this.aggregation.registerProvider(provider, name);
    }

    @Override
    public void unregisterProviderByName(String name) {
        this.aggregation.unregisterProviderByName(name);
    }

    @Override
    public void unregisterProvider(ApiProvider provider) {
        this.aggregation.unregisterProvider(provider);
    }

    @Override
    public void unregisterAll() {
        this.aggregation.unregisterAll();
    }

    @Override
    public void registerInterface(InterfaceIdentifier iface, ApiProvider source) {
        this.aggregation.registerInterface(iface, source);
    }

    @Override
    public void unregisterInterface(InterfaceIdentifier iface) {
        this.aggregation.unregisterInterface(iface);
    }

    @Override
    public AggregatorStats getStats() {
        // A new snapshot on each call, with the provider count taken at this moment.
        return new AggregatorStatsImpl(this.initTime, this.aggregation.getProviderCount());
    }

    @Override
    public List<MethodIdentifier> getInterposers(InterposerType interposerType) {
        return this.interposers.getInterposers(interposerType);
    }

    /**
     * If the target implements the AggregatingApiProviderAware interface, call
     * that interface's setAggregator() function with this object. If it
     * implements InterposerTargetAware, call its setInterposerTarget() with
     * this object.
     */
    private void injectAggregatorDependency(Object target) {
        // The two checks are independent, so a target implementing both interfaces receives both
        // calls.
        if (target instanceof AggregatingApiProviderAware) {
            ((AggregatingApiProviderAware) target).setAggregator(this);
        }

        if (target instanceof InterposerTargetAware) {
            ((InterposerTargetAware) target).setInterposerTarget(this);
        }
    }

    @Override
    public void registerInterposer(
            MethodIdentifier methodId,
            InterposerType interposerType) {
        this.interposers.registerInterposer(methodId, interposerType);
    }

    @Override
    public void unregisterInterposer(MethodIdentifier methodId, InterposerType interposerType) {
        this.interposers.unregisterInterposer(methodId, interposerType);
    }

    /**
     * Executes all interposers of the specified type.
     * <p>
     * Stops and returns the error produced by the first VETO interposer that
     * reports an error.
     * <p>
     * Errors returned by PRE and POST interposer are ignored.
     * <p>
     * No interposers are executed for a call to a method that is itself
     * registered as an interposer.
     */
    private ErrorValue executeInterposers(InterposerType interposerType,
                                          ExecutionContext ctx, MethodIdentifier methodId,
                                          DataValue inputValue) {
        // Interposers are invoked through invokeMethod, which would run interposers again;
        // skipping calls to any registered interposer, of any type, keeps interposers from
        // wrapping themselves and ends the recursion.
        if (this.interposers.containsInterposer(methodId)) {
            return null;
        }
        // The list is a CopyOnWriteArrayList, so this loop walks a snapshot in registration order
        // and ignores registrations made meanwhile.
        for (MethodIdentifier interposerId : this.interposers
                .getInterposers(interposerType)) {
            ErrorValue error = executeInterposer(interposerId, ctx, methodId,
                                                 inputValue);
            // Only VETO errors end the loop; PRE and POST interposers all run even when one of
            // them fails.
            if (interposerType == InterposerType.VETO && error != null) {
                return error;
            }
        }
        return null;
    }

    private ErrorValue executeInterposer(MethodIdentifier interposerId,
                                         ExecutionContext ctx,
                                         MethodIdentifier methodId,
                                         DataValue inputValue) {
        // The input is built from the interposer's own input definition, not from the called
        // method's.
        StructValue interposerInput = createInterposerInput(interposerId,
                                                            methodId, inputValue);
        // An interposer whose input cannot be built counts as reporting no error, so a VETO
        // interposer in this state never blocks the call.
        if (interposerInput == null) {
            logger.warn("Skipping interposer " + interposerId);
            return null;
        }
        // This goes through the full routing path, so if no provider serves the interposer's
        // interface the result holds "service_not_found", and for a VETO interposer that error
        // blocks the original call.
        MethodResult interposerResult = invokeMethod(ctx, interposerId,
                                                     interposerInput);
        if (interposerResult.getError() != null) {
            return interposerResult.getError();
        }
        return null;
    }

    /**
     * Creates common interposer input.
     */
    private StructValue createInterposerInput(MethodIdentifier interposerId,
                                              MethodIdentifier methodId, DataValue inputValue) {
        final MethodDefinition methodDef;
        try {
            // getMethod is used so a lookup that throws is treated the same as a missing
            // definition.
            methodDef = getMethod(interposerId);
        } catch (Exception ex) {
            logger.error("Cannot find definitions for interposer " + interposerId, ex);
            return null;
        }
        if (methodDef == null) {
            logger.error("Cannot find definitions for interposer " + interposerId);
            return null;
        }

        // The struct shape is required because the three input fields are set by name below.
        if (! (methodDef.getInputDefinition() instanceof StructDefinition)) {
            logger.error("Input definition for interposer " + interposerId +
                    " is not structure definition: " + methodDef.getInputDefinition());
            return null;
        }

        final StructDefinition inputDef = (StructDefinition) methodDef.getInputDefinition();
        final StructValue interposerInput = inputDef.newInstance();
        final String ifaceName = methodId.getInterfaceIdentifier().getName();
        final String methodName = methodId.getName();

        // Fields are filled in order; if one cannot be set, the error is logged and the struct is
        // still returned with the fields set before the failure.
        try {
            interposerInput.setField("interface_name",
                                     ifaceName);
            interposerInput.setField("method_name",
                                     methodName);
            interposerInput.setField("method_input", inputValue);
        } catch (CoreException ex) {
            logger.error("Could not set up interposer input value", ex);
        }

        return interposerInput;
    }

    @Override
    public void registerLocalInterface(ApiInterface iface) {
        // Injection comes first so the interface already holds its aggregator and interposer
        // target when it becomes reachable through the aggregation.
        injectAggregatorDependency(iface);
        this.aggregation.registerLocalInterface(iface);
    }

    private MethodDefinition augmentErrors(MethodDefinition def) {
        if (def == null) {
            return null;
        }

        // Copying leaves the original definition's error set untouched. For example, a method
        // declaring error A, with one VETO interposer declaring B, ends up with A, B and
        // "service_not_found".
        Set<ErrorDefinition> augmentedErrors = new HashSet<>(def.getErrorDefinitions());
        augmentedErrors.addAll(AGGREGATOR_ERROR_DEFS);

        // Every VETO interposer can fail any routed call with its own errors, so all their errors
        // are declared on each method.
        Set<MethodIdentifier> vetoInterposers = new HashSet<>(this.interposers.getInterposers(InterposerType.VETO));
        // Reads the aggregation directly rather than this.getMethods, so interposer definitions
        // are not augmented in turn; interposers with no definition come back null and are
        // skipped.
        for (MethodDefinition vetoDef : this.aggregation.getMethods(vetoInterposers)) {
            if (vetoDef != null) {
                augmentedErrors.addAll(vetoDef.getErrorDefinitions());
            }
        }

        // Identifier, input and output definitions are kept as they are; only the error set
        // changes.
        return new MethodDefinition(def.getIdentifier(), def.getInputDefinition(), def.getOutputDefinition(),
                                    augmentedErrors);
    }

}
