/*
 * Contract shared by the per-provider authenticators and the dispatcher: turn a request into a
 * User or throw.
 */
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;

public interface IAuthenticator {
    User authenticate(AuthenticationRequest req) throws AuthenticationException, UserNotFoundException;
}
