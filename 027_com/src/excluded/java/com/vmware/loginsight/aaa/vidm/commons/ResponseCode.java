/*
 * Maps numeric response statuses to enum constants and gives most of them a readable message.
 * fromValue turns a raw status into a constant: 1 stands for a malformed JSON body, and any other
 * unlisted number falls back to UNKNOWN. getValue returns the number a constant was built with,
 * and responseMessageMap supplies the text to show for a constant.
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
    INTERNAL_ERROR(500),
    WRONG_JSON_FORMAT(1),
    UNKNOWN(-1);
    
    /**
     * Filled by an instance initializer in an anonymous EnumMap subclass, which is why it declares
     * its own serialVersionUID; MULTI_STATUS gets no entry, so get returns null for it.
     */
    public static final EnumMap<ResponseCode, String> responseMessageMap = new EnumMap<ResponseCode, String>(ResponseCode.class){
        private static final long serialVersionUID = 8582637701521630839L;
        {
            put(SUCCESS, "Successfully processed VMware Identity Manager request.");
            put(CREATED, "Requested VMware Identity Manager entity successfully created.");
            put(REDIRECT, "Initiating redirection.");
            put(BAD_REQUEST, "Request body has invalid content - bad json format or 'issue token' field is missing.");
            put(UNAUTHORIZED, "Authentication fails: wrong credential provided, or the user is not the tenant admin.");
            put(FORBIDDEN, "The authorization token is incorrect or the user is not tenant admin and does not have permissions to create oauth2clients.");
            put(INTERNAL_ERROR, "Internal VMware Identity Manager server error occurred during processing the request.");
            put(WRONG_JSON_FORMAT, "Wrong JSON format in response.");
            put(NOT_FOUND, "Resource could not be found.");
            put(UNKNOWN, "Unexpected HTTP response from VMware Identity Manager instance.");
        }};
    
    private int value;
    private ResponseCode(int value) {
        this.value = value;
    }
    
    /**
     * Matches the exact number only; for example 418 or 0 reach the default branch and yield
     * UNKNOWN, and -1 also reaches UNKNOWN only through that default.
     */
    public static ResponseCode fromValue(int vlau) {
        switch(vlau) {
        case(1): {
            return WRONG_JSON_FORMAT;
        }
        case(200): {
            return SUCCESS;
        }
        case(201): {
            return CREATED;
        }
        case(207): {
            return MULTI_STATUS;
        }
        case(302): {
            return REDIRECT;
        }
        case(400): {
            return BAD_REQUEST;
        }
        case(401): {
            return UNAUTHORIZED;
        }
        case(403): {
            return FORBIDDEN;
        }
        case(404): {
            return NOT_FOUND;
        }
        case(500): {
            return INTERNAL_ERROR;
        }
        default: {
            return UNKNOWN;
        }

        }
    }
    
    public int getValue() {
        return value;
    }
}
