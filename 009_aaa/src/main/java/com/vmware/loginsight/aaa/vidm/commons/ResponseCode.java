/*
 * Maps the numeric codes returned from VIDM requests onto named constants and gives most of them a
 * user-facing message. Besides HTTP statuses it holds 1 for a malformed JSON response and -1 as
 * the catch-all.
 */
package com.vmware.loginsight.aaa.vidm.commons;

import java.util.EnumMap;

public enum ResponseCode {
    SUCCESS(200),
    CREATED(201),
    MULTI_STATUS(207),
    REDIRECT(302),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CERTIFICATE_REQUIRED(495),
    INTERNAL_ERROR(500),
    WRONG_JSON_FORMAT(1),
    UNKNOWN(-1);

    private int value;

    ResponseCode(int value) {
        this.value = value;
    }

    /**
     * A number maps only to a constant listed here, so 207 gives MULTI_STATUS and 418 gives
     * UNKNOWN; -1 also lands on UNKNOWN, through the default branch.
     */
    public static ResponseCode fromValue(int value) {
        switch(value) {
            case 200:
                return SUCCESS;
            case 201:
                return CREATED;
            case 207:
                return MULTI_STATUS;
            case 302:
                return REDIRECT;
            case 400:
                return BAD_REQUEST;
            case 401:
                return UNAUTHORIZED;
            case 403:
                return FORBIDDEN;
            case 404:
                return NOT_FOUND;
            case 500:
                return INTERNAL_ERROR;
            case 495:
                return CERTIFICATE_REQUIRED;
            case 1:
                return WRONG_JSON_FORMAT;
            default:
                return UNKNOWN;
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * An anonymous EnumMap subclass filled by an instance initializer, which is why it declares
     * its own serialVersionUID. MULTI_STATUS and CERTIFICATE_REQUIRED have no entry, so looking
     * them up returns null.
     */
    public static final EnumMap<ResponseCode, String> responseMessageMap = new EnumMap<ResponseCode, String>(ResponseCode.class) {
        private static final long serialVersionUID = 8582637701521630839L;

        {
            put(SUCCESS, "Successfully processed Workspace ONE Access request.");
            put(CREATED, "Requested Workspace ONE Access entity successfully created.");
            put(REDIRECT, "Initiating redirection.");
            put(BAD_REQUEST, "Request body has invalid content - bad json format or 'issue token' field is missing.");
            put(UNAUTHORIZED, "Authentication fails: wrong credential provided, or the user is not the tenant admin.");
            put(FORBIDDEN, "The authorization token is incorrect or the user is not tenant admin and does not have permissions to create oauth2clients.");
            put(INTERNAL_ERROR, "Internal Workspace ONE Access server error occurred during processing the request.");
            put(WRONG_JSON_FORMAT, "Wrong JSON format in response.");
            put(NOT_FOUND, "Resource could not be found.");
            put(UNKNOWN, "Unexpected HTTP response from Workspace ONE Access instance.");
        }
    };
}
