// Stand-in for the Xenon service framework's ServiceErrorResponse (the framework is not on Maven
// Central): the body of a failed operation.
package com.vmware.xenon.common;

import java.util.EnumSet;

public class ServiceErrorResponse {

    public enum ErrorDetail {
        SHOULD_RETRY
    }

    public String message;
    public EnumSet<ErrorDetail> details = EnumSet.noneOf(ErrorDetail.class);
    public int statusCode;
}
