/*
 * Keeps one process-wide CLI node tree. It is built by a MetaDataParser over a metadata directory
 * chosen when the class loads: first the VCLI_METADATA_DIR system property, then the environment
 * variable of that name, then a fixed default. The tree is built lazily on the first getRoot and
 * can be rebuilt on demand, and every method that touches it is synchronized.
 */
package com.vmware.vapi.services.cli;

import java.io.File;

public class CliCommon {
    private static CliCommon instance = new CliCommon();
    private static final String METADATA_PATH_ENV_VAR = "VCLI_METADATA_DIR";
    private static final String METADATA_PATH_DEFAULT = "/etc/vmware/vapi/cli/";

    private CliNode root;
    private boolean initialized = false;
    private MetaDataParser parser;

    private CliCommon() {

        String metadataDirPath = System.getProperty(METADATA_PATH_ENV_VAR);
        if (metadataDirPath == null) {
            metadataDirPath = System.getenv(METADATA_PATH_ENV_VAR);
        }
        if (metadataDirPath == null) {
            metadataDirPath = METADATA_PATH_DEFAULT;
        }

        File metadataDir = new File(metadataDirPath).getAbsoluteFile();
        parser = new MetaDataParser(metadataDir);
    }

    public static synchronized CliCommon getInstance() {
        return instance;
    }

    public synchronized CliNode getRoot() {
        // rebuild does not set the flag, so even after an earlier rebuild the first getRoot parses
        // the tree again.
        if (!initialized) {
            rebuild();
            initialized = true;
        }
        return root;
    }

    public synchronized void rebuild() {
        root = parser.buildTree();
    }
}
