/*
 * Each export format bundles a fixed display name, the MIME content type sent with the file and
 * the extension to append; all three are returned unchanged, with no localization.
 */
package com.vmware.loginsight.commons.enums;

public enum ExportType {
    PDF("PDF", "application/pdf", "pdf"),
    EXCEL("Excel", "application/vnd.ms-excel", "xls"),
    CSV("CSV", "text/csv", "csv");

    private final String displayName;
    private final String contentType;
    private final String fileExtension;

    private ExportType(String displayName, String contentType, String fileExtension) {
        this.displayName = displayName;
        this.contentType = contentType;
        this.fileExtension = fileExtension;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
