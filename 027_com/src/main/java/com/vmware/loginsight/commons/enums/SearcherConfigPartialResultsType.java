/*
 * Two constants whose only behaviour is a localized label, looked up under the class-qualified
 * prefix plus a camelCase name such as noResults.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum SearcherConfigPartialResultsType
{
    NO_RESULTS("noResults"), 
    PARTIAL_RESULTS("partialResults");

    private String displayName;

    private SearcherConfigPartialResultsType(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.SearcherConfigPartialResultsType."
                + displayName);
    }
}
