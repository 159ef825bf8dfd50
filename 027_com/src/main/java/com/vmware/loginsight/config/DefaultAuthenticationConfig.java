/*
 * Holds the on/off state of the default authentication method, read from and written to an
 * auth-method XML element, and starts enabled.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.enums.AuthenticationMethod;

import org.jdom.Element;

public class DefaultAuthenticationConfig extends BaseAuthenticationConfig {
    public DefaultAuthenticationConfig() {
        // Enabled by default
        setEnabled(true);
    }

    @Override
    public void load(Element element) throws Exception {
        setAuthMethod(AuthenticationMethod.DEFAULT);
        // Passes true as the default value, so an element without an enabled setting leaves the
        // method on, as the constructor does.
        boolean defaultAuthEnabled = XmlConfigReader.readBooleanAttribute(element, "enabled", "value", true);
        setEnabled(defaultAuthEnabled);
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element("auth-method");
        configElement.setAttribute("value", AuthenticationMethod.DEFAULT.getAttributeString());
        XmlConfigSetter.setAttributeValue(configElement, "enabled", "value", Boolean.toString(isEnabled()), !outputDefaults, Boolean.toString(true));
        return configElement;
    }

    @Override
    public DefaultAuthenticationConfig clone() {
        DefaultAuthenticationConfig clone = new DefaultAuthenticationConfig();
        // Assigned directly because the new instance never goes through load, which is where
        // authMethod is otherwise set.
        clone.authMethod = AuthenticationMethod.DEFAULT;
        clone.setEnabled(enabled);
        return clone;
    }
}
