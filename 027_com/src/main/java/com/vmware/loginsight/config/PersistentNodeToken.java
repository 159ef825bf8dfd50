/*
 * Keeps the node token in one file under the projects root; each method resolves the same path
 * afresh, so no setup or call order is needed.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;

import java.io.File;
import java.io.IOException;

/**
 * Writes, reads, and deletes locally persisted node cluster token.
 */
public class PersistentNodeToken {
    public String readNodeToken() throws IOException {
        final String line = FileUtils.getFileAsString(new File(nodeTokenLocation()));
        // Trimming drops surrounding whitespace and line breaks, so a token written with a
        // trailing newline reads back unchanged.
        return line.trim();
    }

    public void writeNodeToken(String token) throws IOException {
        FileUtils.writeStringToFile(token, new File(nodeTokenLocation()));
    }

    public boolean deleteNodeToken() {
        return FileUtils.deleteFile(new File(nodeTokenLocation()));
    }

    /**
     * False when reading throws IOException, or when the file holds only whitespace, which trims
     * to empty.
     */
    public boolean isSetNodeToken(){
        try {
            String token = readNodeToken();
            return !token.isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    private static String nodeTokenLocation(){
        return FileManager.getUnsafeLocationInProjectsRoot(IInstallationNames.NODE_TOKEN);
    }
}
