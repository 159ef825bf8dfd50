package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.repository.RepositoryFileNames;

import java.io.File;

/**
 * Names the repository files after the archive file, with no partial file name.
 */
public class ArchiveImportRepositoryFileNames extends RepositoryFileNames {

    private final File file;

    public ArchiveImportRepositoryFileNames(File file) {
        this.file = file;
    }

    @Override
    public String main() {
        return file.getName();
    }

    @Override
    public String partial() {
        return "";
    }
}
