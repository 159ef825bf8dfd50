/*
 * IOException whose message states that the named file already exists.
 */
package com.vmware.loginsight.commons.exceptions;

import java.io.IOException;

public class FileAlreadyExistsException extends IOException {
    private static final long serialVersionUID = 1L;
    public FileAlreadyExistsException(String file) {
        this(file , null);
    }
    public FileAlreadyExistsException(String file, String reason) {
        // For example, ("a.txt", "busy") gives "a.txt already exists. Detailed reason: busy",
        // while a null reason adds nothing after the first sentence.
        super(file + " already exists." + (reason != null ? " Detailed reason: " + reason : ""));
    }
}
