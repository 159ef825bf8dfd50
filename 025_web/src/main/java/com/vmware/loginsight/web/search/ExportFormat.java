/*
 * Lists the supported export formats, each with a message-key suffix, a file extension and a MIME
 * type, and maps each one to and from the logexport Thrift enum constant of the same name.
 */
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.i18n.I18nUtil;

public enum ExportFormat {
    RAW("raw", ".txt", "text/plain"),
    CSV("csv", ".csv", "text/csv"),
    JSON("json", ".json", "application/json");

    private String displayName;
    private String extension;
    private String contentType;

    ExportFormat(String displayName, String extension, String contentType) {
        this.displayName = displayName;
        this.extension = extension;
        this.contentType = contentType;
    }

    /**
     * A null argument throws NullPointerException from the switch, and a Thrift constant with no
     * match here returns null.
     */
    public static ExportFormat fromThriftFormat(com.vmware.loginsight.logexport.ExportFormat thriftFormat) {
        switch (thriftFormat) {
            case RAW: return RAW;
            case CSV: return CSV;
            case JSON: return JSON;
            default: return null;
        }
    }

    public com.vmware.loginsight.logexport.ExportFormat toThriftFormat() {
        switch (this) {
            case RAW: return com.vmware.loginsight.logexport.ExportFormat.RAW;
            case CSV: return com.vmware.loginsight.logexport.ExportFormat.CSV;
            case JSON: return com.vmware.loginsight.logexport.ExportFormat.JSON;
            default: return null;
        }
    }

    public String getDisplayName() {
        // The name is localized: the key is this class's name, a dot and the suffix, so CSV looks
        // up com.vmware.loginsight.web.search.ExportFormat.csv.
        return I18nUtil.getMessage(ExportFormat.class.getName() + '.' + displayName);
    }

    public String getExtension() {
        return extension;
    }

    public String getContentType() {
        return contentType;
    }
}
