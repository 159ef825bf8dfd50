/*
 * Holds the context of one call: an operation id, an optional user session and an optional
 * security context with a SAML token and a private key. The shorter constructors chain to the full
 * one, so any omitted part is null.
 */
package com.vmware.vapi.core;

import com.vmware.vim.sso.client.SamlToken;

import java.io.Serializable;
import java.security.PrivateKey;

import org.apache.commons.lang.Validate;

public class ExecutionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String opId;
    private UserSession session;
    /**
     * transient keeps this out of Java serialization, so after deserialization
     * retrieveSecurityContext returns null.
     */
    private transient SecurityContext securityContext;
    
    
    public ExecutionContext(String id) {
        this(id, null);
    }
    
    public ExecutionContext(String id, UserSession session) {
        this(id, session, null);
    }

    public ExecutionContext(String id, UserSession session,
            SecurityContext securityContext) {
        this.opId = id;
        this.session = session;
        this.securityContext = securityContext;
    }
    
    
    public String getOpId() {
        return opId;
    }

    public UserSession getUserSession() {
        return session;
    }
    
    public SecurityContext retrieveSecurityContext() {
        return securityContext;
    }

    /**
     * Holds the SAML token and the optional private key of the caller.
     */
    public static final class SecurityContext {

        private final SamlToken token;
        private final PrivateKey privateKey;
        
        /**
         * 
         * @param token
         *            non-null
         * @param privateKey
         */
        public SecurityContext(SamlToken token, PrivateKey privateKey) {
            // Validate.notNull throws IllegalArgumentException for a null token; the private key
            // may be null.
            Validate.notNull(token);
            this.token = token;
            this.privateKey = privateKey;
        }

        public SamlToken getToken() {
            return token;
        }
        
        public PrivateKey getPrivateKey() {
            return privateKey;
        }
    }
}
