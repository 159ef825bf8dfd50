package com.vmware.vapi.protocol.common.json;

/**
 *Constants for VAPI JSON RPC.
 */
public final class JsonConstants {

    /**
     * The private constructor stops instantiation; this class only holds constants.
     */
    private JsonConstants () {

    }
   /**
    * JSON RPC version of the protocol
    */
    public static final String JSON_RPC_VERSION = "2.0";

    /** The request types to be used
     *  for the request type of the JSON Rpc request
    */
    public enum RequestType {
        /**
         * Renaming any constant here changes the string its name() returns.
         */
        getDefinition,
        getMethodIdentifiers,
        getInterfaceIdentifiers,
        getMethods,
        getInterfaces,
        /**
         * JsonApiRequest always uses invokeMethod, JsonMethodRequest uses getMethods and
         * JsonIfaceRequest uses getInterfaces.
         */
        invokeMethod
    };

    /**
    * Constants used for marshaling and unmarshal method identifies
    */
    public static final String METHOD_IDENTIFIER_NAME = "name",
                               METHOD_IDENTIFIER_INTERFACE = "interfaceIdentifier";
    /**
    * Constants need for method definition
    */
    public static final String METHOD_DEFINITION_IDENTIFIER = "id",
                               METHOD_DEFINITION_INPUT = "inputDefinition",
                               METHOD_DEFINITION_OUTPUT = "outputDefinition",
                               METHOD_DEFINITION_ERRORS = "errors";
    /**
    * Constants for interface identifier
    */
    public static final String INTERFACE_IDENTIFIER_NAME = "name";
    /*
    * Interface definition constants
    */
    public static final String INTERFACE_DEFINITION_IDENTIFIER = "id",
                               INTERFACE_DEFINITION_METHODIDEN = "methodIdentifiers";
    /**
    * Provider Definition constants
    */
    public static final String PROVIDER_DEFINITION_IDENTIFIER = "id";

}
