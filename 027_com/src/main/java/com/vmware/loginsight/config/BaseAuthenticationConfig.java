/*
 * Abstract base for authentication settings: it holds the chosen method and an on/off flag, and
 * leaves XML loading, XML generation and copying to subclasses.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.enums.AuthenticationMethod;

import org.jdom.Element;

public abstract class BaseAuthenticationConfig {
    public static final AuthenticationMethod DEFAULT_AUTH_METHOD = AuthenticationMethod.DEFAULT;
    protected AuthenticationMethod authMethod;
    protected boolean enabled;

    /**
     * New instances start disabled with the default method until a subclass's load or the setters
     * change them.
     */
    public BaseAuthenticationConfig() {
        this.authMethod = DEFAULT_AUTH_METHOD;
        this.enabled = false;
    }
    public AuthenticationMethod getAuthMethod() {
        return this.authMethod;
    }
    public void setAuthMethod(AuthenticationMethod authMethod) {
        this.authMethod = authMethod;
    }
    public boolean isEnabled() {
        return this.enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public abstract void load(Element element) throws Exception;
    public abstract Element generateVisibleRoot(boolean outputDefaults);

    @Override
    public abstract BaseAuthenticationConfig clone();
}
