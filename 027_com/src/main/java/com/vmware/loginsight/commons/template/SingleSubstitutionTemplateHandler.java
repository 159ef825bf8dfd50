/*
 * Expands a template variable to the same fixed value every time, whatever the parameter.
 */
package com.vmware.loginsight.commons.template;

public class SingleSubstitutionTemplateHandler implements TemplateHandler {
    
    private String defaultValue;

    public SingleSubstitutionTemplateHandler(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    @Override
    public String expand(String parameter) {
        return defaultValue;
    }
}
