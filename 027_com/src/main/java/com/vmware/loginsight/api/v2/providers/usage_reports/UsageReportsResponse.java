/*
 * Holds one Usage result per usage type; setUsage routes each result to the field matching its
 * type, and a type that is never set leaves its getter returning null.
 */
package com.vmware.loginsight.api.v2.providers.usage_reports;

class UsageReportsResponse
{
    private Usage ingestion;
    private Usage storage;
    private Usage archive;

    public UsageReportsResponse() {}

    public void setUsage(UsageType usageType, Usage usage)
    {
        // Each call overwrites the field for its type, so if the same type is set twice only the
        // last Usage is kept.
        switch (usageType) {
            case INGESTION: {setIngestion(usage); break;}
            case STORAGE:   {setStorage(usage);   break;}
            case ARCHIVE:   {setArchive(usage);   break;}
            default: break;
        }
    }

    public void setIngestion(Usage ingestion)
    {
        this.ingestion = ingestion;
    }

    public Usage getIngestion()
    {
        return ingestion;
    }

    public void setStorage(Usage storage)
    {
        this.storage = storage;
    }

    public Usage getStorage()
    {
        return storage;
    }

    public void setArchive(Usage archive)
    {
        this.archive = archive;
    }

    public Usage getArchive()
    {
        return archive;
    }
}
