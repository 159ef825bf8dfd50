/*
 * Holds a client's EULA acceptance flag and, when validated, turns any field errors into a
 * bad-request exception.
 */
package com.vmware.loginsight.api.providers.upgrade;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

public class AcceptEulaRequest
{
    /**
     * Boxed rather than primitive so that a field absent from the request stays null and the
     * required check can catch it.
     */
    public Boolean accepted;
    
    public AcceptEulaRequest()
    {
    }
    
    public AcceptEulaRequest(boolean accepted)
    {
        this.accepted = accepted;
    }
    
    public void validateAcceptEulaRequest()
        throws ApiProvidersException
    {
        ValidationErrors vErrors = new ValidationErrors()
                                       .requiredOf("accepted", Boolean.class, true).validate(this);

        // Any error at all, such as a missing flag, aborts with the full error list attached.
        if (vErrors.getErrors().size() > 0)
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
    }
}
