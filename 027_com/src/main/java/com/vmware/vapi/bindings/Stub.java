package com.vmware.vapi.bindings;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.bindings.exception.ErrorConverter;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.VoidType;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * Base stub implementation class. This class provides bindings runtime support.
 *
 */
public class Stub {

    /** Protocol connection instance */
    protected final ProtocolConnection protocolConnection;
    /** Interface identifier */
    protected final InterfaceIdentifier ifaceId;
    /** API provider instance */
    protected final ApiProvider apiProvider;
    /** Type converter */
    protected final TypeConverter converter;
    /** SamlToken containing user information */
    protected final SamlToken samlToken;
    /** Private key corresponding to public key embedded in samlToken */
    protected final PrivateKey privateKey;

    /**
     * Constructor.
     *
     * @param protocolConnection protocol connection
     * @param ifaceId Interface identifier
     * @param converter Type converter
     */
    protected Stub(ProtocolConnection protocolConnection, InterfaceIdentifier ifaceId, TypeConverter converter) {
        // With no token or key, any call made with useSsoToken true fails in
        // createExecutionContext.
        this(protocolConnection, ifaceId, converter, null, null);
    }

    /**
     * Constructor
     *
     * @param protocolConnection protocol connection
     * @param ifaceId Interface identifier
     * @param converter Type converter
     * @param token SamlToken containing user information
     * @param privateKey Private key corresponding to public key embedded in samlToken
     */
    protected Stub(ProtocolConnection protocolConnection, InterfaceIdentifier ifaceId, TypeConverter converter, SamlToken token, PrivateKey privateKey) {
        this.protocolConnection = protocolConnection;
        this.ifaceId = ifaceId;
        // The provider is taken once here, so protocolConnection must be non-null and its provider
        // is reused for every call.
        this.apiProvider = protocolConnection.getApiProvider();
        this.converter = converter;
        this.samlToken = token;
        this.privateKey = privateKey;
    }

    /**
     * Invoke a method.
     *
     * @param methodId method identifier
     * @param structBuilder struct builder for input parameters
     * @param outputType output type specifier
     * @param <T> method output type
     * @return result of a method invocation
     */
    protected <T> T invokeMethod(MethodIdentifier methodId, StructValueBuilder structBuilder,
                              Type outputType) {
        return invokeMethod(methodId, structBuilder, outputType, false);
    }

    /**
     * Invoke a method.
     *
     * @param methodId method identifier
     * @param structBuilder struct builder for input parameters
     * @param outputType output type specifier
     * @param useSsoToken flag to indicate if SSO Token is required
     * @param <T> method output type
     * @return result of a method invocation
     */
    protected <T> T invokeMethod(MethodIdentifier methodId, StructValueBuilder structBuilder,
            Type outputType, boolean useSsoToken) {
        // Each call gets a fresh context from createExecutionContext.
        MethodResult mResult = this.apiProvider.invokeMethod(createExecutionContext(useSsoToken),
                                                      methodId,
                                                      structBuilder.getStructValue());
        // On failure the output is never read; the error is turned into a MethodException and
        // thrown.
        if (!mResult.success()) {
            ErrorValue error = mResult.getError();
            throw ErrorConverter.convertToMethodException(error);
        }

        //special case for void
        if(outputType instanceof VoidType) {
            return null;
        }

        return this.converter.convertToJava(mResult.getOutput(), outputType);
    }

    /**
     * Creates an ExecutionContext for the invocation of a method
     * @param useSsoToken flag to indicate if SSO Token is required
     * @return Execution Context
     */
    private ExecutionContext createExecutionContext(boolean useSsoToken) {
        ExecutionContext ctx;
        ctx = this.protocolConnection.newContext();
        if(useSsoToken) {
            // Both token and key are checked before the context is rebuilt; either one missing
            // fails the call before anything is sent.
            if(samlToken == null) {
                throw new CoreException(MessageFactory.getMessage("vapi.bindings.stub.ssotoken.missing"));
            }
            if(privateKey == null) {
                throw new CoreException(MessageFactory.getMessage("vapi.bindings.stub.privatekey.missing"));
            }
            // Keeps the op id and user session of the connection's context and adds a security
            // context built from this stub's token and key.
            ctx = new ExecutionContext(ctx.getOpId(),
                                             ctx.getUserSession(),
                                             new ExecutionContext.SecurityContext(this.samlToken,
                                                                 this.privateKey));
        }
        return ctx;
    }

}
