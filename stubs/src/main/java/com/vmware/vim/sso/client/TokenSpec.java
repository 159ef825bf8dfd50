// Stand-in for com.vmware.vim.sso.client.TokenSpec, part of the single sign-on client in com.vmware.vim.sso (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.sso.client;

/** What token to ask for: its lifetime in seconds. */
public final class TokenSpec {
    private final long tokenLifetimeSec;

    private TokenSpec(long tokenLifetimeSec) {
        this.tokenLifetimeSec = tokenLifetimeSec;
    }

    public long getTokenLifetime() {
        return tokenLifetimeSec;
    }

    public static final class Builder {
        private final long tokenLifetimeSec;

        public Builder(long tokenLifetimeSec) {
            this.tokenLifetimeSec = tokenLifetimeSec;
        }

        public TokenSpec createTokenSpec() {
            return new TokenSpec(tokenLifetimeSec);
        }
    }
}
