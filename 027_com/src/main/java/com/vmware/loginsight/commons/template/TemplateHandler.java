/*
 * Contract for turning a token's parameter into its replacement text.
 */
package com.vmware.loginsight.commons.template;

public interface TemplateHandler {
    String expand(String parameter);
}
