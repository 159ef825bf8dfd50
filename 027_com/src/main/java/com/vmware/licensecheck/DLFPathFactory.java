/*
 * Reads dormant licenses from a path whose prefix selects how it is read: one directory, a
 * directory tree, a single file, or a zip archive. The constructor parses the prefix once into
 * prefixType and the remaining path, and creates only the reader that this prefix needs.
 * getDLFList then dispatches on prefixType to one of the addLicenseFrom helpers, which all append
 * into a shared vector through the inherited addLicense. An empty result becomes a DLFException
 * with code 3 that names the full prefixed path.
 */
package com.vmware.licensecheck;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipInputStream;

public class DLFPathFactory extends DLFAbstractFactory implements IDLFFactory {

    public static final String PATH_DIRLOCATION_PREFIX  = "dir://";
    public static final String PATH_FILELOCATION_PREFIX = "file://";
    public static final String PATH_DIRSLOCATION_PREFIX = "dirs://";
    public static final String PATH_ZIPLOCATION_PREFIX  = "zip://";

    private enum PrefixType {
        typeDir,
        typeDirs,
        typeFile,
        typeZip,
    }

    private final Logger log = Logger.getLogger(getClass());

    private final String fullPath; // Full path, prefix included
    private final PrefixType prefixType;
    private final String path;     // Sub string after the prefix 

    /**
     * Exactly one of these two readers is non-null: dlfReaderZip for the zip prefix and dlfReader
     * for the others. Each helper must therefore only use the reader that its prefix creates.
     */
    private DLFReader dlfReader;
    private DLFZipInputStreamReader dlfReaderZip;

    /**
     * Used by the recursive walk to list only subdirectories, leaving plain files to DLFReader's
     * own name filter.
     */
    private class DirectoryFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    }

    /**
     * Constructs a DLFF for the specified DLF source path prefixed by one
     * of the prefixes described below.
     * @param dlfPath the prefixed path of the DLF file or the directory containing the DLF files.
     * - prefix starting with dir:// : the path here is a directory.
     * - prefix starting with dirs:// : the path is a directory containing recursively any number of directories
     * containing DLFs. If the first character after dirs:// is slash, the search starting at that directory.
     *   If there is no slash after dirs://, the search starts at current directory.
     * - prefix starting with file:// : the path here is a DLF file.
     * - prefix starting with zip:// : the path here is a Zip file containing a directory
     * that contains DLF files.
     * @throws DLFException if the dlfPath does not contain the prefix (e.g. no "dir://")
     */
    public DLFPathFactory(String dlfPath, String productVersion, String productName) throws DLFException {
        if (dlfPath == null || dlfPath.length() == 0) {
            throw new IllegalArgumentException("The given DLF path is empty.");
        }
        // Minimal check to make sure that the dlfPath contains a single prefix e.g "dir://" or "file://" 
        if (!dlfPath.contains("//")) {
            throw new DLFException(1L, "Invalid DLF path: " + dlfPath);
        }
        /*
         *  Checks - is the file path prefixed ?
         */
        if (dlfPath.startsWith(PATH_DIRLOCATION_PREFIX)) {
            prefixType = PrefixType.typeDir;
            path = dlfPath.substring(PATH_DIRLOCATION_PREFIX.length());
        } else if (dlfPath.startsWith(PATH_DIRSLOCATION_PREFIX)) {
            prefixType = PrefixType.typeDirs;
            path = dlfPath.substring(PATH_DIRSLOCATION_PREFIX.length());
        } else if (dlfPath.startsWith(PATH_FILELOCATION_PREFIX)) {
            prefixType = PrefixType.typeFile;
            path = dlfPath.substring(PATH_FILELOCATION_PREFIX.length());
        } else if (dlfPath.startsWith(PATH_ZIPLOCATION_PREFIX)){
            prefixType = PrefixType.typeZip;
            path = dlfPath.substring(PATH_ZIPLOCATION_PREFIX.length());
        } else {
            throw new DLFException(1L, "Unknown prefix: " + dlfPath);
        }
        this.fullPath = dlfPath;

        setProductName(productName);
        setProductVersion(productVersion);

        setEncoding("UTF-8");
        
        if(prefixType == PrefixType.typeZip){
           dlfReaderZip = new DLFZipInputStreamReader();
        } else {
           dlfReader = new DLFReader();
        }
    }

    /**
     * Checks existence and file type before reading, so the caller gets a specific code 1 message;
     * an IOException from reading is wrapped in a DLFException.
     */
    private void addLicenseFromFile(Vector<DormantLicense> dlfs, File f) throws DLFException {
        final String path = f.getPath();
        if (!f.exists()) {
            log.warn("File does not exist: " + path);
            log.debug("File does not exist: " + path);
            throw new DLFException(1L, "File does not exist: " + path);
        }
        if (!f.isFile()) {
            log.warn("Not a file: " + path);
            log.debug("Not a file: " + path);
            throw new DLFException(1L, "Not a file: " + path);
        }

        Properties prop = null;
        try {
            prop = dlfReader.loadDormantLicenseFile(path);
        } catch (IOException e) {
            log.warn(e.getMessage());
            log.debug(e.getMessage(), e);
            throw new DLFException(e);
        }
        addLicense(dlfs, prop);
    }

    /**
     * An empty directory is not an error here, unlike in DLFFileFactory; the emptiness check
     * happens once in getDLFList, after the chosen helper has run.
     */
    private void addLicenseFromDirectory(Vector<DormantLicense> dlfs, File f) throws DLFException {
        final String path = f.getPath();
        if (!f.exists()) {
            log.warn("Directory does not exist: " + path);
            log.debug("Directory does not exist: " + path);
            throw new DLFException(1L, "Directory does not exist: " + path);
        }
        if (!f.isDirectory()) {
            log.warn("Not a directory: " + path);
            log.debug("Not a directory: " + path);
            throw new DLFException(1L, "Not a directory: " + path);
        }

        Vector<Properties> vDLF = dlfReader.loadDormantLicenseFiles(path);
        addLicense(dlfs, vDLF);
    }

    /**
     * The walk is depth-first: the current directory's licenses are added before those of its
     * children, and each child is walked fully before the next sibling. A starting path that is
     * missing or is not a directory fails in addLicenseFromDirectory before anything is listed.
     */
    private void addLicenseFromDirectoryRecursive(Vector<DormantLicense> dlfs, File f) throws DLFException {
        // Add the DLFs from the current directory
        addLicenseFromDirectory(dlfs, f);
        // Now add DLFs from each (first-level children) sub-directory 
        File[] subDirs = f.listFiles(new DirectoryFilter());
        for (int i = 0; i < subDirs.length; i++) {
            // Add DLFs in directory subDirs[i]
            addLicenseFromDirectoryRecursive(dlfs, subDirs[i]);
        }
    }

    private void addLicenseFromZip(Vector<DormantLicense> dlfs, File f) throws DLFException {
        // The FileInputStream has no close of its own because closing a ZipInputStream also closes
        // the stream it wraps. If opening the file fails, zip is still null and only the code 1
        // exception is thrown.
        ZipInputStream zip = null;
        try{
            final String path = f.getPath();
            FileInputStream is = null;
            try {
                is = new FileInputStream(f);
            }catch(FileNotFoundException e){
                log.warn("zipfile does not exist: " + path);
                log.debug("zipfile does not exist: " + path);
                throw new DLFException(1L, "zipfile does not exist: " + path);
            }
            zip = new ZipInputStream(is);
            addLicense(dlfs, dlfReaderZip.loadDormantLicenseFiles(zip));
        }finally{
            FileUtil.safeClose(zip);
        }
     }

    @Override
    public Vector<DormantLicense> getDLFList() throws DLFException {

        Vector<DormantLicense> dlfs = new Vector<DormantLicense>();
        // A path that is not absolute is resolved against the working directory.
        File f = new File(path);
        switch(prefixType) {
        case typeDir: // dir:// prefix
            addLicenseFromDirectory(dlfs, f);
            break; 
        case typeDirs: // dirs:// prefix
            addLicenseFromDirectoryRecursive(dlfs, f);
            break; 
        case typeFile: // file:// prefix
            addLicenseFromFile(dlfs, f);
            break; 
        case typeZip: // zip:// prefix
            addLicenseFromZip(dlfs, f);
            break; 
        default:
            // NOT supposed to get here
            assert(false);
            break; 
        }

        /*
         * Fail if no DLFs found (avoid silent and unintuitive behavior)
         */
        if (dlfs.isEmpty()) {
            log.warn("No valid DLFs found: " + fullPath);
            log.debug("No valid DLFs found: " + fullPath);
            throw new DLFException(3L, "No valid DLFs found: " + fullPath);
        }
        return dlfs;
    }


}
