/*
 * Translates between MethodException objects and ErrorValue data. convertToErrorValue copies an
 * exception's name and messages. convertToMethodException looks the name up in a static table and
 * calls the matching class's List constructor through reflection. newInternalError builds an
 * internal_server_error value from a single message. The table is filled once in the static
 * initializer and only read afterwards.
 */
package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;
import com.vmware.vapi.data.ErrorValue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorConverter {

    /**
     * Keys are error names from Constants. Two keys may share a class: both internal_server_error
     * and java.legacy.error yield InternalServerError.
     */
    private static final Map<String, Class<? extends MethodException>> methodErrors =
            new HashMap<String, Class<? extends MethodException>>();

    static {
        methodErrors.put(Constants.ALREADY_EXISTS, AlreadyExists.class);
        methodErrors.put(Constants.ALREADY_IN_DESIRED_STATE, AlreadyInDesiredState.class);
        methodErrors.put(Constants.FEATURE_IN_USE, FeatureInUse.class);
        methodErrors.put(Constants.RESOURCE_IN_USE, ResourceInUse.class);
        methodErrors.put(Constants.RESOURCE_INACCESSIBLE, ResourceInaccessible.class);
        methodErrors.put(Constants.RESOURCE_BUSY, ResourceBusy.class);
        methodErrors.put(Constants.NOT_FOUND, NotFound.class);
        methodErrors.put(Constants.UNSUPPORTED, Unsupported.class);
        methodErrors.put(Constants.INVALID_CONFIG_CHANGE_FOR_CURRENT_STATE, InvalidConfigurationChangeForCurrentState.class);
        methodErrors.put(Constants.INVALID_ELEMENT_CONFIGURATION, InvalidElementConfiguration.class);
        methodErrors.put(Constants.INVALID_ELEMENT_TYPE, InvalidElementType.class);
        methodErrors.put(Constants.OPERATION_NOT_ALLOWED_IN_CURRENT_STATE, OperationNotAllowedInCurrentState.class);
        methodErrors.put(Constants.INTERNAL_SERVER_ERROR, InternalServerError.class);
        methodErrors.put(Constants.INVALID_ARGUMENT, InvalidArgument.class);
        methodErrors.put(Constants.UNAUTHORIZED, Unauthorized.class);
        methodErrors.put(Constants.SERVICE_UNAVAILABLE, ServiceUnavailable.class);
        methodErrors.put(Constants.UNIMPLEMENTED, Unimplemented.class);
        methodErrors.put(Constants.TIMED_OUT, TimedOut.class);
        methodErrors.put(Constants.INVALID_REQUEST, InvalidRequest.class);
        // A rebuilt legacy error reports "internal_server_error" from getName(), because the
        // InternalServerError constructor supplies its own name and the legacy name is lost.
        methodErrors.put(Constants.JAVA_LEGACY_ERROR, InternalServerError.class);
    }

    public static ErrorValue convertToErrorValue(MethodException ex) {
        return new ErrorValue(ex.getName(), ex.getMessages());
    }

    /**
     * Creates a new internal server error value which carries the given message.
     * @param msg internal problem message
     */
    public static ErrorValue newInternalError(Message msg) {
        return new ErrorValue(Constants.INTERNAL_SERVER_ERROR, Arrays.asList(msg));
    }

    public static MethodException convertToMethodException(ErrorValue error) {
        try {
            // Checked reflection failures are wrapped in RuntimeException. Runtime exceptions,
            // including the IllegalArgumentException for an unknown name, pass through unchanged.
            return buildMethodException(error);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static MethodException buildMethodException(ErrorValue error)
            throws Exception {
        String errorName = error.getName();

        if (methodErrors.containsKey(errorName)) {
            Class<? extends MethodException> clazz = methodErrors.get(errorName);
            // Every mapped class needs a public constructor taking a List. Otherwise
            // getConstructor throws NoSuchMethodException. A constructor failure arrives as
            // InvocationTargetException, and both end up wrapped by convertToMethodException.
            Constructor<? extends MethodException> ctor = clazz.getConstructor(List.class);
            return ctor.newInstance(error.getMessages());
        }

        throw new IllegalArgumentException("Unknown vAPI error detected: " + errorName);
    }

}
