/*
 * Lists three ways to group numeric values, each holding a short key that is turned into a
 * localized label on request.
 */
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.i18n.I18nUtil;

public enum NumericGroupByType {
    EACH_VALUE("eachValue"),
    FIXED_BUCKET("fixedBucket"),
    CUSTOM_BUCKET("customBucket");

    private String displayName;


    private NumericGroupByType(String displayName) {
        this.displayName = displayName;
    }


    public String getDisplayName() {
        // The message key is the class's full name, a dot and the stored key, e.g.
        // "...NumericGroupByType.fixedBucket", looked up on every call.
        return I18nUtil.getMessage(NumericGroupByType.class.getName() + "." + displayName);
    }
}
