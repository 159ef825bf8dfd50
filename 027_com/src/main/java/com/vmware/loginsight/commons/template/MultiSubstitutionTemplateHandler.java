/*
 * Expands a template variable to a value picked at random from a fixed list, ignoring the
 * parameter.
 */
package com.vmware.loginsight.commons.template;

import java.util.List;
import java.util.Random;

public class MultiSubstitutionTemplateHandler implements TemplateHandler {
    
    private List<String> defaultValues;
    private Random random;

    public MultiSubstitutionTemplateHandler(List<String> defaultValues) {
        this.defaultValues = defaultValues;
        this.random = new Random();
    }
    
    @Override
    public String expand(String parameter) {
        // Throws IllegalArgumentException if the list is empty.
        int n = random.nextInt(defaultValues.size());
        return defaultValues.get(n);
    }
}
