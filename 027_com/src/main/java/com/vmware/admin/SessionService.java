package com.vmware.admin;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StructEqualsUtil;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.data.DataValue;

import java.util.List;

/**
 * The <code>admin.session</code> service: log in with a password or a token, log out, list the
 * open sessions and validate the session of the calling context.
 */
public interface SessionService extends Service {

    /**
     * A logged-in user's session: its token, the user name and when the user logged in.
     */
    public final static class UserSession implements Structure {
        private String token;
        private String userName;
        private String loginTime;

        public UserSession() {}

        public String getToken() {
            return this.token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getUserName() {
            return this.userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getLoginTime() {
            return this.loginTime;
        }

        public void setLoginTime(String loginTime) {
            this.loginTime = loginTime;
        }

        public boolean equals(Object obj) {
            return StructEqualsUtil.areEqual(this, obj, SessionDefinitions.userSession);
        }

        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, SessionDefinitions.userSession);
        }

        public String toString() {
            return StructEqualsUtil.convertToString(this, SessionDefinitions.userSession);
        }
    }

    /**
     * Logs a user in, with a password (type "password") or an existing token (type "token").
     */
    public UserSession login(
        String userName,
        String type,
        String password,
        String token
    );

    /**
     * Ends the session with the given token.
     */
    public void logout(
        String id
    );

    /**
     * Lists the open sessions, without their tokens.
     */
    public List<UserSession> list();

    /**
     * Validates the session of the calling context for a call of the given method.
     */
    public boolean validate(
        String interfaceName,
        String methodName,
        DataValue methodInput
    );
}
