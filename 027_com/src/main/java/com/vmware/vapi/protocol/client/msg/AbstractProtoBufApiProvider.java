/*
 * Client-side ApiProvider that turns each provider call into one protobuf Request and converts the
 * matching part of the Response back into core vapi types. The listing, detail and invoke methods
 * set a MessageType, fill the sub-request where one is needed, and hand the Request to the
 * subclass's sendRequest. getInterface and getMethod wrap their argument in a one-element set and
 * delegate to the batch methods. The only state is the endpoint URI, which is used solely to
 * prefix the provider identifier; how bytes reach the peer is left to subclasses.
 */
package com.vmware.vapi.protocol.client.msg;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.core.ProviderDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.protocol.protobuf.ProtoBufApiProviderConvert;
import com.vmware.vapi.protocol.protobuf.ProtoBufProvider;
import com.vmware.vapi.protocol.protobuf.ProtoBufValueConvert;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A base class for protocols using protobuf as the request and response format.
 * It is initialized with the URI of the endpoint.
 */
public abstract class AbstractProtoBufApiProvider implements ApiProvider {
    static Logger logger = Logger.getLogger(AbstractProtoBufApiProvider.class);
    /**
     * Endpoint URI given at construction; it is read only by getDefinition.
     */
    private String uri;

    public AbstractProtoBufApiProvider(String uri) {
        this.uri = uri;
    }

    @Override
    public ProviderDefinition getDefinition() {
        ProtoBufProvider.Request.Builder builder =
                ProtoBufProvider.Request.newBuilder();
        builder.setType(ProtoBufProvider.MessageType.GET_PROVIDER_IDENTIFIER);
        ProtoBufProvider.Response resp = sendRequest(builder.build());
        // The provider name is the local URI joined to the identifier the peer reports, e.g. uri
        // "u" and identifier "p" give "u/p".
        return new ProviderDefinition(uri + "/" +
                resp.getIdResp().getIdentifier());
    }

    @Override
    public Set<InterfaceIdentifier> getInterfaceIdentifiers() {
        ProtoBufProvider.Request.Builder builder =
                ProtoBufProvider.Request.newBuilder();
        builder.setType(ProtoBufProvider.MessageType.GET_INTERFACE_IDENTIFIERS);
        ProtoBufProvider.Response resp = sendRequest(builder.build());
        // LinkedHashSet keeps the order in which the response lists the ids and drops any
        // duplicates.
        LinkedHashSet<InterfaceIdentifier> ids =
                new LinkedHashSet<InterfaceIdentifier>();
        for (ProtoBufProvider.InterfaceIdentifier id :
             resp.getIfaceIdsResp().getIdsList()) {
            ids.add(ProtoBufApiProviderConvert.convert(id));
        }
        return ids;
    }

    @Override
    public Set<MethodIdentifier> getMethodIdentifiers() {
        ProtoBufProvider.Request.Builder builder =
            ProtoBufProvider.Request.newBuilder();
        builder.setType(ProtoBufProvider.MessageType.GET_METHOD_IDENTIFIERS);
        ProtoBufProvider.Response resp = sendRequest(builder.build());
        LinkedHashSet<MethodIdentifier> ids =
            new LinkedHashSet<MethodIdentifier>();
        for (ProtoBufProvider.MethodIdentifier id :
             resp.getMethodIdsResp().getIdsList()) {
            ids.add(ProtoBufApiProviderConvert.convert(id));
        }
        return ids;
    }

    @Override
    public InterfaceDefinition getInterface(InterfaceIdentifier iface) {
        Set<InterfaceIdentifier> ifaces = new LinkedHashSet<InterfaceIdentifier>();
        ifaces.add(iface);
        // Takes the first definition from the batch call; unlike getMethod, an empty result is not
        // mapped to null, and iterator().next() on an empty set throws NoSuchElementException.
        return getInterfaces(ifaces).iterator().next();
    }

    @Override
    public Set<InterfaceDefinition> getInterfaces(Set<InterfaceIdentifier> ifaces) {
        ProtoBufProvider.Request.Builder builder =
                ProtoBufProvider.Request.newBuilder();
        ProtoBufProvider.GetInterfaceDetailsRequest.Builder detailReq =
                ProtoBufProvider.GetInterfaceDetailsRequest.newBuilder();
        builder.setType(ProtoBufProvider.MessageType.GET_INTERFACE_DETAILS);
        // All requested ids go into a single GET_INTERFACE_DETAILS request, so one round trip
        // serves the whole set.
        for (com.vmware.vapi.core.InterfaceIdentifier id : ifaces) {
            detailReq.addIds(ProtoBufApiProviderConvert.convert(id));
        }
        builder.setIfaceDetailsReq(detailReq);
        ProtoBufProvider.Response resp = sendRequest(builder.build());
        List<ProtoBufProvider.InterfaceDetails> list =
                resp.getIfaceDetailsResp().getDetailsList();
        // A HashSet does not keep the peer's order, so the returned definitions cannot be matched
        // to the requested ids by position.
        Set<InterfaceDefinition> details =
                new HashSet<InterfaceDefinition>();
        for (ProtoBufProvider.InterfaceDetails i : list) {
            details.add(ProtoBufApiProviderConvert.convert(i));
        }
        return details;
    }

    @Override
    public MethodDefinition getMethod(MethodIdentifier method) {
        /*
         * getMethod returns null when the method is not found.
         */
        Set<MethodIdentifier> methods = new LinkedHashSet<MethodIdentifier>();
        methods.add(method);
        Set<MethodDefinition> methodResult = getMethods(methods);
        // An empty set means the peer sent no details for the requested id.
        if (methodResult.size() > 0) {
            return methodResult.iterator().next();
        } else {
            return null;
        }
    }

    @Override
    public Set<MethodDefinition> getMethods(Set<MethodIdentifier> methods) {
        ProtoBufProvider.Request.Builder builder =
                ProtoBufProvider.Request.newBuilder();
        ProtoBufProvider.GetMethodDetailsRequest.Builder detailReq =
                ProtoBufProvider.GetMethodDetailsRequest.newBuilder();
        builder.setType(ProtoBufProvider.MessageType.GET_METHOD_DETAILS);
        // All ids are batched into one GET_METHOD_DETAILS request, as in getInterfaces.
        for (com.vmware.vapi.core.MethodIdentifier id : methods) {
            detailReq.addIds(ProtoBufApiProviderConvert.convert(id));
        }
        builder.setMethodDetailsReq(detailReq);
        ProtoBufProvider.Response resp = sendRequest(builder.build());
        ProtoBufProvider.GetMethodDetailsResponse detailResp =
            resp.getMethodDetailsResp();
        Set<MethodDefinition> details =
            new HashSet<MethodDefinition>();
        for (ProtoBufProvider.MethodDetails curr :
             detailResp.getDetailsList()) {
            details.add(ProtoBufApiProviderConvert.convert(curr));
        }
        return details;
    }

    @Override
    public MethodResult invokeMethod(ExecutionContext ctx, MethodIdentifier method,
            DataValue input) {
        ProtoBufProvider.Request.Builder builder =
                ProtoBufProvider.Request.newBuilder();
        builder.setType(ProtoBufProvider.MessageType.INVOKE_METHOD);
        ProtoBufProvider.InvokeRequest.Builder invokeBuilder =
                ProtoBufProvider.InvokeRequest.newBuilder();
        // Context, method id and input are converted separately into the three fields of the
        // InvokeRequest.
        invokeBuilder.setContext(ProtoBufApiProviderConvert.convert(ctx));
        invokeBuilder.setMethodId(ProtoBufApiProviderConvert.convert(method));
        invokeBuilder.setInput(ProtoBufValueConvert.convert(input));
        builder.setInvokeReq(invokeBuilder.build());
        ProtoBufProvider.Response resp = sendRequest(builder.build());
        ProtoBufProvider.InvokeResponse invoke = resp.getInvokeResp();
        // Only the result inside the InvokeResponse is converted and returned.
        return ProtoBufApiProviderConvert.convert(invoke.getResult());
    }

    /**
     * Transport hook: it receives a fully built Request and must return the peer's Response to
     * that request, because each public method reads its reply section straight from the return
     * value.
     */
    protected abstract
    ProtoBufProvider.Response
    sendRequest(ProtoBufProvider.Request request);
}
