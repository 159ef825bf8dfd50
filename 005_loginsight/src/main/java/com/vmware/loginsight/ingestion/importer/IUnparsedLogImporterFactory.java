package com.vmware.loginsight.ingestion.importer;

public interface IUnparsedLogImporterFactory {

    /**
     * Creates instance of unparsed log importer.
     *
     * @return instance of unparsed log importer
     */
    IUnparsedLogImporter create();
}
