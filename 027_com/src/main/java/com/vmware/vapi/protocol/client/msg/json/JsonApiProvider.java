/*
 * Client ApiProvider that talks JSON-RPC to a provider over a pair of byte streams, with one
 * blocking request/reply exchange per call. Each public method builds a request object whose id is
 * a fresh random UUID and passes it to sendRequest. sendRequest serializes the request, signing it
 * only when a security context carries both a token and a private key (which only invokeMethod
 * supplies). It writes a 4-byte length and the bytes, then reads a length-prefixed reply. The
 * reply is deserialized by request type, its id is checked against the UUID, and any IOException
 * is turned into a CoreException. All calls share the two streams and read their reply immediately
 * after writing, so one exchange must finish before the next one starts.
 */
package com.vmware.vapi.protocol.client.msg.json;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.core.ProviderDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.dsig.json.JsonCanonicalizer;
import com.vmware.vapi.dsig.json.JsonSignerImpl;
import com.vmware.vapi.dsig.json.Signer;
import com.vmware.vapi.protocol.common.json.JsonApiRequest;
import com.vmware.vapi.protocol.common.json.JsonApiResponse;
import com.vmware.vapi.protocol.common.json.JsonBaseRequest;
import com.vmware.vapi.protocol.common.json.JsonBaseResponse;
import com.vmware.vapi.protocol.common.json.JsonConstants;
import com.vmware.vapi.protocol.common.json.JsonIfaceRequest;
import com.vmware.vapi.protocol.common.json.JsonInterfaceDefinitionsResponse;
import com.vmware.vapi.protocol.common.json.JsonInterfaceIdenResponse;
import com.vmware.vapi.protocol.common.json.JsonInvokeRequestParams;
import com.vmware.vapi.protocol.common.json.JsonMethodDefinitionResponse;
import com.vmware.vapi.protocol.common.json.JsonMethodIdenResponse;
import com.vmware.vapi.protocol.common.json.JsonMethodRequest;
import com.vmware.vapi.protocol.common.json.JsonMsgDeserializer;
import com.vmware.vapi.protocol.common.json.JsonMsgSerializer;
import com.vmware.vapi.protocol.common.json.JsonProviderIdenResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A class which implements the ApiProvider interface and communicates using
 * the JSON rpc with a local or remote API provider
 */
public class JsonApiProvider implements ApiProvider {
    /**
     * Charset used both to encode signed request bytes and to decode every reply.
     */
    private static final String UTF8_CHARSET = "UTF-8";
    private static Logger logger = Logger.getLogger(JsonApiProvider.class);
    private final String uri;
    /**
     * writeInt on this stream writes the 4-byte big-endian length that frames each request.
     */
    private final DataOutputStream dos;
    /**
     * readInt on this stream reads the 4-byte length that frames each reply.
     */
    private final DataInputStream dis;
    /**
     * A single deserializer is reused for every call, while sendRequest creates a new serializer
     * for each request.
     */
    private final JsonMsgDeserializer jsonMsgDeserializer;
    /**
     * Used only by signRequest, which signs the serialized JSON string.
     */
    private final Signer jsonSigner;

    /**
     * Create an instance of the Json provider for the specified input/output
     * streams
     *
     * @param uri provider URI
     * @param in provider input stream
     * @param out provider output stream
     */
    public JsonApiProvider(String uri, InputStream in, OutputStream out) {
        this.uri = uri;
        dos = new DataOutputStream(out);
        dis = new DataInputStream(in);
        jsonMsgDeserializer = new JsonMsgDeserializer();
        jsonSigner = new JsonSignerImpl(new JsonCanonicalizer());
    }

    @Override
    public ProviderDefinition getDefinition() {
        // The generated id is sent with the request and compared with the reply id by
        // checkResponseId.
        String UUID = generateUUID();
        JsonBaseRequest jsonBaseRequest = new JsonBaseRequest(UUID,
                JsonConstants.RequestType.getDefinition);
        /* No need to include security context for getDefinition call */
        String jsonResponse;
        JsonProviderIdenResponse response;
        ProviderDefinition providerDef = null;
        try {
            // A null security context makes sendRequest serialize the request without a signature.
            jsonResponse = sendRequest(jsonBaseRequest, null);
            response = (JsonProviderIdenResponse) jsonMsgDeserializer
                    .responseDeserialize(jsonResponse,
                                         JsonConstants.RequestType.getDefinition);
            // The id is checked before the result is used, so a reply to some other request fails
            // the call instead of being returned.
            checkResponseId(response, UUID);
            providerDef = response.getResult();
        } catch (IOException e) {
            throw toVapiCoreException(e);
        }
        // providerDef is non-null here only if the try block finished, because every IOException
        // leaves the method by throwing. The name is built as in the protobuf client, e.g. uri "u"
        // and identifier "p" give "u/p".
        return new ProviderDefinition(uri + "/" + providerDef.getIdentifier());
    }

    @Override
    public Set<InterfaceIdentifier> getInterfaceIdentifiers() {
        String UUID = generateUUID();
        JsonBaseRequest jsonBaseRequest = new JsonBaseRequest(UUID,
                JsonConstants.RequestType.getInterfaceIdentifiers);
        /* No need to include security context for this call */
        String jsonResponse;
        JsonInterfaceIdenResponse response;
        InterfaceIdentifier[] ids = null;
        try {
            jsonResponse = sendRequest(jsonBaseRequest, null);
            response = (JsonInterfaceIdenResponse) jsonMsgDeserializer
                    .responseDeserialize(jsonResponse,
                                         JsonConstants.RequestType.getInterfaceIdentifiers);
            checkResponseId(response, UUID);
            ids = response.getResult();
        } catch (IOException e) {
            throw toVapiCoreException(e);
        }
        // A HashSet drops duplicate ids and does not keep the order the peer sent them in.
        Set<InterfaceIdentifier> interfaceIdentifiers = new HashSet<InterfaceIdentifier>();
        for (InterfaceIdentifier id : ids) {
            interfaceIdentifiers.add(id);
        }
        return interfaceIdentifiers;
    }

    @Override
    public Set<MethodIdentifier> getMethodIdentifiers() {
        String UUID = generateUUID();
        JsonBaseRequest jsonBaseRequest = new JsonBaseRequest(UUID,
                JsonConstants.RequestType.getMethodIdentifiers);
        /* No need to include security context for this call */
        String jsonResponse;
        JsonMethodIdenResponse response;
        MethodIdentifier[] ids = null;
        try {
            jsonResponse = sendRequest(jsonBaseRequest, null);
            response = (JsonMethodIdenResponse) jsonMsgDeserializer
                    .responseDeserialize(jsonResponse,
                                         JsonConstants.RequestType.getMethodIdentifiers);
            checkResponseId(response, UUID);
            ids = response.getResult();
        } catch (IOException e) {
            throw toVapiCoreException(e);
        }
        Set<MethodIdentifier> methodIdentifiers = new HashSet<MethodIdentifier>();
        for (MethodIdentifier id : ids) {
            methodIdentifiers.add(id);
        }
        return methodIdentifiers;
    }

    @Override
    public InterfaceDefinition getInterface(InterfaceIdentifier iface) {
        Set<InterfaceIdentifier> ifaces = new LinkedHashSet<InterfaceIdentifier>();
        ifaces.add(iface);
        // An empty reply makes iterator().next() throw NoSuchElementException; it is not mapped to
        // null as in getMethod.
        return getInterfaces(ifaces).iterator().next();
    }

    @Override
    public Set<InterfaceDefinition> getInterfaces(Set<InterfaceIdentifier> ifaces) {
        String UUID = generateUUID();
        // The whole set of ids travels in one getInterfaces request.
        JsonIfaceRequest jsonIfaceRequest = new JsonIfaceRequest(UUID, ifaces);
        /* No need to include security context for this call */
        String jsonResponse;
        JsonInterfaceDefinitionsResponse response;
        InterfaceDefinition[] ifaceDefinitions = null;
        try {
            jsonResponse = sendRequest(jsonIfaceRequest, null);
            response = (JsonInterfaceDefinitionsResponse) jsonMsgDeserializer
                    .responseDeserialize(jsonResponse, JsonConstants.RequestType.getInterfaces);
            checkResponseId(response, UUID);
            ifaceDefinitions = response.getResult();
        } catch (IOException e) {
            throw toVapiCoreException(e);
        }
        Set<InterfaceDefinition> result = new HashSet<InterfaceDefinition>();
        for (InterfaceDefinition def : ifaceDefinitions) {
            result.add(def);
        }
        return result;
    }

    @Override
    public MethodDefinition getMethod(MethodIdentifier method) {
        /*
         * getMethod returns null when the method is not found.
         */
        Set<MethodIdentifier> methods = new LinkedHashSet<MethodIdentifier>();
        methods.add(method);
        Set<MethodDefinition> methodResult = getMethods(methods);
        // An empty set means the peer returned no definition for the id.
        if (methodResult.size() > 0) {
            return methodResult.iterator().next();
        } else {
            return null;
        }
    }

    @Override
    public Set<MethodDefinition> getMethods(Set<MethodIdentifier> methods) {
        String UUID = generateUUID();
        // All method ids are batched into one getMethods request.
        JsonMethodRequest jsonMethodRequest = new JsonMethodRequest(UUID, methods);
        /* No need to include security context for this call */
        String jsonResponse;
        JsonMethodDefinitionResponse response;
        MethodDefinition[] methodDefinitions = null;
        try {
            jsonResponse = sendRequest(jsonMethodRequest, null);
            response = (JsonMethodDefinitionResponse) jsonMsgDeserializer
                    .responseDeserialize(jsonResponse,
                                         JsonConstants.RequestType.getMethods);
            checkResponseId(response, UUID);
            methodDefinitions = response.getResult();
        } catch (IOException e) {
            throw toVapiCoreException(e);
        }
        Set<MethodDefinition> result = new HashSet<MethodDefinition>();
        for (MethodDefinition def : methodDefinitions) {
            result.add(def);
        }
        return result;
    }

    @Override
    public MethodResult invokeMethod(ExecutionContext ctx, MethodIdentifier method,
            DataValue input) {
        // The execution context travels inside the invoke parameters, and its security context
        // also decides below whether the request is signed.
        JsonInvokeRequestParams jsonInvokeRequestParams = new JsonInvokeRequestParams(ctx, method, input);
        String UUID = generateUUID();
        String jsonResponse;
        JsonApiResponse response;
        MethodResult result = null;
        JsonApiRequest jsonApiRequest = new JsonApiRequest(UUID,
                jsonInvokeRequestParams);
        try {
            // This is the only call that passes a security context, so only invocations can be
            // signed; a context without a token or a private key still goes out unsigned.
            jsonResponse = sendRequest(jsonApiRequest, ctx.retrieveSecurityContext());
            response = (JsonApiResponse) jsonMsgDeserializer
                    .responseDeserialize(jsonResponse, JsonConstants.RequestType.invokeMethod);
            checkResponseId(response, UUID);
            result = response.getResult();
        } catch (IOException e) {
            throw toVapiCoreException(e);
        }
        return result;
    }

    /**
     * Serializes the request object, sends it with a length prefix, blocks until the
     * length-prefixed reply has been read in full, and returns that reply decoded as UTF-8.
     */
    private String sendRequest(Object jsonRequestObj,
            ExecutionContext.SecurityContext secCtx) throws IOException {
        JsonMsgSerializer jsonSerializer = new JsonMsgSerializer();
        byte[] jsonRequest = null;
        byte[] jsonResponse = null;
        try {
            // Signing needs the string form of the request so the signature can be spliced into
            // it; otherwise the serializer's bytes are sent directly.
            jsonRequest = shouldSignRequest(secCtx) ?
                    signRequest(jsonRequestObj, secCtx, jsonSerializer) : jsonSerializer.serialize(jsonRequestObj);
            int reqSize = jsonRequest.length;
            logger.debug("Sending request of size:" + reqSize);
            // Frame layout: a 4-byte length followed by exactly that many payload bytes.
            dos.writeInt(reqSize);
            dos.write(jsonRequest);
            // Flushing before the read is needed, because the peer cannot answer until it has the
            // whole request.
            dos.flush();

            // readInt blocks until four bytes arrive and throws EOFException if the stream ends
            // first.
            int respSize = dis.readInt();
            logger.debug("waiting for response of size " + respSize);
            jsonResponse = readResponse(dis, respSize);
        } catch (IOException e) {
            logger.debug("Error while sending/receiving request/response", e);
            // The exception is logged and rethrown unchanged, so the public method's catch block
            // turns it into a CoreException.
            throw e;
        }
        String jsonResponseStr = new String(jsonResponse, UTF8_CHARSET);
        logger.debug("Json response:" + jsonResponseStr);
        return jsonResponseStr;
    }

    /**
     * Reads exactly size bytes and loops because InputStream.read may return fewer bytes than
     * asked for. For example, size 20000 uses an 8192-byte chunk and needs at least three reads
     * (8192, 8192, 3616). A size of 0 returns an empty array without reading, and a negative size
     * is rejected.
     */
    private static byte[] readResponse(DataInputStream in, int size)
            throws IOException {
        if (size < 0) {
            throw new IOException("Invalid response size: " + size);
        }
        // The buffer is capped at 8192, so a large declared size does not allocate a large chunk
        // up front, and a small reply does not get an oversized buffer.
        int bufSize = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize);
        byte[] chunk = new byte[bufSize];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // A read of -1 means the stream ended before the declared number of bytes arrived.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private boolean shouldSignRequest(
            ExecutionContext.SecurityContext secCtx) {
        // All three parts are required; a context missing either the token or the private key
        // sends the request unsigned.
        return secCtx != null && secCtx.getToken() != null &&
                secCtx.getPrivateKey() != null;
    }

    /**
     * Signs the exact serialized string with the token and private key, then inserts a "Signature"
     * member before the closing brace by cutting off the last character. This relies on the
     * serialized request being a JSON object that ends in "}". For example, {"id":"x"} becomes
     * {"id":"x", "Signature":S}. The signature is inserted without quoting, so it must already be
     * a valid JSON value.
     */
    private byte[] signRequest(Object jsonRequestObj,
            ExecutionContext.SecurityContext secCtx,
            JsonMsgSerializer jsonSerializer) throws UnsupportedEncodingException {
        assert (jsonRequestObj != null && secCtx != null && jsonSerializer != null);
        logger.debug("Signing the request");
        byte[] jsonRequest;
        String jsonRequestStr = jsonSerializer.serializeToString(jsonRequestObj);
        String signature = jsonSigner.sign(jsonRequestStr, secCtx.getToken(),
                secCtx.getPrivateKey());
        jsonRequestStr = jsonRequestStr.substring(0, jsonRequestStr.length() - 1) +
                ", \"Signature\":" + signature + "}";
        jsonRequest = jsonRequestStr.getBytes(UTF8_CHARSET);
        return jsonRequest;
    }

    /**
     * randomUUID gives a random (version 4) UUID, and toString gives its 36-character hyphenated
     * form.
     */
    private String generateUUID() {
        return UUID.randomUUID().toString();
    }

    private void checkResponseId(JsonBaseResponse response, String UUID) throws IOException {
        String responseId = response.getId();
        // A mismatch is raised as an IOException, so the caller's catch block turns it into the
        // same CoreException used for transport errors.
        if (!responseId.equals(UUID)) {
            throw new IOException("UUID mismatch in getProviderIdentifier");
        }
    }

    private static CoreException toVapiCoreException(IOException ex) {
        // The CoreException gets a fixed message id plus the IOException's message text.
        return new com.vmware.vapi.CoreException("vapi.protocol.client.msg.json.JsonApiProvider.ioerror", ex.getMessage());
    }
}
