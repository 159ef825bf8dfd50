package com.vmware.loginsight.commons.filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A visitor of files. The methods in this visitor provide mechanisms to fine-tune 
 * navigation of the file system.
 */
public interface IFileVisitor {

    /**
     * Called on visiting a file.
     *
     * @param  file the file being visited
     * @return the visit result
     * @throws IOException
     */
    FileVisitResult visitFile(File file) throws IOException;

    /**
     * Called on visiting a directory. 
     *
     * @param  dir the directory being visited
     * @return the visit result
     * @throws IOException
     */
    FileVisitResult preVisitDirectory(File dir) throws IOException;

    /**
     * Called on visiting a directory after its entries have been visited. 
     *
     * @param  dir the directory being visited
     * @return the visit result
     * @throws IOException
     */
    FileVisitResult postVisitDirectory(File dir) throws IOException;

    /**
     * Called on failing to visit a file.
     *
     * @param  file the file
     * @param  exc the {@link IOException} that fails the visitor
     * @return the visit result
     * @throws IOException
     */
    FileVisitResult visitFileFailed(File file,
                                    IOException exc) throws IOException;
}
