package com.vmware.vapi.bindings;

import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.bindings.exception.ErrorConverter;
import com.vmware.vapi.bindings.exception.MethodException;
import com.vmware.vapi.bindings.exception.Unauthorized;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.provider.ApiMethod;
import com.vmware.vapi.provider.local.LocalProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Common skeleton for ApiProvider implementations that provide a
 * vAPI interface with Java stubs and skeletons.
 */
public abstract class ApiMethodSkeleton implements ApiMethod {

    /**
     * Log instance.
     */
    private static final Logger logger
    = Logger.getLogger(LocalProvider.class);

    /**
     * These two error names are declared on every method, whatever the caller passes.
     */
    static final Set<String> API_METHOD_SKELETON_ERRORS = Collections.unmodifiableSet(
                                new HashSet<String>(Arrays.asList("internal_server_error", "unauthorized")));
    /** Method identifier */
    private final MethodIdentifier id;
    /** Method definition */
    private final MethodDefinition definition;
    /** Flag indicating Is SSO Token required by this method*/
    private final boolean useSsoToken;


    /**
     * Constructor.
     *
     * @param ifaceId Interface identifier
     * @param name Method name
     * @param inputType Input structure
     * @param outputType Output structure
     * @param errors Declared errors
     */
    public ApiMethodSkeleton(InterfaceIdentifier ifaceId, String name, Type inputType, Type outputType, Collection<String> errors) {
        // Methods built this way never check for an SSO token.
        this(ifaceId, name, inputType, outputType, errors, false);
    }

    /**
     * Create an API method skeleton named {@code name} in the interface
     * {@code ifaceId} and with {@code internal_server_error} and
     * {@code unauthorized} errors declared.
     *
     * @param ifaceId Interface identifier
     * @param name Method name
     * @param inputType Input structure type
     * @param outputType Output structure type
     * @param errors Declared errors
     * @param useSsoToken flag to indicate if SSO Token is required
     */
    public ApiMethodSkeleton(InterfaceIdentifier ifaceId, String name, Type inputType, Type outputType, Collection<String> errors, boolean useSsoToken) {
        this.id = new MethodIdentifier(ifaceId, name);

        // Works on a copy so the shared constant is not changed. Duplicates collapse, and null
        // errors leaves just the two defaults.
        Set<String> augmentedErrors = new HashSet<String>(API_METHOD_SKELETON_ERRORS);
        if(errors != null) {
            augmentedErrors.addAll(errors);
        }

        // inputType and outputType must be non-null; both are converted here.
        this.definition = new MethodDefinition(
                id,
                inputType.toDataDefinition(),
                outputType.toDataDefinition(),
                augmentedErrors);

        this.useSsoToken = useSsoToken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodIdentifier getIdentifier() {
        return this.id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodDefinition getDefinition() {
        return this.definition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataDefinition getInputDefinition() {
        return this.definition.getInputDefinition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataDefinition getOutputDefinition() {
        return this.definition.getOutputDefinition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodResult invoke(ExecutionContext ctx, DataValue input) {
        try {
            // Runs before the cast and before the thread-local is set, so a rejected call never
            // reaches doInvoke.
            verifySsoToken(ctx);
            // A non-StructValue input throws ClassCastException. The RuntimeException branch
            // reports it as internal_server_error.
            StructValue inStruct = (StructValue)input;
            // Lets implementation code read the context through
            // BindingsThreadLocal.getExecutionContext() while doInvoke runs.
            BindingsThreadLocal.setExecutionContext(ctx);
            return MethodResult.newResult(this.doInvoke(ctx, inStruct));
        } catch (MethodException ex) {
            logMessageForException(ex);
            return MethodResult.newErrorResult(convertToErrorValue(ex));
        } catch (RuntimeException ex) {
            logger.warn("Implementation method threw unexpected exception:" + ex.getClass().getCanonicalName(), ex);
            // The exception is only logged; the returned error carries a fixed message with no
            // exception detail.
            return MethodResult.newErrorResult(buildInternalErrorValue(ex));
        } finally {
            // Cleared on every path, including errors, so a reused thread never sees a previous
            // call's context.
            BindingsThreadLocal.clearExecutionContext();
        }
    }

    private static ErrorValue convertToErrorValue(MethodException ex) {
        return ErrorConverter.convertToErrorValue(ex);
    }

    private static ErrorValue buildInternalErrorValue(RuntimeException ex) {
        return ErrorValueFactory.buildErrorValue(
                "internal_server_error",
                MessageFactory.getMessage("vapi.bindings.method.impl.unexpected"));
    }

    private static void logMessageForException(Exception ex) {
        logger.debug("Implementation method reported an error", ex);
    }


    /**
     * vAPI Runtime invokes this method to perform some actual work.
     *
     * @param ctx Execution context
     * @param input Method parameters
     * @return method output
     */
    public abstract DataValue doInvoke(ExecutionContext ctx, StructValue input);


    /**
     * Verifies if Execution Context contains SSO Token if {@code useSsoToken}
     * flag is set.
     *
     * @param ctx execution Context
     * @throws Unauthorized if SSO Token is missing from the {@code ctx}
     */
    private void verifySsoToken(ExecutionContext ctx) {
        if(!useSsoToken) {
            return;
        }
        ExecutionContext.SecurityContext securityCtx = ctx.retrieveSecurityContext();
        // A missing security context and a context without a token are both rejected.
        if(securityCtx ==  null || securityCtx.getToken() == null) {
            throw new Unauthorized(MessageFactory.getMessage("vapi.bindings.method.ssotoken.missing"));
        }
    }
}
