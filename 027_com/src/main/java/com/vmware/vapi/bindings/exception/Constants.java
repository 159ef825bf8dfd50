/*
 * Defines the wire names of the general vAPI errors as string constants. Each MethodException
 * subclass passes one of these to its superclass as its error name, and ErrorConverter maps names
 * back to exception classes.
 */
package com.vmware.vapi.bindings.exception;

/**
 * Contains preferred names of the vAPI general errors
 *
 */
public interface Constants {
    /**
     * Values are lowercase, underscore-separated names. An ErrorValue's name must equal one of the
     * keys registered in ErrorConverter exactly for a typed exception to be rebuilt.
     */
    String ALREADY_EXISTS                                 = "already_exists";
    String ALREADY_IN_DESIRED_STATE                       = "already_in_desired_state";
    String FEATURE_IN_USE                                 = "feature_in_use";
    String RESOURCE_IN_USE                                = "resource_in_use";
    String RESOURCE_BUSY                                  = "resource_busy";
    String RESOURCE_INACCESSIBLE                          = "resource_inaccessible";
    String NOT_FOUND                                      = "not_found";
    String UNSUPPORTED                                    = "unsupported";
    String UNABLE_TO_ALLOCATE_RESOURCE                    = "unable_to_allocate_resource";
    /**
     * The constant's identifier abbreviates "configuration", but its string value spells the word
     * out in full.
     */
    String INVALID_CONFIG_CHANGE_FOR_CURRENT_STATE        = "invalid_configuration_change_for_current_state";
    String INVALID_ELEMENT_CONFIGURATION                  = "invalid_element_configuration";
    String INVALID_ELEMENT_TYPE                           = "invalid_element_type";
    String OPERATION_NOT_ALLOWED_IN_CURRENT_STATE         = "operation_not_allowed_in_current_state";
    String INVALID_ARGUMENT                               = "invalid_argument";
    String UNAUTHORIZED                                   = "unauthorized";
    String UNIMPLEMENTED                                  = "unimplemented";
    String INTERNAL_SERVER_ERROR                          = "internal_server_error";
    String SERVICE_NOT_FOUND                              = "service_not_found";
    String SERVICE_UNAVAILABLE                            = "service_unavailable";
    String TIMED_OUT                                      = "timed_out";
    String INVALID_REQUEST                                = "invalid_request";
    // mapped to InternalServerError by ErrorConverter
    String JAVA_LEGACY_ERROR                              = "java.legacy.error";
}
