/*
 * Turns JSON-RPC 2.0 text into vAPI request and response objects, along with the typed data values
 * and data definitions they carry. Each public entry point parses the whole text into a Jackson
 * tree with a fresh ObjectMapper, reads the id and checks that jsonrpc is the string 2.0. It then
 * dispatches on the method name for requests, or on a caller-supplied request type for responses.
 * The private helpers walk the tree recursively: every data value or definition is an object whose
 * numeric type member selects a DataType branch, and the struct, list, optional and error branches
 * recurse into their children. Absent required members are reported through checkMissingNode
 * together with the message id. responseDeserialize folds its checked failures into a
 * CoreException, while requestDeserialize lets them propagate to its caller.
 */
package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.core.ProviderDefinition;
import com.vmware.vapi.core.UserSession;
import com.vmware.vapi.data.BlobDefinition;
import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanDefinition;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleDefinition;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.ErrorDefinition;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.IntegerDefinition;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListDefinition;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalDefinition;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretDefinition;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringDefinition;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidDefinition;
import com.vmware.vapi.data.VoidValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Keeps no state between calls other than the JsonFactory, so one instance can parse many messages
 * one after another.
 */
public class JsonMsgDeserializer {

    /**
     * JSON member names read from the wire. Several constants share the same text (name, id), so
     * each constant marks where a key is looked up rather than a distinct key.
     */
    private static final String INTERFACE_IDENTIFIER_NAME = "name";
    private static final String INTERFACE_IDENTIFIER = "interfaceIdentifier";
    private static final String METHOD_IDENTIFIER_NAME = "name";
    private static final String CONTEXT = "ctx";
    private static final String INPUT = "input";
    private static final String METHOD = "method";
    /**
     * ID and SESSION_ID are both id: the first is looked up on the message root, the second inside
     * a userSession object.
     */
    private static final String ID = "id";
    private static final String PARAMS = "params";
    private static final String RESULT = "result";
    private static final String ERROR = "error";
    private static final String INVOKE_METHOD_IDENTIFIER = "methodIdentifier";
    private static final String SESSION_ID = "id";
    private static final String USERNAME = "userName";
    private static final String LOGIN_TIME = "loginTime";
    private static final String OP_ID = "opId";
    private static final String USER_SESSION = "userSession";
    private static final String ERROR_CODE = "code";
    private static final String ERROR_MESSAGE = "message";
    private static final String ERROR_NAME = "name";
    private static final String DATA_TYPE = "type";
    private static final String DATAVALUE_VALUE = "value";
    private static final String STRUCTDEF_NAME = "name";
    private static final String STRUCTDEF_FIELDS = "fields";
    private static final String STRUCTVAL_NAME = "name";
    private static final String LISTDEF_ELEMENTTYPE = "elementType";
    private static final String OPTIONALDEF_ELEMENTTYPE = "elementType";
    private static final String JSONRPC = "jsonrpc";
    /**
     * Names the boolean that decides whether an optional value has content.
     */
    private static final String OPTIONAL_SET = "set";
    /**
     * One factory serves every call; each call builds its own ObjectMapper and parser on top of
     * it.
     */
    private final JsonFactory factory = new JsonFactory();
    private static Logger logger = Logger.getLogger(JsonMsgDeserializer.class);

    /**
     * Parses a JSON-RPC response whose result shape is fixed by responseType, the kind of request
     * it answers. The JSON carries no marker of that kind, so the caller must pass the type of the
     * request it sent. A response carrying a JSON-RPC error is never returned: it is thrown as a
     * CoreException whose message holds the error code and message.
     */
    public JsonBaseResponse responseDeserialize(String jsonResponse,
            JsonConstants.RequestType responseType) {
        JsonBaseResponse response;

        logger.debug("Deserializing response");
        try {
            JsonParser jp = factory.createJsonParser(jsonResponse);
            ObjectMapper om = new ObjectMapper();
            jp.setCodec(om);
            JsonNode rootNode = om.readTree(jp);
            // The id is required. With a null fallback id, a missing id member fails in
            // checkMissingNode before anything else is read, and a non-string id reads as null
            // text.
            String id = readStringFromNode(rootNode.path(ID), null);
            JsonNode resultNode = rootNode.path(RESULT);
            JsonNode errorNode = rootNode.path(ERROR);

            //Check JSON-RPC version 2.0
            checkJsonRpcVersion(rootNode, id);

            // The version is checked before these rules, so a wrong or missing jsonrpc member is
            // reported first. Exactly one of result and error must be present. path() yields a
            // missing node only for absent members, so an explicit null result still counts as
            // present.
            if (!resultNode.isMissingNode() && !errorNode.isMissingNode()) {
                throw new JsonInvalidResponse(
                        "Received both Result and Error values");
            } else if (resultNode.isMissingNode()
                    && errorNode.isMissingNode()) {
                throw new JsonInvalidResponse("Both Result and Error Values are "
                        + "missing");
            } else if (resultNode.isMissingNode()) {
                // Example: error {code:7, message:bad} yields a message ending with code:7 and
                // message:bad. It is thrown as JsonInvalidResponse and then wrapped as a
                // CoreException by the catch blocks below.
                String error = deserializeError(errorNode, id);
                throw new JsonInvalidResponse(error);
            } else {
                // Each case hands the result node to the helper for that kind of answer. The
                // identifier sets keep insertion order, so the arrays list identifiers in the
                // order they appear in the JSON, and identifiers equal to an earlier one appear
                // once.
                switch (responseType) {
                    case invokeMethod:
                        response = new JsonApiResponse(id,
                                deserializeMethodResult(resultNode, id));
                        break;
                    case getDefinition:
                        response = new JsonProviderIdenResponse(id,
                                deserializeProviderDefinition(resultNode, id));
                        break;
                    case getInterfaceIdentifiers:
                        Set<InterfaceIdentifier> interfaceIdentifiersSet = deserializeInterfaceIdentifierList(resultNode, id);
                        response = new JsonInterfaceIdenResponse(id, interfaceIdentifiersSet.toArray(
                                 new InterfaceIdentifier[interfaceIdentifiersSet.size()]));
                        break;
                    case getMethodIdentifiers:
                        Set<MethodIdentifier> methodIdentifierSet = deserializeMethodIdentifierList(resultNode, id);
                        response = new JsonMethodIdenResponse(id, methodIdentifierSet.toArray(
                                 new MethodIdentifier[methodIdentifierSet.size()]));
                        break;
                    case getInterfaces:
                        response = new JsonInterfaceDefinitionsResponse(id,
                                deserializeInterfaceDefinitionsList(resultNode, id));
                        break;
                    case getMethods:
                        response = new JsonMethodDefinitionResponse(id,
                                deserializeMethodDefinitionsList(resultNode, id));
                        break;
                    default:
                        // Reached for a RequestType constant that has no case here. It is caught
                        // below and becomes a CoreException like the other failures.
                        throw new JsonInvalidRequest(id, "Invalid Method specified");
                }
                return response;
            }
        } catch (JsonParseException e) {
            // Every checked failure maps to the same CoreException key and carries only the
            // exception's message; the id and the cause are not passed on. Unchecked exceptions
            // are not caught here and reach the caller unchanged.
            throw toVapiCoreException(e);
        } catch (IOException e) {
            throw toVapiCoreException(e);
        } catch (JsonInvalidRequest e) {
            throw toVapiCoreException(e);
        } catch (JsonInvalidMethodParamsException e) {
            throw toVapiCoreException(e);
        } catch (JsonInvalidResponse e) {
            throw toVapiCoreException(e);
        }
    }

    /**
     * A method result object holds either output, which may be any typed data value, or error,
     * which must be typed as an error value. Example: {output:{type:STRING's value, value:ok}}
     * gives a result holding StringValue ok.
     */
    private MethodResult deserializeMethodResult(JsonNode methodResultNode, String id)
            throws JsonInvalidResponse, JsonInvalidMethodParamsException {
        MethodResult result;
        JsonNode outputNode = methodResultNode.path("output");
        JsonNode errorNode = methodResultNode.path(ERROR);
        if (!outputNode.isMissingNode() && !errorNode.isMissingNode()) {
            throw new JsonInvalidResponse("Both output and error were "
                    + "specified in MethodResult");
        } else if (!outputNode.isMissingNode()) {
            DataValue output = deserializeDataValue(outputNode, id);
            result = MethodResult.newResult(output);
        } else {
            // This branch is also reached when neither output nor error is present. The missing
            // node then fails on its absent type field. The payload must carry the ERROR type,
            // the only branch of deserializeDataValue that builds an ErrorValue.
            DataValue errorData = deserializeDataValue(errorNode, id);
            // The error payload goes through the general value reader, so any other type, such as
            // a string, is parsed successfully and only rejected here.
            if (!(errorData instanceof ErrorValue)) {
                throw new JsonInvalidResponse("Error in MethodResult is not an ErrorValue");
            }
            ErrorValue errorValue = (ErrorValue) errorData;
            result = MethodResult.newErrorResult(errorValue);
        }
        return result;
    }

    /**
     * Builds an error value named errorName whose fields are all the members of the value object,
     * each itself a typed data value parsed recursively. A missing or non-object value gives an
     * error with no fields.
     */
    private ErrorValue deserializeErrorValue(JsonNode errorNode, String errorName, String id)
            throws JsonInvalidMethodParamsException {
        ErrorValue errorValue = new ErrorValue(errorName);
        Iterator<String> fieldNames = errorNode.getFieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            DataValue nestedDataValue = deserializeDataValue(
                    errorNode.path(fieldName), id);
            errorValue.setField(fieldName, nestedDataValue);
        }
        return errorValue;
    }

    /**
     * Both code and message must be present. A non-numeric code reads as 0, and a non-string
     * message appears as null in the text. The result is only a message string, so callers cannot
     * recover the code as a number.
     */
    private String deserializeError(JsonNode errorNode, String id)
            throws JsonInvalidMethodParamsException {
        JsonNode errorCodeNode = errorNode.path(ERROR_CODE);
        checkMissingNode(errorCodeNode, id);
        JsonNode errorMessageNode = errorNode.path(ERROR_MESSAGE);
        checkMissingNode(errorMessageNode, id);
        String errorMessage = "Recieved JSON-RPC 2.0 error with code:" + errorCodeNode.getIntValue()
                + " and message:" + errorMessageNode.getTextValue();
        return errorMessage;

    }

    /**
     * Parses a JSON-RPC request and returns the request subclass for its method. invokeMethod,
     * getInterfaces and getMethods require params, while getDefinition, getInterfaceIdentifiers
     * and getMethodIdentifiers ignore any params. Unlike responseDeserialize, failures are thrown
     * as the protocol exceptions or as Jackson's parse and IO exceptions.
     */
    public JsonBaseRequest requestDeserialize(String jsonRequest)
            throws JsonInvalidMethodParamsException, JsonInvalidRequest,
            JsonInvalidMethodException, JsonParseException, IOException {
        JsonBaseRequest request;

        JsonParser jp = factory.createJsonParser(jsonRequest);
        ObjectMapper om = new ObjectMapper();
        jp.setCodec(om);
        JsonNode rootNode = om.readTree(jp);

        // Get ID and pass it to our methods.
        String id = readStringFromNode(rootNode.path(ID), null);
        // The method member is checked before the version, so a request lacking both reports the
        // missing method first. A missing id has already failed above, with a null id in the
        // exception.
        JsonNode methodNode = rootNode.path(METHOD);
        checkMissingNode(methodNode, id);

        //Check JSON-RPC version 2.0
        checkJsonRpcVersion(rootNode, id);

        // getTextValue returns null for a method that is not a JSON string, such as a number, so
        // that case is rejected here rather than by the name comparisons below.
        String method = methodNode.getTextValue();
        if (method == null) {
            throw new JsonInvalidMethodException(id, "Invalid method:" + methodNode.toString());
        }

        // Method names must match the string form of the RequestType constants exactly, case
        // included.
        if (method.equals(JsonConstants.RequestType.invokeMethod.toString())) {
            JsonNode paramsNode = rootNode.path(PARAMS);
            checkMissingNode(paramsNode, id);
            request = new JsonApiRequest(id, deserializeInvokeRequest(paramsNode, id));

        } else if (method.equals(JsonConstants.RequestType.getDefinition.toString())) {
            request = new JsonBaseRequest(id, JsonConstants.RequestType.getDefinition);

        } else if (method.equals(JsonConstants.RequestType.getInterfaceIdentifiers.toString())) {
            request = new JsonBaseRequest(id, JsonConstants.RequestType.getInterfaceIdentifiers);

        } else if (method.equals(JsonConstants.RequestType.getMethodIdentifiers.toString())) {
            request = new JsonBaseRequest(id, JsonConstants.RequestType.getMethodIdentifiers);
        } else if (method.equals(JsonConstants.RequestType.getInterfaces.toString())) {
            JsonNode paramsNode = rootNode.path(PARAMS);
            checkMissingNode(paramsNode, id);
            // For getInterfaces, params is iterated as a collection of interface identifier
            // objects, each with a name member.
            request = new JsonIfaceRequest(id,
                    deserializeInterfaceIdentifierList(paramsNode, id));

        } else if (method.equals(JsonConstants.RequestType.getMethods.toString())) {
            JsonNode paramsNode = rootNode.path(PARAMS);
            checkMissingNode(paramsNode, id);
            // Each params element is a method identifier object: a name plus an
            // interfaceIdentifier object that has its own name.
            request = new JsonMethodRequest(id,
                    deserializeMethodIdentifierList(paramsNode, id));
        } else {
            throw new JsonInvalidMethodException(id, "Invalid method:" + method);
        }
        return request;
    }

    /**
     * Reads the three invoke parameters in a fixed order: ctx, input, methodIdentifier. Each must
     * be present. A ctx problem surfaces as JsonInvalidRequest and the others as
     * JsonInvalidMethodParamsException. Example params: {ctx:{opId:op1, userSession:null},
     * input:{typed value}, methodIdentifier:{name:get, interfaceIdentifier:{name:vm}}}.
     */
    private JsonInvokeRequestParams deserializeInvokeRequest(
            JsonNode paramsNode, String id) throws
            JsonInvalidMethodParamsException, JsonInvalidRequest {
        JsonNode ctxNode = paramsNode.path(CONTEXT);
        checkMissingNode(ctxNode, id);
        ExecutionContext ctx = deserializeExecutionContext(ctxNode, id);

        JsonNode inputNode = paramsNode.path(INPUT);
        checkMissingNode(inputNode, id);
        DataValue input = deserializeDataValue(inputNode, id);

        JsonNode methodNode = paramsNode.path(INVOKE_METHOD_IDENTIFIER);
        checkMissingNode(methodNode, id);
        MethodIdentifier method = deserializeMethodIdentifier(methodNode, id);

        return new JsonInvokeRequestParams(ctx, method, input);
    }

    /**
     * Both names are required. A missing interfaceIdentifier object also fails, inside
     * deserializeInterfaceIdentifier, because path() on a missing node returns another missing
     * node and the name lookup then fails its presence check.
     */
    private MethodIdentifier deserializeMethodIdentifier(JsonNode methodNode,
            String id) throws JsonInvalidMethodParamsException {
        String name = readStringFromNode(methodNode.path(METHOD_IDENTIFIER_NAME), id);
        InterfaceIdentifier ifaceIdentifier = deserializeInterfaceIdentifier(
                methodNode.path(INTERFACE_IDENTIFIER), id);
        return new MethodIdentifier(ifaceIdentifier, name);
    }

    private InterfaceIdentifier deserializeInterfaceIdentifier(
            JsonNode interfaceIdenNode, String id)
            throws JsonInvalidMethodParamsException {

        return new InterfaceIdentifier(readStringFromNode(interfaceIdenNode.path(INTERFACE_IDENTIFIER_NAME), id));

    }

    /**
     * Iterating a JSON array visits its elements; iterating an object visits its member values,
     * and a scalar yields nothing. LinkedHashSet keeps first-seen order and stores an identifier
     * equal to an earlier one only once.
     */
    private Set<InterfaceIdentifier> deserializeInterfaceIdentifierList(
            JsonNode paramsNode, String id)
            throws JsonInvalidMethodParamsException {
        Set<InterfaceIdentifier> interfaceIdentifiers = new LinkedHashSet<InterfaceIdentifier>();
        for (JsonNode nestedNode : paramsNode) {
            interfaceIdentifiers.add(deserializeInterfaceIdentifier(nestedNode,
                    id));
        }
        return interfaceIdentifiers;
    }

    private Set<MethodIdentifier> deserializeMethodIdentifierList(
            JsonNode paramsNode, String id)
            throws JsonInvalidMethodParamsException {
        Set<MethodIdentifier> methodIdentifiers = new LinkedHashSet<MethodIdentifier>();
        for (JsonNode nestedNode : paramsNode) {
            methodIdentifiers.add(deserializeMethodIdentifier(nestedNode, id));
        }
        return methodIdentifiers;
    }

    /**
     * The provider definition in a getDefinition result is an object whose required id member
     * holds the provider id string.
     */
    private ProviderDefinition deserializeProviderDefinition(JsonNode providerDefNode, String id)
            throws JsonInvalidMethodParamsException {
        return new ProviderDefinition(
                readStringFromNode(providerDefNode.path("id"), id));
    }

    /**
     * Keeps JSON order. Unlike the identifier lists, it keeps repeated entries, because it
     * collects into a list.
     */
    private InterfaceDefinition[] deserializeInterfaceDefinitionsList(JsonNode interfaceDefsListNode,
            String id) throws JsonInvalidMethodParamsException {
        ArrayList<InterfaceDefinition> interfaceDefsList = new ArrayList<InterfaceDefinition>();
        for (JsonNode interfaceDefNode : interfaceDefsListNode) {
            interfaceDefsList.add(deserializeInterfaceDefinition(interfaceDefNode, id));
        }
        return interfaceDefsList.toArray(new InterfaceDefinition[interfaceDefsList.size()]);
    }

    /**
     * An interface definition requires id, an interface identifier object, and methodIdentifiers,
     * a collection of method identifier objects. The method ids go into a HashSet, so their JSON
     * order is not carried into the definition.
     */
    private InterfaceDefinition deserializeInterfaceDefinition(JsonNode interfaceDefsNode, String id)
            throws JsonInvalidMethodParamsException {
        JsonNode interfaceIdenNode = interfaceDefsNode.path("id");
        checkMissingNode(interfaceIdenNode, id);
        InterfaceIdentifier interfaceId = deserializeInterfaceIdentifier(interfaceIdenNode, id);
        JsonNode methodIdentifiersListNode = interfaceDefsNode.path("methodIdentifiers");
        checkMissingNode(methodIdentifiersListNode, id);
        Set<MethodIdentifier> methodIds = new HashSet<MethodIdentifier>();
        for (JsonNode methodIdentifier : methodIdentifiersListNode) {
            methodIds.add(deserializeMethodIdentifier(methodIdentifier, id));
        }
        return new InterfaceDefinition(interfaceId, methodIds);
    }

    private MethodDefinition[] deserializeMethodDefinitionsList(JsonNode methodDefListNode, String id)
            throws JsonInvalidMethodParamsException {
        ArrayList<MethodDefinition> methodDefList = new ArrayList<MethodDefinition>();
        for (JsonNode methodDefsNode : methodDefListNode) {
            methodDefList.add(deserializeMethodDefinition(methodDefsNode, id));
        }
        return methodDefList.toArray(new MethodDefinition[methodDefList.size()]);
    }

    /**
     * All four members are required. errors is a collection of error names; an entry that is not a
     * JSON string is added as null.
     */
    private MethodDefinition deserializeMethodDefinition(JsonNode methodDefNode, String id)
            throws JsonInvalidMethodParamsException {
        JsonNode methodIdenNode = methodDefNode.path("id");
        checkMissingNode(methodIdenNode, id);
        MethodIdentifier methodId = deserializeMethodIdentifier(methodIdenNode, id);

        JsonNode inputDefNode = methodDefNode.path("inputDefinition");
        checkMissingNode(inputDefNode, id);
        DataDefinition inputDef = deserializeDataDefinition(inputDefNode, id);

        JsonNode outputDefNode = methodDefNode.path("outputDefinition");
        checkMissingNode(outputDefNode, id);
        DataDefinition outputDef = deserializeDataDefinition(outputDefNode, id);

        JsonNode errorsNode = methodDefNode.path("errors");
        checkMissingNode(errorsNode, id);
        List<String> errors = new ArrayList<String>();
        for (JsonNode errorNode : errorsNode) {
            errors.add(errorNode.getTextValue());
        }
        return new MethodDefinition(methodId, inputDef, outputDef, errors);
    }

    /**
     * Dispatches on the numeric type member, compared with each DataType's value. A non-numeric
     * type reads as 0 and is matched like any other number, and a number matching no branch fails
     * below. Only the struct, list, optional and error definitions read further members. Example:
     * {type:STRUCTURE's value, name:P, fields:{x:{type:INTEGER's value}}} gives struct definition
     * P with x mapped to the integer definition.
     */
    private DataDefinition deserializeDataDefinition(
            JsonNode dataDefinitionNode, String id)
            throws JsonInvalidMethodParamsException {
        int type = readIntFromNode(dataDefinitionNode.path(DATA_TYPE), id);

        if (DataType.STRUCTURE.getValue() == type) {
            String structName = readStringFromNode(dataDefinitionNode.path(STRUCTDEF_NAME), id);
            JsonNode fieldsNode = dataDefinitionNode.path(STRUCTDEF_FIELDS);
            checkMissingNode(fieldsNode, id);
            return deserializeStructDefinition(fieldsNode, structName, id);
        } else if (DataType.LIST.getValue() == type) {
            JsonNode elementTypeNode = dataDefinitionNode.path(LISTDEF_ELEMENTTYPE);
            checkMissingNode(elementTypeNode, id);
            return deserializeListDefinition(elementTypeNode, id);
        } else if (DataType.OPTIONAL.getValue() == type) {
            JsonNode elementTypeNode = dataDefinitionNode.path(OPTIONALDEF_ELEMENTTYPE);
            checkMissingNode(elementTypeNode, id);
            return deserializeOptionalDefinition(elementTypeNode, id);
        } else if (DataType.BLOB.getValue() == type) {
            return deserializeBlobDefinition();
        } else if (DataType.STRING.getValue() == type) {
            return deserializeStringDefinition();
        } else if (DataType.SECRET.getValue() == type) {
            return deserializeSecretDefinition();
        } else if (DataType.DOUBLE.getValue() == type) {
            return deserializeDoubleDefinition();
        } else if (DataType.INTEGER.getValue() == type) {
            return deserializeIntegerDefinition();
        } else if (DataType.BOOLEAN.getValue() == type) {
            return deserializeBooleanDefinition();
        } else if (DataType.VOID.getValue() == type) {
            return deserializeVoidDefinition();
        } else if (DataType.ERROR.getValue() == type) {
            String errorName = readStringFromNode(dataDefinitionNode.path(ERROR_NAME), id);
            return deserializeErrorDefinition(errorName);
        }
        throw new JsonInvalidMethodParamsException(id,
                "Invalid type specified in DataDefinition");
    }

    /**
     * Each member of fields maps a field name to a nested definition parsed recursively. The
     * fields go into a HashMap, so their order in the JSON is not kept.
     */
    private StructDefinition deserializeStructDefinition(JsonNode fieldsNode, String structName, String id)
            throws JsonInvalidMethodParamsException {
        Iterator<String> fieldNames = fieldsNode.getFieldNames();
        Map<String, DataDefinition> fields = new HashMap<String, DataDefinition>();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            JsonNode fieldNameNode = fieldsNode.path(fieldName);
            checkMissingNode(fieldNameNode, id);
            DataDefinition nestedDataDefinition = deserializeDataDefinition(fieldNameNode, id);
            fields.put(fieldName, nestedDataDefinition);
        }
        return new StructDefinition(structName, fields);
    }

    /**
     * ErrorDefinition is returned under its StructDefinition supertype. It is built from the name
     * alone; no fields are read from the JSON.
     */
    private StructDefinition deserializeErrorDefinition(String errorName) {
        return new ErrorDefinition(errorName);
    }

    /**
     * The element type is a full definition object, so lists of lists or lists of structs recurse
     * through deserializeDataDefinition to any depth.
     */
    private ListDefinition deserializeListDefinition(
            JsonNode elementTypeNode, String id) throws JsonInvalidMethodParamsException {
        DataDefinition dataDefinition = deserializeDataDefinition(elementTypeNode, id);
        return new ListDefinition(dataDefinition);
    }

    /**
     * Same shape as a list definition: the elementType member is a nested definition object.
     */
    private OptionalDefinition deserializeOptionalDefinition(
            JsonNode elementTypeNode, String id) throws JsonInvalidMethodParamsException {
        DataDefinition dataDefinition = deserializeDataDefinition(elementTypeNode, id);
        return new OptionalDefinition(dataDefinition);
    }

    /**
     * The scalar definitions here and below carry no members beyond type and come from each
     * class's getInstance.
     */
    private BlobDefinition deserializeBlobDefinition() {
        return BlobDefinition.getInstance();
    }

    private StringDefinition deserializeStringDefinition() {
        return StringDefinition.getInstance();
    }

    private SecretDefinition deserializeSecretDefinition() {
        return SecretDefinition.getInstance();
    }

    private DoubleDefinition deserializeDoubleDefinition() {
        return DoubleDefinition.getInstance();
    }

    private IntegerDefinition deserializeIntegerDefinition() {
        return IntegerDefinition.getInstance();
    }

    private BooleanDefinition deserializeBooleanDefinition() {
        return BooleanDefinition.getInstance();
    }

    private VoidDefinition deserializeVoidDefinition() {
        return VoidDefinition.getInstance();
    }

    /**
     * The central presence check. Only members absent from the JSON fail here; an explicit null
     * passes, because path() returns a null node for it rather than a missing one.
     */
    private void checkMissingNode(JsonNode node, String id)
            throws JsonInvalidMethodParamsException {
        if (node.isMissingNode()) {
            throw new JsonInvalidMethodParamsException(id, "Missing node:"
                    + node.toString());
        }
    }

    /**
     * A missing jsonrpc member is rethrown as JsonInvalidRequest. The version must be the JSON
     * string 2.0, so a number 2.0 reads as null text and is rejected too.
     */
    private void checkJsonRpcVersion(JsonNode rootNode, String id)
            throws JsonInvalidRequest {
        JsonNode versionNode = rootNode.path(JSONRPC);
        String version = null;
        try {
            version = readStringFromNode(versionNode, id);
        } catch (JsonInvalidMethodParamsException e) {
            throw new JsonInvalidRequest(id, "Incorrect JSON-RPC version:"
                    + e.getMsg());
        }
        if (!"2.0".equals(version)) {
            throw new JsonInvalidRequest(id, "Incorrect JSON-RPC version"
                    + versionNode.getTextValue());
        }

    }

    /**
     * Requires presence but not a numeric type: a non-numeric node returns 0.
     */
    private int readIntFromNode(JsonNode node, String id)
            throws JsonInvalidMethodParamsException {
        checkMissingNode(node, id);
        return node.getIntValue();
    }

    /**
     * Requires presence only. A present node that is not a JSON string, including an explicit
     * null, returns null.
     */
    private String readStringFromNode(JsonNode node, String id)
            throws JsonInvalidMethodParamsException {
        checkMissingNode(node, id);
        return node.getTextValue();
    }

    /**
     * Both opId and userSession must be present, but userSession may be an explicit null, which
     * gives a context without a session. Presence failures are rethrown as JsonInvalidRequest with
     * the same message.
     */
    private ExecutionContext deserializeExecutionContext(JsonNode ctxNode,
            String id) throws JsonInvalidRequest {
        JsonNode opIdNode = ctxNode.path(OP_ID);
        JsonNode userSessionNode = ctxNode.path(USER_SESSION);
        try {
            checkMissingNode(opIdNode, id);
            checkMissingNode(userSessionNode, id);
            if (userSessionNode.isNull()) {
                return new ExecutionContext(opIdNode.getTextValue(), null);
            } else {
                return new ExecutionContext(opIdNode.getTextValue(),
                        deserializeUserSession(userSessionNode, id));
            }
        } catch (JsonInvalidMethodParamsException e) {
            throw new JsonInvalidRequest(id, e.getMsg());
        }

    }

    /**
     * All three members are required and each is read as text, so non-string values, including a
     * numeric login time, become null.
     */
    private UserSession deserializeUserSession(JsonNode userSessionNode,
            String id) throws JsonInvalidMethodParamsException {
        JsonNode idNode = userSessionNode.path(SESSION_ID);
        checkMissingNode(idNode, id);

        JsonNode userNameNode = userSessionNode.path(USERNAME);
        checkMissingNode(userNameNode, id);

        JsonNode loginTimeNode = userSessionNode.path(LOGIN_TIME);
        checkMissingNode(loginTimeNode, id);

        return new UserSession(idNode.getTextValue(),
                userNameNode.getTextValue(), loginTimeNode.getTextValue());
    }

    /**
     * Reads and requires the numeric type, then builds the matching value. Struct and error values
     * also require a name member, and optional values require set. Example: {type:OPTIONAL's
     * value, set:true, value:{type:STRING's value, value:a}} gives an optional holding StringValue
     * a, while set:false ignores value entirely.
     */
    private DataValue deserializeDataValue(JsonNode inputNode, String id)
            throws JsonInvalidMethodParamsException {
        int type = readIntFromNode(inputNode.path(DATA_TYPE), id);

        JsonNode valueNode = inputNode.path(DATAVALUE_VALUE);

        // The value node is not required. A missing one gives an empty struct or list. For scalars
        // it gives Jackson's defaults: null text, 0, 0.0 or false. A secret requires text.
        if (DataType.STRUCTURE.getValue() == type) {
            String structName = readStringFromNode(inputNode.path(STRUCTVAL_NAME), id);
            return deserializeStructValue(valueNode, structName, id);
        } else if (DataType.LIST.getValue() == type) {
            return deserializeListValue(valueNode, id);
        } else if (DataType.OPTIONAL.getValue() == type) {
            JsonNode setNode = inputNode.path(OPTIONAL_SET);
            checkMissingNode(setNode, id);
            return deserializeOptionalValue(valueNode, setNode, id);
        } else if (DataType.BLOB.getValue() == type) {
            return deserializeBlobValue(valueNode, id);
        } else if (DataType.STRING.getValue() == type) {
            return deserializeStringValue(valueNode);
        } else if (DataType.SECRET.getValue() == type) {
            // Checked here because deserializeSecretValue calls toCharArray on the text, which
            // would fail on null. A numeric or missing value is rejected as invalid.
            if (valueNode.getTextValue() == null) {
                throw new JsonInvalidMethodParamsException(id, "Invalid SecretValue");
            }
            return deserializeSecretValue(valueNode);
        } else if (DataType.DOUBLE.getValue() == type) {
            return deserializeDoubleValue(valueNode);
        } else if (DataType.INTEGER.getValue() == type) {
            return deserializeIntegerValue(valueNode);
        } else if (DataType.BOOLEAN.getValue() == type) {
            return deserializeBooleanValue(valueNode);
        } else if (DataType.VOID.getValue() == type) {
            return deserializeVoidValue();
        } else if (DataType.ERROR.getValue() == type) {
            String errorName = readStringFromNode(inputNode.path(ERROR_NAME), id);
            return deserializeErrorValue(valueNode, errorName, id);
        }
        throw new JsonInvalidMethodParamsException(id,
                "Invalid DataValue type specified");
    }

    /**
     * Each member of the value object becomes a field, in the object's member order, and each
     * member must itself be a typed data value. A missing or non-object value gives a struct with
     * no fields.
     */
    private StructValue deserializeStructValue(JsonNode valueNode, String structName, String id)
            throws JsonInvalidMethodParamsException {
        StructValue structValue = new StructValue(structName);
        Iterator<String> fieldNames = valueNode.getFieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            DataValue nestedDataValue = deserializeDataValue(
                    valueNode.path(fieldName), id);
            structValue.setField(fieldName, nestedDataValue);
        }
        return structValue;
    }

    /**
     * Elements are deserialized in array order. Each element carries its own type, so elements of
     * different types are accepted in one list.
     */
    private ListValue deserializeListValue(JsonNode valueNode, String id)
            throws JsonInvalidMethodParamsException {
        ListValue listValue = new ListValue();
        for (JsonNode nestedNode : valueNode) {
            DataValue nestedDataValue = deserializeDataValue(nestedNode, id);
            listValue.add(nestedDataValue);
        }
        return listValue;
    }

    /**
     * A set member that is not a JSON boolean reads as false and gives an empty optional. Value is
     * read only when set is true, and it must then be a typed data value.
     */
    private OptionalValue deserializeOptionalValue(JsonNode valueNode,
            JsonNode setNode, String id) throws JsonInvalidMethodParamsException {
        OptionalValue optionalValue;
        if (!setNode.getBooleanValue()) {
            optionalValue = new OptionalValue();
        } else {
            DataValue nestedDataValue = deserializeDataValue(valueNode, id);
            optionalValue = new OptionalValue(nestedDataValue);
        }
        return optionalValue;
    }

    /**
     * getBinaryValue decodes a JSON string as base64. A decoding failure arrives as an IOException
     * and is reported with the id.
     */
    private BlobValue deserializeBlobValue(JsonNode valueNode, String id)
            throws JsonInvalidMethodParamsException {
        try {
            return new BlobValue(valueNode.getBinaryValue());
        } catch (IOException e) {
            throw new JsonInvalidMethodParamsException(id,
                    "Failed to deserialize BlobValue:" + e.getMessage());
        }
    }

    private StringValue deserializeStringValue(JsonNode valueNode) {
        return new StringValue(valueNode.getTextValue());
    }

    private DoubleValue deserializeDoubleValue(JsonNode valueNode) {
        return new DoubleValue(valueNode.getDoubleValue());
    }

    private IntegerValue deserializeIntegerValue(JsonNode valueNode) {
        // Read as a long, so whole numbers beyond the int range keep their value.
        return new IntegerValue(valueNode.getLongValue());
    }

    private BooleanValue deserializeBooleanValue(JsonNode valueNode) {
        return BooleanValue.getInstance(valueNode.getBooleanValue());
    }

    private SecretValue deserializeSecretValue(JsonNode valueNode) {
        return new SecretValue(valueNode.getTextValue().toCharArray());
    }

    private VoidValue deserializeVoidValue() {
        return VoidValue.getInstance();
    }

    /**
     * Every deserialization failure shares this one error key; only the message text tells them
     * apart.
     */
    private static CoreException toVapiCoreException(Exception ex) {
        return new CoreException("vapi.json.deserialize.ioerror", ex.getMessage());
    }
}
