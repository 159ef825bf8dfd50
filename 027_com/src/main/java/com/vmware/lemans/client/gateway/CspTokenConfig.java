/*
 * Plain mutable settings for a CSP token: the context, AAP or POP, and the token endpoint URI.
 * Both stay null until their setters are called.
 */
package com.vmware.lemans.client.gateway;

import java.net.URI;

public class CspTokenConfig {
    private CspTokenContext tokenContext;
    private URI cspTokenURI;

    public enum CspTokenContext {
        AAP,
        POP
    }

    public CspTokenContext getTokenContext() {
        return this.tokenContext;
    }

    public void setTokenContext(CspTokenContext tokenContext) {
        this.tokenContext = tokenContext;
    }

    public URI getCspTokenURI() {
        return this.cspTokenURI;
    }

    public void setCspTokenURI(URI cspTokenURI) {
        this.cspTokenURI = cspTokenURI;
    }
}
