/*
 * Contract for a connection that can be connected and disconnected, carries a settable
 * UserSession, and hands out an ApiProvider and fresh ExecutionContexts.
 */
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.UserSession;

public interface ProtocolConnection {
    public UserSession getSession();
    public void setSession( UserSession session );
    public void connect();
    public void disconnect();
    public ApiProvider getApiProvider();
    public ExecutionContext newContext();
}
