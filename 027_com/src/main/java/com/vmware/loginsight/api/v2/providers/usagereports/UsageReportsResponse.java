/*
 * Holds at most one Usage per usage type, filled through setUsage by type; a type that was never
 * set stays null.
 */
package com.vmware.loginsight.api.v2.providers.usagereports;

import com.vmware.loginsight.api.UsageType;

/**
 * Encapsulates all the response objects returned in the response body of a
 * successful request.
 */
public class UsageReportsResponse {
  private Usage ingestion;
  private Usage storage;
  private Usage archive;

  public void setUsage(UsageType usageType, Usage usage) {
    //noinspection EnhancedSwitchMigration
    switch (usageType) {
      case INGESTION:
        this.setIngestion(usage);
        break;
      case STORAGE:
        this.setStorage(usage);
        break;
      case ARCHIVE:
        // ARCHIVE falls through to default, which only breaks, so the result matches having a
        // break here.
        this.setArchive(usage);
      default:
        break;
    }
  }

  public void setIngestion(Usage ingestion) {
    this.ingestion = ingestion;
  }

  public Usage getIngestion() {
    return this.ingestion;
  }

  public void setStorage(Usage storage) {
    this.storage = storage;
  }

  public Usage getStorage() {
    return this.storage;
  }

  public void setArchive(Usage archive) {
    this.archive = archive;
  }

  public Usage getArchive() {
    return this.archive;
  }
}
