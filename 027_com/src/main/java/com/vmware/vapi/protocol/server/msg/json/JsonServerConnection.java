/*
 * Reads one JSON-RPC request from the input stream until end of stream, answers it, and then
 * closes the output. The request is buffered up to a 16 MiB limit and decoded as UTF-8. If a
 * verifier is configured, a trailing "Signature" member is cut out and checked against the
 * remaining text. The request is then deserialized and dispatched by its class to method
 * invocation, definition lookup or identifier listing on the provider. Failures become JSON-RPC
 * error responses, and the response is serialized and written through a data stream that is
 * created at the start of processRequest and closed once the response is written.
 */
package com.vmware.vapi.protocol.server.msg.json;

import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.core.ProviderDefinition;
import com.vmware.vapi.dsig.json.JsonSignatureStruct;
import com.vmware.vapi.dsig.json.SignatureException;
import com.vmware.vapi.dsig.json.Verifier;
import com.vmware.vapi.protocol.common.json.JsonApiRequest;
import com.vmware.vapi.protocol.common.json.JsonApiResponse;
import com.vmware.vapi.protocol.common.json.JsonBaseRequest;
import com.vmware.vapi.protocol.common.json.JsonBaseResponse;
import com.vmware.vapi.protocol.common.json.JsonConstants;
import com.vmware.vapi.protocol.common.json.JsonError;
import com.vmware.vapi.protocol.common.json.JsonErrorResponse;
import com.vmware.vapi.protocol.common.json.JsonIfaceRequest;
import com.vmware.vapi.protocol.common.json.JsonInterfaceDefinitionsResponse;
import com.vmware.vapi.protocol.common.json.JsonInterfaceIdenResponse;
import com.vmware.vapi.protocol.common.json.JsonInvalidMethodException;
import com.vmware.vapi.protocol.common.json.JsonInvalidMethodParamsException;
import com.vmware.vapi.protocol.common.json.JsonInvalidRequest;
import com.vmware.vapi.protocol.common.json.JsonInvokeRequestParams;
import com.vmware.vapi.protocol.common.json.JsonMethodDefinitionResponse;
import com.vmware.vapi.protocol.common.json.JsonMethodIdenResponse;
import com.vmware.vapi.protocol.common.json.JsonMethodRequest;
import com.vmware.vapi.protocol.common.json.JsonMsgDeserializer;
import com.vmware.vapi.protocol.common.json.JsonMsgSerializer;
import com.vmware.vapi.protocol.common.json.JsonProviderIdenResponse;
import com.vmware.vapi.protocol.server.msg.ServerMsgProtocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class JsonServerConnection implements ServerMsgProtocol {

   private ApiProvider provider;
   private ProviderDefinition providerDef;

   private static Logger logger = Logger.getLogger(JsonServerConnection.class);
   private OutputStream out;
   /**
    * Not created in the constructor: processRequest wraps the shared output stream on each call,
    * and sendResponse closes it, which also closes the underlying stream, so an instance serves a
    * single response.
    */
   private DataOutputStream dos;
   private DataInputStream dis;
   private JsonMsgDeserializer jsonMsgDeserializer;
   private JsonMsgSerializer jsonMsgSerializer;
   /**
    * May be null, in which case signatures are never checked and the request text keeps any
    * "Signature" member when it is deserialized.
    */
   private final Verifier jsonVerifier;

   // Following error codes are dictated by the JSON-RPC specification
   private static final int INVALID_PARAMS_CODE = -32602;
   /**
    * Used both for malformed requests and for failed signature checks; the two cases differ only
    * in their message text.
    */
   private static final int INVALID_REQUEST_CODE = -32600;
   private static final int METHOD_NOT_FOUND_CODE = -32601;
   private static final int INTERNAL_JSONRPC_ERROR_CODE = -32603;

   // Error messages sent along with the above codes
   private static final String INVALID_PARAMS_MSG = "Invalid params";
   private static final String INVALID_REQUEST_MSG = "Invalid Request";
   private static final String INVALID_SIGNATURE_MSG = "Invalid signature";
   private static final String METHOD_NOT_FOUND_MSG = "Method not found";
   private static final String INTERNAL_JSONRPC_ERROR_MSG = "Internal error";

   private static final String REQUEST_KEY = "Request";
   private static final String SIGNATURE_KEY = "Signature";

   /**
    * Captures a comma, the quoted Signature key and an object running lazily up to the first
    * quote-brace pair. For example, {"id":"1", "Signature": {"alg":"x"}} yields {"alg":"x"} and
    * leaves {"id":"1"}. The dot does not match line breaks, so a signature object spanning lines
    * is not found.
    */
   private static final Pattern SIG_PATTERN =
         Pattern.compile(",\\s*\"" + SIGNATURE_KEY +
         "\"\\s*:\\s*(\\{.*?\"\\})");
   private static final String UTF8_CHARSET = "UTF-8";
   /**
    * Carried by the SignatureException thrown when verification fails.
    */
   private static final Message VERIFY_ERROR =
         MessageFactory.getMessage("vapi.signature.verify");


   /**
    * Constructor
    * @param in
    *    Incoming data stream to read the requests
    * @param out
    *    Output data stream to send the responses
    * @param provider
    *    The Api provider to execute requests against
    */
   public JsonServerConnection(InputStream in,
         OutputStream out,
         ApiProvider provider,
         ProviderDefinition providerDef,
         Verifier jsonVerifier) {
      this.out = out;
      this.provider = provider;
      this.providerDef = providerDef;
      // Only the input side is wrapped here.
      dis = new DataInputStream(in);
      jsonMsgDeserializer = new JsonMsgDeserializer();
      jsonMsgSerializer = new JsonMsgSerializer();
      this.jsonVerifier = jsonVerifier;
   }

   /**
    * Each call consumes the whole input stream, so the peer must end its output before the request
    * is handled.
    */
   @Override
   /**
    * Process a JSON API request and send the results back to the client
    */
   public void processRequest() throws IOException {
      // XXX should log in terms of json trading
      // <opId> op1 JSON-RPC Request: { ... }
      // <pluginName> op1 JSON-RPC Request Size: 1000000 bytes
      dos = new DataOutputStream(this.out);
      // 4096 byte read chunks
      byte[] chunkBuffer = new byte[4096];
      // Running total of bytes read, compared against the limit after each chunk.
      int msgSize = 0;
      ByteArrayOutputStream byteOutputStream =
            new ByteArrayOutputStream(4096);
      int bytesRead;
      // Blocks on read until the client ends the stream; a request is only parsed once the stream
      // is fully consumed.
      while ((bytesRead = dis.read(chunkBuffer)) != -1) {
         byteOutputStream.write(chunkBuffer, 0, bytesRead);
         msgSize += bytesRead;
         // Reject requests bigger than 16 MiB as soon as the limit is passed
         if (msgSize > 16777216) {
            // The buffer may hold up to 4095 bytes past the limit before this check fires, because
            // each chunk is written before the total is compared.
            logger.error("Request message of size "
                  + msgSize + " is waaaaaay to big");
            throw new IOException ("Request message way to big");
         }
      }

      // An empty stream ending with bytesRead == -1 means the ProtocolHandler
      // closed it; any other empty request is invalid.
      if (msgSize == 0 && bytesRead == -1) {
         logger.debug ("Stream closed by ProtocolHandler");
         return;
      }
      if (msgSize == 0) {
         logger.error("Received invalid request of size:" + msgSize);
         throw new IOException ("Request message of invalid size:" + msgSize);
      }

      // Log the full request at debug level
      byte[] buffer = byteOutputStream.toByteArray();
      // The signature is later matched and verified against this decoded text, not against the raw
      // bytes.
      String jsonRpcRequest = new String(buffer, UTF8_CHARSET);
      logger.debug("Json Request:" + jsonRpcRequest);

      /*
       * Process the request
       */
      JsonBaseRequest jsonRpcRequestObj = null;
      JsonBaseResponse response = null;
      String id = null;
      try {
         // The returned map always has the request text; it has the signature only when the
         // pattern matched.
         Map<String, String> stripSignature = stripSignature(jsonRpcRequest);
         JsonSignatureStruct signature = null;
         // A signature is only checked when both a signature was found and a verifier exists.
         if (stripSignature.containsKey(SIGNATURE_KEY)
               && jsonVerifier != null) {
            String signatureString = stripSignature.get(SIGNATURE_KEY);
            // From here on the request text has the signature stripped, so the verified text is
            // exactly what gets deserialized.
            jsonRpcRequest = stripSignature.get(REQUEST_KEY);
            // Parsed before verifying so that its SAML token can later build the security context
            // in processApiRequest.
            signature = jsonVerifier.parseSignature(signatureString);
            if (!jsonVerifier.verifySignature(jsonRpcRequest,
                  signatureString)) {
               throw new SignatureException(VERIFY_ERROR);
            }
         }

         jsonRpcRequestObj =
               jsonMsgDeserializer.requestDeserialize(jsonRpcRequest);
         id = jsonRpcRequestObj.getId();
         // The final JsonBaseRequest branch matches any non-null request, so the more specific
         // checks must come first.
         if (jsonRpcRequestObj instanceof JsonApiRequest) {
            response = processApiRequest((JsonApiRequest) jsonRpcRequestObj, id, signature);
         } else if (jsonRpcRequestObj instanceof JsonIfaceRequest) {
            response = processIfaceRequest((JsonIfaceRequest) jsonRpcRequestObj, id);
         } else if (jsonRpcRequestObj instanceof JsonMethodRequest) {
            response = processMethodRequest((JsonMethodRequest) jsonRpcRequestObj, id);
         } else if (jsonRpcRequestObj instanceof JsonBaseRequest){
            response = processIdentifiersRequest(jsonRpcRequestObj, id);
         }
      } catch(JsonInvalidMethodParamsException e) {
         logger.debug("Invalid parameters:" + e.getMsg());
         response = createErrorResponse(e.getId(), INVALID_PARAMS_CODE, INVALID_PARAMS_MSG);
      } catch (JsonInvalidRequest e) {
         logger.debug("Invalid JSON request:" + e.getMsg());
         response = createErrorResponse(null, INVALID_REQUEST_CODE, INVALID_REQUEST_MSG);
      } catch (JsonInvalidMethodException e) {
         logger.debug("Method not found:" + e.getMsg());
         response = createErrorResponse(e.getId(), METHOD_NOT_FOUND_CODE, METHOD_NOT_FOUND_MSG);
      } catch (SignatureException e) {
         logger.debug("Invalid JSON signature", e);
         response = createErrorResponse(null, INVALID_REQUEST_CODE, INVALID_SIGNATURE_MSG);
      } catch (Throwable t) {
         logger.debug("JSON-RPC error");
         response = createErrorResponse(null, INTERNAL_JSONRPC_ERROR_CODE,
                                        INTERNAL_JSONRPC_ERROR_MSG);
      }

      // If serialization fails, an internal error with the request id is tried once more. If that
      // also fails, the stream is closed and the client gets no response.
      byte[] jsonResponse = null;
      try {
         jsonResponse = jsonMsgSerializer.serialize(response);
      } catch (Throwable t) {
         logger.error("Failed to serialize JSON response", t);
         try {
            jsonResponse = jsonMsgSerializer.serialize(
                  createErrorResponse(id, INTERNAL_JSONRPC_ERROR_CODE,
                                      INTERNAL_JSONRPC_ERROR_MSG));
         } catch (Throwable t2) {
            logger.error("Failed to serialize JSON error response", t2);
            dos.close();
            return;
         }
      }

      // This decoded string is used only for the debug log; the raw bytes are what get sent.
      String strJsonResponse = new String(jsonResponse, UTF8_CHARSET);

      logger.debug("Value of json response is:" + strJsonResponse);
      sendResponse(jsonResponse);
   }

   /**
    * Splits off the signature object. With no match, the map holds just the original text under
    * REQUEST_KEY, and the caller then skips verification.
    */
   private Map<String, String> stripSignature(String jsonRpcRequest) {
      Map<String, String> result = new HashMap<String, String>();
      Matcher m = SIG_PATTERN.matcher(jsonRpcRequest);
      if (m.find()) {
         result.put(SIGNATURE_KEY, m.group(1));
         result.put(REQUEST_KEY, m.replaceFirst(""));
         // Found a signature
         logger.debug("Found signature");
      } else {
         result.put(REQUEST_KEY, jsonRpcRequest);
      }
      return result;
   }


   /**
    * Builds a fresh context from only the parsed operation id and user session. With a verified
    * signature, the security context comes from the signature's SAML token; otherwise no security
    * context is passed, whatever the parsed context held.
    */
   private JsonBaseResponse processApiRequest(JsonApiRequest jsonApiRequest,
                                     String id, JsonSignatureStruct signature) {
      JsonInvokeRequestParams invokeRequestParams = jsonApiRequest.getParams();
      ExecutionContext parsedCtx = invokeRequestParams.getCtx();
      ExecutionContext ctx = null;
      if (signature != null) {
         ctx = new ExecutionContext(parsedCtx.getOpId(),
               parsedCtx.getUserSession(),
               new ExecutionContext.SecurityContext(signature.getSamlToken(), null));
      } else {
         ctx = new ExecutionContext(parsedCtx.getOpId(),
               parsedCtx.getUserSession());
      }
      // The provider result is wrapped unchanged. A provider exception propagates to
      // processRequest and becomes an internal error.
      MethodResult result = provider.invokeMethod(ctx,
            invokeRequestParams.getMethodIdentifier(),
            invokeRequestParams.getInput());
      return new JsonApiResponse(id, result);
   }

   /**
    * Copying into a LinkedHashSet drops duplicate identifiers while keeping request order. The
    * definitions come back in the order of the set returned by the provider.
    */
   private JsonInterfaceDefinitionsResponse processIfaceRequest(JsonIfaceRequest jsonIfaceRequest, String id) {
      InterfaceIdentifier[] interfaceIdentifiers = jsonIfaceRequest.getParams();
      LinkedHashSet<InterfaceIdentifier> input = new LinkedHashSet<InterfaceIdentifier>();
      for(int i = 0, inputLength = interfaceIdentifiers.length; i < inputLength; ++i) {
         input.add(interfaceIdentifiers[i]);
      }
      Set<InterfaceDefinition> interfaceDefs = provider.getInterfaces(input);
      return new JsonInterfaceDefinitionsResponse(id, interfaceDefs.toArray(
            new InterfaceDefinition[interfaceDefs.size()]));
   }

   /**
    * Same deduplication as processIfaceRequest, applied to method identifiers.
    */
   private JsonMethodDefinitionResponse processMethodRequest(JsonMethodRequest jsonMethodRequest, String id) {
      MethodIdentifier[] methodIdentifiers = jsonMethodRequest.getParams();
      LinkedHashSet<MethodIdentifier> input = new LinkedHashSet<MethodIdentifier>();
      for(int i = 0, inputLength = methodIdentifiers.length; i < inputLength; ++i) {
         input.add(methodIdentifiers[i]);
      }
      Set<MethodDefinition> methodDefs = provider.getMethods(input);
      return new JsonMethodDefinitionResponse(id, methodDefs.toArray(new MethodDefinition[methodDefs.size()]));
   }

   /**
    * Compares the request method name to the enum constant names. Unknown names return an error
    * response here rather than throwing, so the catch blocks in processRequest are not involved.
    */
   private JsonBaseResponse processIdentifiersRequest(JsonBaseRequest jsonBaseRequest, String id) {
      String method = jsonBaseRequest.getMethod();
      if(method.equals(JsonConstants.RequestType.getDefinition.toString())) {
         return new JsonProviderIdenResponse(id, providerDef);
      } else if(method.equals(JsonConstants.RequestType.getInterfaceIdentifiers.toString())) {
         ArrayList<InterfaceIdentifier> interfaceIdentifiers = new ArrayList<InterfaceIdentifier>();
         // Copied into a list only to produce the array the response constructor takes.
         for (InterfaceIdentifier interfaceIdentifier : provider.getInterfaceIdentifiers()) {
            interfaceIdentifiers.add(interfaceIdentifier);
         }
         return new JsonInterfaceIdenResponse(id,
               interfaceIdentifiers.toArray(new InterfaceIdentifier[interfaceIdentifiers.size()]));
      } else if(method.equals(JsonConstants.RequestType.getMethodIdentifiers.toString())) {
         ArrayList<MethodIdentifier> methodIdentifiers = new ArrayList<MethodIdentifier>();
         for (MethodIdentifier methodIdentifier : provider.getMethodIdentifiers()) {
            methodIdentifiers.add(methodIdentifier);
         }
         return new JsonMethodIdenResponse(id,
               methodIdentifiers.toArray(new MethodIdentifier [methodIdentifiers.size()]));
      } else {
         return createErrorResponse(id, METHOD_NOT_FOUND_CODE, METHOD_NOT_FOUND_MSG);
      }
   }


   /**
    * Sends a response back to the remote JSON client
    * @param resp
    *           Response to pass back to the client
    */
   private void sendResponse (byte[] resp) {
      // An IOException while writing is logged and not rethrown, so processRequest completes
      // normally even if the client never receives the response.
      int respSize = resp.length;
      try {
         logger.debug("Sending a response of size "
               + respSize);
         dos.write(resp);
         dos.flush();
         // close the stream after each request
         dos.close();
      }  catch (IOException e) {
         logger.error("Unable to send JSON response", e);
      }
   }

   /**
    * Creates an error response when "something going wrong" for JSON requests
    * @param id
    * @param code
    * @param message
    * @return
    */
   private JsonErrorResponse createErrorResponse(String id, int code, String message) {
      // The id may be null, as for malformed requests where no id could be read.
      JsonError jsonError = new JsonError(code, message);
      return new JsonErrorResponse(id, jsonError);
   }
}
