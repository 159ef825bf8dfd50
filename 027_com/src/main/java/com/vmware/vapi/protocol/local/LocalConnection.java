/*
 * Gives a ProtocolConnection that hands calls straight to the ApiProvider held by a LocalProtocol,
 * with no transport to set up, so connect and disconnect do nothing. getApiProvider asks the
 * protocol on every call, so a provider swapped in by LocalProtocol.start is picked up.
 */
package com.vmware.vapi.protocol.local;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.UserSession;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.util.UUID;

public class LocalConnection
        implements ProtocolConnection
{
    private UserSession session;
    private LocalProtocol localProtocol;

    /**
     * Creates a new LocalConnection object. The passed in protocol is used as
     * the internal transport.
     */
    public LocalConnection(LocalProtocol localProtocol)
    {
        if (localProtocol == null) {
            throw new IllegalArgumentException("Local protocol is required.");
        }
        this.localProtocol = localProtocol;
    }

    @Override
    public void connect()
    {
        // Nothing needs to be done
    }

    @Override
    public void disconnect()
    {
        // Nothing needs to be done
    }

    @Override
    public ApiProvider getApiProvider()
    {
        return localProtocol.getApiProvider();
    }

    @Override
    public ExecutionContext newContext()
    {
        // Each context gets a fresh random UUID as its operation id. The session stored by
        // setSession is attached only when it is non-null, so contexts made before any setSession
        // carry no session.
        String opId = UUID.randomUUID().toString();
        if (session != null) {
            return new ExecutionContext(opId, session);
        } else {
            return new ExecutionContext(opId);
        }
    }

    @Override
    public UserSession getSession()
    {
        return session;
    }

    @Override
    public void setSession(UserSession session)
    {
        this.session = session;
    }
}
