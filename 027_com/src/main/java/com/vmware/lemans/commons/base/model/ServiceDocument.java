package com.vmware.lemans.commons.base.model;

/***
 * Service document model.
 */
public class ServiceDocument {
    /**
     * Kind strings take the form shown by Command.KIND, a colon-separated package and class name.
     */
    public String documentKind;
}
