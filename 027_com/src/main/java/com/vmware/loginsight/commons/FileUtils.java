package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.Logger;

/**
 * Useful file utilities
 *
 */
public class FileUtils {

    private static final Logger logger = CustomLogger.getLogger(FileUtils.class);

    public static final String CURR_DIR = ".",
                               PARENT_DIR = "..";

    public static final int READ_BUFFER_SIZE = 4096;

    /**
     * Read contents of file into a string
     *
     * @param file
     *            File
     * @return file contents
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String getFileAsString(File file) throws FileNotFoundException, IOException {
        return new String(getFileAsByteArray(file));
    }

    /**
     * Read contents of file into byte array
     *
     * @param file
     *            File
     * @return byte array
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static byte[] getFileAsByteArray(File file) throws FileNotFoundException, IOException {
        long length = file.length();
        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("File is too big to be read into a byte array");
        }

        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            // Create the byte array to hold the data
            byte[] bytes = new byte[(int) length];

            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            int actual = input.getChannel().read(buffer);
            if (actual < 0) {
                return new byte[0];
            }
            if (actual == bytes.length) {
                return bytes;
            } else {
                byte[] actualBytes = new byte[actual];
                System.arraycopy(bytes, 0, actualBytes, 0, actual);
                return actualBytes;
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Get total lines in a file
     * @param file
     *          A file to be checked
     * @return
     *          Total lines in a file if success or -1 if fail
     */
    public static int getTotalLines(File file) {
        int totalLines = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            totalLines = (int) in.lines().count();
        } catch (IOException e) {
            totalLines = -1;
        }
        return totalLines;
    }


    /**
     * Writes string to file
     *
     * @param s
     *            Contents
     * @param file
     *            File
     * @param append
     *            Should we append to it if the file already exists?
     * @throws IOException
     */
    public static void writeStringToFile(String s, File file, boolean append) throws IOException {
        createFileStructure(file);

        BufferedWriter out = new BufferedWriter(new FileWriter(file, append));
        try {
            out.write(s);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Writes string to file. If the file already exists, it will be overwritten
     *
     * @param s
     *            Contents
     * @param file
     *            File
     * @throws IOException
     */
    public static void writeStringToFile(String s, File file) throws IOException {
        writeStringToFile(s, file, false);
    }

    public static void writeStringToFileWithReadOnlyPermission(String s, File file) throws IOException {
        file.setWritable(true, true);
        writeStringToFile(s, file, false);

        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
    }

    /**
     * Write given string to a file. File will be closed at the end.
     *
     * @param filePath
     *            A String that is full path of file write
     * @param content
     *            Content to be written
     */
    public static void writeContentToFile(String filePath, String content) {
        File file = new File(filePath);
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file));
            out.write(content);
            out.flush();
        } catch (IOException e) {
            logger.error("Failed to write content to " + file.getAbsolutePath() + ": " + e, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error("Failed to close file " + file.getAbsolutePath() + ".");
                }
            }
        }
    }

    public static String readContentFromFile(String filePath) {
        String content;
        try {
            content = new String(Files.readAllBytes(Paths.get(filePath)));
        } catch (IOException e) {
            logger.error("Failed to read content from " + filePath, e);
            content = "";
        }
        return content;
    }

    /**
     * Copy file contents from source to destination. If destination is a folder
     * source will be copied there with its name. Folders will not be copied.
     *
     * @param source
     *            Source file (full path)
     * @param destination
     *            Destination file (full path)
     * @return True if file is copied successfully; false otherwise
     * @throws IOException
     */
    public static boolean copyFile(String source, String destination) throws IOException {
        return copyFile(new File(source), new File(destination));
    }

    /**
     * Copy file contents from source to destination. If destination is a folder
     * source will be copied there with its name. Folders will not be copied.
     *
     * @param source
     *            Source file
     * @param destination
     *            Destination file
     * @return True if file is copied successfully; false otherwise
     * @throws IOException
     */
    public static boolean copyFile(File source, File destination) throws IOException {

        if (source == null || destination == null)
            return false;

        // check if they exist
        if (!source.exists())
            return false;

        // check source is directory
        if (source.isDirectory())
            return false;

        // check destination exists and it is a directory
        if (destination.isDirectory()) {
            File newDestination = new File(destination, source.getName());
            return copyFile(source, newDestination);
        }

        // copy file
        try (InputStream in = new FileInputStream(source)) {

            // create file's structure if needed
            createFileStructure(destination);

            try (OutputStream out = new FileOutputStream(destination)) {

                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int n = 0;
                while (-1 != (n = in.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            }
        }

        return true;
    }

    /**
     * Hardlink source file to destination. If destination is a folder
     * source will be linked there with its name. Folders will not be linked.
     *
     * @param source
     *            Source file
     * @param link
     *            Destination link
     * @return True if file is linked successfully; false otherwise
     * @throws IOException
     */
    public static boolean createLink(File source, File link) throws IOException {

        if (source == null || link == null)
            return false;

        // check if they exist
        if (!source.exists())
            return false;

        // check source is directory
        if (source.isDirectory())
            return false;

        // check destination exists and it is a directory
        if (link.isDirectory()) {
            File newDestination = new File(link, source.getName());
            return createLink(source, newDestination);
        }

        Files.createLink(link.toPath(), source.toPath());
        return true;
    }

    public static String getFileRangeAsString(File file, Range range) throws FileNotFoundException, IOException {
        StringBuffer fileContents = new StringBuffer();
        FileReader fileReader = new FileReader(file);
        BufferedReader in = new BufferedReader(fileReader, READ_BUFFER_SIZE);
        String lineSeparator = System.getProperty("line.separator");
        try {
            int lineNumber = 1;
            String line;
            while ((line = in.readLine()) != null) {
                if (lineNumber > range.end) {
                    break;
                }
                if (lineNumber >= range.start) {
                    fileContents.append(line);
                    fileContents.append(lineSeparator);
                }

                lineNumber++;
            }
        } finally {
            in.close();
            fileReader.close();
        }

        return fileContents.toString();
    }

    public static List<String> getFileRangeAsStringList(File file, Range range) throws FileNotFoundException, IOException {
        if (range.start < 1) {
            throw new IllegalArgumentException("Line number range is invalid");
        }

        List<String> results = new ArrayList<String>();

        FileReader fileReader = new FileReader(file);
        BufferedReader in = new BufferedReader(fileReader, READ_BUFFER_SIZE);
        try {
            int lineNumber = 1;
            String line;
            while ((line = in.readLine()) != null) {
                if (lineNumber > range.end) {
                    break;
                }
                if (lineNumber >= range.start) {
                    results.add(line);
                }

                lineNumber++;
            }
        } finally {
            in.close();
            fileReader.close();
        }

        return results;
    }

    public static boolean isBinary(File file) throws IOException {
        return !isTextContent(file);
    }

    public static boolean isTextContent(File file) throws IOException {
        // we read ~ 100 characters -
        // if it is unicode (16-bit) it can have 0's if it was written in English
        // and it is anyway rare that the characters are completely in chinese...
        char[] buf = new char[100];
        BufferedReader reader = new BufferedReader(new FileReader(file));

        int len = 0;
        try {
            len = reader.read(buf, 0, 100);
            if (len < 0)
                len = 0;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return StringUtils.isTextContent(new String(buf, 0, len));
    }

    /**
     * Copies a file, or a folder (source can be a file or a directory).
     *
     * @param source
     *            Can be a file or directory
     * @param destination
     *            It must be a directory if source is a directory,
     *
     * @return true if succeeds; false otherwise
     * @throws IOException
     */
    public static boolean copyFiles(File source, File destination) throws IOException {

        if (source == null || destination == null)
            return false;

        // check if they exist
        if (!source.exists())
            return false;

        // verify copy is being done properly...
        if (source.isFile()) {
            return copyFile(source, destination);
        }

        // some checks
        if (destination.exists() && destination.isFile()) {
            return false;
        }
        if (!destination.exists())
            destination.mkdir();

        // copy dir
        String destPath = destination.getAbsolutePath();

        boolean wasSuccesfull = true;
        for (File child : source.listFiles()) {

            if (child.isFile()) {
                wasSuccesfull &= copyFile(child, new File(destPath + File.separator + child.getName()));
            }

            if (child.isDirectory()) {
                wasSuccesfull &= copyFiles(child, new File(destPath + File.separator + child.getName()));
            }
        }

        return wasSuccesfull;
    }

    /**
     * Links a file, or a folder (source can be a file or a directory).
     *
     * @param source
     *            Can be a file or directory
     * @param destination
     *            It must be a directory if source is a directory,
     *
     * @return true if succeeds; false otherwise
     * @throws IOException
     */
    public static boolean linkFiles(File source, File destination) throws IOException {

        if (source == null || destination == null)
            return false;

        // check if they exist
        if (!source.exists())
            return false;

        // verify link is being done properly...
        if (source.isFile()) {
            return createLink(source, destination);
        }

        // some checks
        if (destination.exists() && destination.isFile()) {
            return false;
        }
        if (!destination.exists())
            destination.mkdir();

        // link dir
        String destPath = destination.getAbsolutePath();

        boolean wasSuccesfull = true;
        for (File child : source.listFiles()) {

            if (child.isFile()) {
                wasSuccesfull &= createLink(child, new File(destPath + File.separator + child.getName()));
            }

            if (child.isDirectory()) {
                wasSuccesfull &= linkFiles(child, new File(destPath + File.separator + child.getName()));
            }
        }

        return wasSuccesfull;
    }

    /**
     * Recursively deletes all files in a folder or just a single file (supplied
     * as the argument).
     *
     * @param path
     *            File or folder
     * @return True if all files in the path are deleted; false otherwise (if some
     *         files could not be deleted).
     */
    public static boolean deleteFile(File path) {
        // if it doesn't exist, no exception thrown
        if (!path.exists()) {
            if (Files.isSymbolicLink(FileSystems.getDefault().getPath(path.getAbsolutePath()))) {
                return path.delete();
            }
            return true;
        } else if (path.isFile()) {
            return path.delete();
        } else if (path.isDirectory() && !Files.isSymbolicLink(path.toPath())) {
            // if it is a directory, recursively delete the files inside
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            return path.delete();
        } else {
            return path.delete();
        }
    }

    /**
     * Delete single file specified by path.
     * In case of IO Error we log extra details.
     * @param filePath
     */
    public static void deleteSingleFile(String filePath) {
        File file = new File(filePath);
        String path = file.getAbsolutePath();
        if (!file.delete()) {
            String errorMsg = "";
            if (!file.exists()) {
                errorMsg = "File doesn't exist";
            } else if (file.isDirectory() && file.list().length > 0) {
                errorMsg = "It's a directory and it's not empty";
            } else {
                errorMsg = "Permition is denied: probably it's opened by other thread.";
            }
            logger.error("Failed to delete " + path + ". " + errorMsg);
        }
    }

    public static boolean forceDeleteFile(File path) {
        if (!deleteFile(path)) {
            ProcessExecutor pe = new ProcessExecutor("/bin/rm", "-rf", path.getAbsolutePath());
            try {
                pe.startProcessAndWait();
            } catch (IOException e) {
                // Ignoring exception
            }
        }
        return !path.exists();
    }

    /**
     * Verifies if path has a certain parent. Both strings are supposed to be
     * complete path names
     *
     * @param path
     *            The path to check
     * @param parent
     *            The parent's name
     * @return true if path has parent (path starts with parent); false otherwise.
     */
    public static boolean pathHasParent(String path, String parent) {
        if (parent == null || path == null)
            return false;

        // remove leading slashes
        while (path.startsWith(File.separator))
            path = path.length() > 1 ? path.substring(1) : "";

        // remove trailing slashes
        while (path.endsWith(File.separator))
            path = path.length() > 1 ? path.substring(0, path.length() - 1) : "";

        // remove leading slashes
        while (parent.startsWith(File.separator))
            parent = parent.length() > 1 ? parent.substring(1) : "";

        // remove trailing slashes
        while (parent.endsWith(File.separator))
            parent = parent.length() > 1 ? parent.substring(0, parent.length() - 1) : "";

        return parent.isEmpty() || path.equals(parent) || path.startsWith(parent + File.separator);
    }

    /**
     * Verifies if two full paths are equal.
     */
    public static boolean pathsAreEqual(String path1, String path2) {
        return pathHasParent(path1, path2) && pathHasParent(path2, path1);
    }

    /**
     * Joins a set of dirs into a path. The dirs do not need to be full path. For
     * example, they may be relative dir, the ones inside parent. If a dir is a full
     * path, then it resets the final path back to that dir.
     *
     * @param paths
     *            Set of dirs to be joined in
     * @return final path
     */
    public static String joinUnsafely(String... paths) {
        StringBuilder finalDir = new StringBuilder();

        // we use this a bunch of times so we store this value in a prim for
        // perfiromance
        char fileSep = File.separatorChar;

        for (String dir : paths) {
            if (dir != null) {
                // check if new path is a full path relative to the file system root
                // if it is, then we set our valid path to be this current dir
                if (dir.length() > 0 && dir.charAt(0) == fileSep) {
                    finalDir.setLength(0);
                }
                // else it is a dir that needs to be appended to our final valid path
                else {
                    if (finalDir.length() > 0 && finalDir.charAt(finalDir.length() - 1) != fileSep) {
                        finalDir.append(fileSep);
                    }
                }
                finalDir.append(dir);
            }
        }
        return finalDir.toString();
    }

    /**
     * Joins a set of dirs into a path. The dirs do not need to be full path. For
     * example, they may be relative dir, the ones inside parent. A dir that is a
     * full path is appended without resetting the final path. This method is safer
     * than joinUnsafely
     *
     * @param paths
     *            Set of dirs to be joined in
     * @return final path
     */
    public static String join(String... paths) {
        StringBuilder finalDir = new StringBuilder();

        // we use this a bunch of times so we store this value in a prim for
        // perfiromance
        char fileSep = File.separatorChar;

        for (String dir : paths) {
            if (dir != null) {
                // we want to add the file separator only if:
                // 1. first part is non-empty (otherwise we get a separator back even if we
                // test only 1 dir);
                // 2. the first path does not end with a separator
                // 3. the second path does not start with a separator
                if (finalDir.length() > 0 && finalDir.charAt(finalDir.length() - 1) != fileSep
                        && (dir.length() <= 0 || dir.charAt(0) != fileSep)) {
                    finalDir.append(fileSep);
                }
                finalDir.append(dir);
            }
        }
        return finalDir.toString();
    }

    /**
     * Sets last modified time of a given file name to current system time. If it
     * does not exist, it is created. This works like the UNIX shell touch
     * function.
     *
     * @param filename
     *            The name of the file to touch
     */
    public static boolean touch(String filename) {
        File file = new File(filename);

        try {
            if (file.exists()) {
                // if file already exists then set last modified date to now
                Date date = new Date();
                file.setLastModified(date.getTime());
            } else {
                // if file does not exist already, then create it, the creation will set the
                // last modified date to now.
                createFileStructure(new File(filename));
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static File createTempDirectory(String dirName) throws IOException {
        return createTempDirectory(dirName, null);
    }

    public static File createTempDirectory(String dirName, File parent) throws IOException {
        File tmpDir = null;
        if (parent != null) {
            tmpDir = File.createTempFile(dirName, "", parent);
        } else {
            // in case there is no parent, use the default temporary-file directory
            tmpDir = File.createTempFile(dirName, "");
        }
        tmpDir.delete();
        tmpDir.mkdir();
        return tmpDir;
    }

    /**
     * Returns parent path of given path.
     *
     * @param path
     *            path of the File
     * @return the parent path as given by Java's getParent(), or an empty string
     *         if there is none
     */
    public static String getParentPath(String path) {
        String parent = new File(path).getParent();
        if (parent == null)
            parent = "";
        return parent;
    }

    /**
     * Returns "normalized" path for any path. The path may be any string. The only
     * purpose of this function is to give the shortest equivalent path for the path
     * given. The following manipulations are done: Any sequence of "/" is edited to
     * one "/" (note: we support unix paths only). A trailing "/" is kept. Any
     * "component/../" is cancelled. All leading ".." in relative paths are not
     * changed. Any inner/leading "/./" sequence is removed. A null path throws an
     * exception.
     *
     * @param path
     *            a ny path to be normalized
     *
     * @return final corresponding normalized path.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null.");
        }
        String comps[] = path.split(Pattern.quote(File.separator));
        int i = 0, j = 0;
        // Handle leading ".."
        for (i = 0; i < comps.length; i++) {
            if (comps[i].length() == 0)
                continue;
            if (PARENT_DIR.equals(comps[i])) {
                // This handles pathalogical cases like /../../a
                comps[j++] = comps[i];
            } else {
                break;
            }
        }
        // Remove redundant slashes and dots
        while (i < comps.length) {
            if (comps[i].length() == 0 || CURR_DIR.equals(comps[i])) {
                ++i;
                continue;
            } else if (PARENT_DIR.equals(comps[i]) && j > 0 && !PARENT_DIR.equals(comps[j - 1])) {
                --j;
            } else {
                comps[j++] = comps[i];
            }
            ++i;
        }
        // reassemble
        StringBuilder result = new StringBuilder();
        if (path.startsWith(File.separator)) {
            result.append(File.separator);
        }
        if (j > 0) {
            for (i = 0; i < j - 1; i++)
                result.append(comps[i]).append(File.separator);
            result.append(comps[j - 1]);
            // preserve trailing slash
            if (path.endsWith(File.separator) || CURR_DIR.equals(comps[comps.length - 1])
                    || PARENT_DIR.equals(comps[comps.length - 1])) {
                result.append(File.separator);
            }
        }
        return result.toString();
    }

    /**
     * Splits path into its components, eliminating extra blanks, the path can
     * contain the '..' and the '.' shortcuts. The result does not. '..' and '.'
     * are eliminated.
     *
     * @param path
     *            the path to be split
     * @return the list of components in the path
     */
    public static List<String> splitPathComponents(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null.");
        }
        List<String> result = new ArrayList<String>();
        for (String c : path.trim().split(Pattern.quote(File.separator))) {
            if (c.length() > 0) {
                if ((CURR_DIR.equals(c) || PARENT_DIR.equals(c))) {
                    continue;
                }
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Verifies if path has a shortcut to some level up to the parent. That means
     * that there are '..' in the set of components. Surrounding parameters ca be
     * '/'.
     *
     * @param path
     *            path to be viewed
     * @return true if the path contains '/../' or it starts with '../' or equals
     *         '..', false otherwize.
     */
    public static boolean pathContainsParentShortcut(String path) {
        if (path == null) {
            return false;
        }
        path = path.trim();
        return path.equals(PARENT_DIR) || path.startsWith(PARENT_DIR + File.separator)
                || path.contains(File.separator + PARENT_DIR + File.separator);
    }

    /**
     * Utility method to extract the extension from a file name. e.g.
     * ../tmp/foo.bar would return "bar", while ../tmp/foo.bar#3 would return "bar"
     *
     * @param filename
     *            full path to file
     *
     * @return file extension (eg. bar)
     */
    public static String getExtension(String filename) {
        if (filename == null || filename.equals(""))
            return "";

        filename = filename.trim();
        if (filename.lastIndexOf(File.separator) >= filename.lastIndexOf(".")) {
            return "";
        }

        String ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
        int hashIndex = ext.indexOf("#");
        if (hashIndex != -1) {
            ext = ext.substring(0, hashIndex);
        }

        return ext;
    }

    /**
     * Get revision number from a specific versioned file name (like "foo.bar#1").
     *
     * @param filename
     *            full path of file. If it is not in #x format then null is
     *            returned.
     * @return the revision number or null if not the right format
     */
    public static Integer getRevisionNumber(String filename) {
        if (filename == null) {
            return null;
        }

        filename = filename.trim();

        int lastPound = filename.lastIndexOf("#");
        if (lastPound < 0 || lastPound >= filename.length() - 1) {
            return null;
        }

        Integer revNum = null;
        try {
            revNum = Integer.parseInt(filename.substring(lastPound + 1, filename.length()));
        } catch (Exception e) {
            return null;
        }
        return revNum;
    }

    /**
     * Creates the full file structure, that is, all the parent folders if not
     * already there
     *
     * @param file
     *            File that is to be created
     * @throws IOException
     */
    public static void createFileStructure(File file) throws IOException {
        File parent = file.getParentFile();

        if (parent != null) {
            if (!parent.exists()) {
                parent.mkdirs();
            }
        }

        // create the file if it doesn't exist
        if (!file.exists()) {
            if (!file.createNewFile())
                throw new IOException(file.getAbsolutePath() + " cannot be created");
        }
    }

    /**
     * Is this file a GZIP'd / BZIP'd / ZIP'd file?
     *
     * @param file
     *            File to check for compression
     * @return true if it is compressed; false otherwise
     */
    public static boolean isFileZipped(File file) {

        String extension = getExtension(file.getName());

        return "gz".equalsIgnoreCase(extension) || "bz".equalsIgnoreCase(extension)
                || "bz2".equalsIgnoreCase(extension) || "zip".equalsIgnoreCase(extension);
    }

    /**
     * Recursively calculates the size of a file/folder in bytes.
     *
     * @param fileOrDir
     *            File or directory
     * @param zipMultiplier
     *            If greater than 0 then this is the compression ratio i.e.,
     *            uncompressed/compressed. The zipped file size will be multiplied
     *            by this number to calculate its estimated uncompressed size;
     *            otherwise the compressed size is returned as is.
     * @return Size in bytes
     */
    public static long getFileSize(File fileOrDir, int zipMultiplier) {

        if (fileOrDir == null || !fileOrDir.exists()) {
            return 0;
        }

        if (fileOrDir.isFile()) {
            // just a file; return its size
            long fileSize = fileOrDir.length();

            if (zipMultiplier > 0 && isFileZipped(fileOrDir)) {
                fileSize *= zipMultiplier;
            }

            return fileSize;
        }

        long sum = 0;
        for (File file : fileOrDir.listFiles()) {
            sum += getFileSize(file, zipMultiplier);
        }

        return sum;
    }

    /**
     * Recursively calculates the size of a file/folder in bytes.
     *
     * @param fileOrDir
     *            File or directory
     * @return Size in bytes
     */
    public static long getFileSize(File fileOrDir) {
        return getFileSize(fileOrDir, -1);
    }

    /**
     * Utility method to GUNZIP a file
     *
     * @param compressedFile
     *            GZIP compressed file
     * @param uncompressedFile
     *            output file
     * @throws IOException
     */
    public static void gunzipFile(File compressedFile, File uncompressedFile) throws IOException {
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        GZIPInputStream zipin = null;
        try (FileInputStream in = new FileInputStream(compressedFile)) {
            zipin = new GZIPInputStream(in);
            try (FileOutputStream out = new FileOutputStream(uncompressedFile)) {
                int length;
                while ((length = zipin.read(buffer, 0, bufferSize)) != -1)
                    out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            throw new IOException(
                    "Couldn't decompress " + compressedFile.getAbsolutePath() + ": " + e.getMessage() + ".");
        } finally {
            try {
                if (zipin != null) {
                    zipin.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Converts a file path to a *LEGAL* file name (i.e., one that removes path and
     * revision number). To remove revision numbers, we assume we are using UNIX As
     * a safety net, if the path ends with a slash, it is treated as a file and not
     * a folder
     *
     * @param path
     *            full path to file or folder
     *
     * @return converted file name (eg. /etc/foo.bar#3 => foo.bar)
     */
    public static String convertPathToFilename(String path) {

        String filename = new File(path).getName();
        return removeRevisionNumber(filename);
    }

    /**
     * Returns file name without the revision number (i.e.,#x extension)
     *
     * @param filename
     *            full path of file
     * @return a string with the file name that does not contain the revision number
     */
    public static String removeRevisionNumber(String filename) {

        if (filename == null) {
            return null;
        }

        int lastPound = filename.lastIndexOf("#");
        if (lastPound < 0 || lastPound >= filename.length() - 1) {
            return filename;
        }

        try {
            Integer.parseInt(filename.substring(lastPound + 1, filename.length()));
        } catch (Exception e) {
            return filename;
        }
        return filename.substring(0, lastPound);
    }

    /**
     * Get the most current version of the file (the one with the highest revision
     * number that exists)
     *
     * @param filePath
     *            base file name
     *
     * @return the current file version or null if no previous version exists.
     */
    public static File getCurrentFileVersion(String filePath) {
        if (StringUtils.empty(filePath)) {
            return null;
        }

        File parent = new File(getParentPath(filePath));

        // directory that should hold the file versions
        String[] dir = parent.list();

        if (dir == null) {
            return null;
        }
        // highest revision number found so far
        Integer latestRevision = null;
        String fileName = convertPathToFilename(filePath);
        for (String s : dir) {
            if (fileName.equals(removeRevisionNumber(s))) {
                Integer num = getRevisionNumber(s);
                if (num == null) {
                    continue;
                }
                if (latestRevision == null || num.intValue() > latestRevision.intValue()) {
                    latestRevision = num;
                }
            }
        }

        if (latestRevision == null) {
            return null; // if none, then file is probably unversioned.
        }
        return new File(filePath + "#" + latestRevision);
    }

    /**
     * Generates next file version base on the current one (the file with the highest
     * revision number that exists, if none, then it creates version 1.
     *
     * @param filePath
     *            base file name
     * @return the next file version
     */
    public static File getNextFileVersion(String filePath) {
        if (StringUtils.empty(filePath)) {
            return null;
        }

        File f = getCurrentFileVersion(filePath);
        if (f == null) {
            return new File(filePath + "#1");
        }
        Integer curr = getRevisionNumber(f.getAbsolutePath());
        return new File(filePath + "#" + ((curr = Integer.valueOf(curr + 1))));
    }

    /**
     * Returns the version preceding the given versioned file path, if it exists.
     *
     * @param currentVersionPath
     *            versioned file path (like "foo.bar#2")
     * @return the previous file version, or null if it does not exist
     */
    public static File getDecrementedFileVersion(String currentVersionPath) {
        if (StringUtils.empty(currentVersionPath)) {
            return null;
        }

        Integer curr = getRevisionNumber(currentVersionPath);
        File f = new File(removeRevisionNumber(currentVersionPath) + "#" + ((curr = Integer.valueOf(curr - 1))));
        if (f.exists()) {
            return f;
        }

        return null;
    }

    /**
     * Deletes all previous file versions whose revision numbers are less than the
     * one specified. For instance, if file versions ".index#1"..."#5" exist, and
     * keep=3, then ".index#1" and ".index#2" (but not ".index#3", "#4", "#5")
     * would be deleted.
     *
     * @param filePath
     *            base file (unversioned) path
     * @param keep
     *            revision number
     */
    public static void deleteOldFileVersions(String filePath, int keep) {
        if (filePath == null) {
            return;
        }

        File parent = new File(getParentPath(filePath));
        String[] dir = parent.list();

        if (dir == null) {
            return; // nothing to do here
        }

        String fileName = convertPathToFilename(filePath);
        for (String s : dir) {
            if (fileName.equals(removeRevisionNumber(s))) {
                Integer num = getRevisionNumber(s);
                if (num == null) {
                    continue;
                }
                if (num.intValue() < keep) {
                    new File(parent, s).delete();
                }
            }
        }
    }

    /**
     * Deletes all revisions of the file
     */
    public static void deleteAllVersions(String filePath) {
        if (filePath == null) {
            return;
        }

        File newFile = getNextFileVersion(filePath);
        Integer version = getRevisionNumber(newFile.getAbsolutePath());
        deleteOldFileVersions(filePath, version);
    }

    /**
     * Find a file regardless of the case. Each component of the path, relative to
     * the root, is first looked up with its exact name; if that does not exist, a
     * case-insensitive match among the entries of the directory is used. The
     * capitalization found on disk is reflected in the returned path.
     *
     * @param root
     *            the directory to search from
     * @param path
     *            the path relative to the root to find.
     * @return the File described by path, with the capitalization found on disk.
     *
     * @throws FileNotFoundException
     *             if the path does not exist in any capitalization, or it is
     *             relative to the parent of the root
     */
    public static File findFileIgnoreCase(String root, String path) throws FileNotFoundException {
        File file = new File(root);
        String normalizedPath = normalizePath(path);
        String[] components = normalizedPath.split(Pattern.quote(File.separator));
        if (components.length == 0) {
            // This means path is empty => the root should be returned. it may happen with
            // relative paths, like ".", "./.", etc.
            return file;
        }
        if (components[0].equals(PARENT_DIR)) {
            throw new FileNotFoundException(
                    "Illegal path name '" + path + "': cannot be relative to its parent directory");
        }
        for (String c : components) {
            if (file.exists() && file.isDirectory()) {
                File exact = new File(file, c);
                if (exact.exists()) {
                    try {
                        // verify that it did not jump the level above the root to another level
                        if (exact.getCanonicalPath().endsWith(exact.getName())) {
                            file = exact;
                            continue; // here the exact case is verified
                        }
                    } catch (IOException e) {
                        // ignored; fall back to the case-insensitive lookup
                    }
                }
                boolean found = false;
                String[] names = file.list();
                if (names != null) {
                    for (String name : names) {
                        if (c.equalsIgnoreCase(name)) {
                            file = new File(file, name);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    throw new FileNotFoundException(FileUtils.join(root, path) + " cannot be found");
                }
            } else {
                throw new FileNotFoundException("Directory " + file.getAbsolutePath() + " does not exist");
            }
        }
        return file;
    }

    protected static final Pattern[] AUTO_GEN_PATTERNS = {
            Pattern.compile("^[\\s#\\/*;\\-%]*generated automatically",                           Pattern.CASE_INSENSITIVE),
            Pattern.compile("^[\\s#\\/*;\\-%]*automatically generated",                            Pattern.CASE_INSENSITIVE),
            Pattern.compile("^[\\s#\\/*;\\-%]*generated by",                                       Pattern.CASE_INSENSITIVE),
            Pattern.compile("^[\\s#\\/*;\\-%]*a lexical scanner generated by",                     Pattern.CASE_INSENSITIVE),
            Pattern.compile("^[\\s#\\/*;\\-%]*this file is generated by",                          Pattern.CASE_INSENSITIVE),
            Pattern.compile("^[\\s#\\/*;\\-%]*the following code was generated by",                Pattern.CASE_INSENSITIVE),
            Pattern.compile("^[\\s#\\/*;\\-%]*this is a generated file",                           Pattern.CASE_INSENSITIVE),
            Pattern.compile("^[\\s#\\/*;\\-%]*do not edit", Pattern.CASE_INSENSITIVE) };

    private static final String AUTO_GEN_LEAD_PATT = "^[\\s#\\/*;\\-%]*";
    protected static final int LINES_TO_CHECK_FOR_AUTO_GEN = 15;

    /**
     * Tests whether the given file was automatically generated (and not just saved
     * from a scratch.
     *
     * @param file
     *            file to be checked
     * @return true if file contains string in first few lines which indicates it is
     *         auto generated; false otherwise
     * @throws IOException
     */
    public static boolean isAutoGenerated(File file) throws IOException {

        if (!file.isFile()) {
            return false;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            int i = 0;
            String line = null;
            while (i++ < LINES_TO_CHECK_FOR_AUTO_GEN && (line = reader.readLine()) != null) {
                for (Pattern p : AUTO_GEN_PATTERNS)
                    if (p.matcher(line).find())
                        return true;
            }

            return false;

        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                }
        }

    }

    /**
     * Verifies if the file given as a parameter is a symbolic link. That means, one
     * of the directories in the file path is symlinked to another directory. File
     * is a symlink if its parent path is a symlink or the file itself is a physical
     * link.
     *
     * @param file
     *            the file to be verified for a symlink path
     * @return true if the file is a symlink, false otherwise
     * @throws IOException
     *             if canonisation of parent paths results in exception
     */
    public static boolean isSymlink(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("File must not be null.");
        }
        File canonical = null;
        if (file.getParent() == null) {
            canonical = file;
        } else {
            File canonicalParent = file.getParentFile().getCanonicalFile();
            canonical = new File(canonicalParent, file.getName());
        }
        return !canonical.getCanonicalPath().equals(canonical.getAbsolutePath());
    }

    /**
     * Breaks down a NFS path, and returns an array consisting of {host, port,
     * path}, or null if not in the required format
     *
     * @param path
     *            path in NFS format
     * @return list with the following {host/ip, port, path}
     *
     */
    public static String[] parseNfsLocation(String path) {
        return parseRemoteFsLocation(path, "nfs");
    }

    private static String[] parseRemoteFsLocation(String path, String protocol) {
        path = path.trim();
        if (!path.startsWith(protocol + "://")) {
            return null;
        }
        path = path.substring((protocol + "://").length());
        String[] components = path.split("/", 2);
        if (components == null) {
            return null;
        }
        String[] results = new String[3];
        Pattern serverPort = Pattern.compile("([\\p{L}\\p{Nd}\\.\\-]+):?([0-9]*)", Pattern.UNICODE_CHARACTER_CLASS);
        Matcher matcher = serverPort.matcher(components[0]);
        if (matcher.matches()) {
            // It may be hostname or IPv4 address
            results[0] = matcher.group(1);
            results[1] = matcher.group(2);
        } else {
            // It may be IPv6 address. It should be in brackets but user may omit the
            // brackets, so try both cases.
            serverPort = Pattern.compile("(\\[[0-9a-fA-F:]++(?:%[a-zA-Z0-9]+)?\\]):?([0-9]*)");
            matcher = serverPort.matcher(components[0]);
            if (matcher.matches()) {
                // IPv6 address in brackets
                results[0] = matcher.group(1);
                results[1] = matcher.group(2);
            } else {
                // Check it again without brackets
                serverPort = Pattern.compile("([0-9a-fA-F:]++(?:%[a-zA-Z0-9]+)?)");
                matcher = serverPort.matcher(components[0]);
                if (matcher.matches()) {
                    // IPv6 address without brackets; add them
                    results[0] = '[' + matcher.group(0) + ']';
                    results[1] = "";
                } else {
                    return null;
                }
            }
        }
        results[2] = "/" + (components.length == 2 ? components[1] : "");
        return results;
    }

    /**
     * Utility function to close a RandomAccessFile. Any errors on close() are
     * silently ignored
     *
     * @param raf
     *            file to close
     */
    public static void closeFile(RandomAccessFile raf) {
        if (raf != null)
            try {
                raf.close();
            } catch (IOException e) {
                // ignore
            }
    }

    /**
     * Runs the umount command on provided mount location
     *
     * @param mountPoint
     * @param failSilently
     *              In case that it's not sure if the device is in used, then it can be fail silently.
     * @return
     *          True if it's successful.
     * @throws IOException
     */
    public static boolean umount(String mountPoint, boolean failSilently) throws IOException {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        ProcessExecutor proc =
            new ProcessExecutor(
                    new PrintStream(stdout),
                    new PrintStream(stderr),
                    MaskedCommand.fromList("umount", mountPoint));
        int exitCode = proc.startProcessAndWait();
        if (exitCode == 0) {
            return true;
        } else {
            String err = stderr.toString().trim();
            if (!err.endsWith(mountPoint + ": not found") && !failSilently) {
                logger.error("Failed to umount " + mountPoint +
                        " exitCode=" + exitCode +
                        " stdout='" + stdout.toString().trim() + "'" +
                        " stderr='" + err + "'");
            }
            return false;
        }
    }

    /**
     * Attempt to mount NFS source onto mountNfs location
     *
     * @param server
     *            NFS server (e.g., "server.example")
     * @param port
     *            NFS server port (leave as "" for default)
     * @param path
     *            NFS path (e.g., "/share")
     * @param mountNfs
     *            NFS mount point (e.g, "//share/mount")
     * @return true if mount was successful; false otherwise
     * @throws IOException
     */
    public static boolean mountNfs(String server, String port, String path, File mountNfs) throws IOException {
        final String srcPath = String.format("%s:%s", server, path);
        MaskedCommand mount = new MaskedCommand("mount");
        if (!port.isEmpty()) {
            mount.add("-o");
            mount.add("port=" + port);
        }
        mount.add(srcPath);
        mount.add(mountNfs.getCanonicalPath());

        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        ProcessExecutor proc = new ProcessExecutor(new PrintStream(stdout), new PrintStream(stderr), mount);

        int exitCode = proc.startProcessAndWait();
        if (exitCode != 0) {
            logger.error("Failed to run '" + mount + " '" +
                    " exitCode=" + exitCode +
                    " stdout='" + stdout.toString().trim() + "'" +
                    " stderr='" + stderr.toString().trim());
            return false;
        } else {
            logger.info("Mounted " + srcPath + " to " + mountNfs);
            return true;
        }
    }

    /**
     * @return a path where NFS mounts would be made
     */
    public static String getNfsMountLocation() {
        String path = FileUtils.join(FileManager.unsafeProjectsRootLocation(), "nfsmount");
        File dir = new File(path);
        if (!dir.exists()) {
            try {
                if (!dir.mkdir()) {
                    logger.error("Unable to create nfs mount parent directory " + path);
                    return "";
                }
            } catch (SecurityException ex) {
                logger.error("Unable to create nfs mount parent directory " + path, ex);
                return "";
            }
        }
        return path;
    }

    /**
     * Mounts a NFS path onto a directory (of our choice) and determines if it is
     * both accessible and writable for the Log Insight server user.
     *
     * @param archivePath
     *            NFS URL (e.g., "nfs://server.example/share")
     * @return RemoteFsCheckResult with status on whether the Nfs is enabled or not.
     */
    public static RemoteFsCheckResult testWritableNfsMount(String archivePath) {
        return testNfsMount(archivePath, true);
    }

    /**
     * Function to delete files from the given path
     * 
     * @param parentDir
     *            parent path from where files need to deleted
     * @param expireMillis
     *            time to live
     */
    public static void deleteOldFiles(File parentDir, long expireMillis) {

        Long currentTime = System.currentTimeMillis();
        String callParams = String.format("Parent dir: [ %s ], ttl: [ %s ]", parentDir, expireMillis);
        try {
            if (!parentDir.isDirectory()) {
                logger.warn("Cannot delete files, parent dir is not a directory, call params: " + callParams);
                return;
            }
            File[] toDelete = parentDir.listFiles();
            for (File file : toDelete) {
                if (file.isFile() || file.isDirectory()) {
                	if(file.getAbsolutePath().equals("/tmp/vmware")) {
                		continue; // ignore the vmware folder in tmp
                	}
                    long lastModified = file.lastModified();
                    if (currentTime - lastModified > expireMillis) {
                        try {
                            deleteFile(file);
                        } catch (Exception e) {
                            logger.error("failed to delete file: " + file.getAbsolutePath() + ". Call params: "
                                    + callParams + ", Exception: " + e.getMessage(), e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("failed to delete file. Call params: " + callParams + ", Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Mounts a NFS path onto a directory (of our choice) and determines if it is
     * accessible and, if requested, writable for the Log Insight server user.
     *
     * @param archivePath
     *            NFS URL (e.g., "nfs://server.example/share")
     * @param testWritable
     *            whether the mounted location must be writable
     * @return RemoteFsCheckResult with status on whether the Nfs is enabled or not.
     */
    public static RemoteFsCheckResult testNfsMount(String archivePath, boolean testWritable) {
        if (StringUtils.empty(archivePath)) {
            return new RemoteFsCheckResult(
                    false,
                    RemoteFsCheckResult.RemoteFsCheckError.ARCHIVE_PATH_NOT_SET);
        }

        String[] nfs = FileUtils.parseNfsLocation(archivePath);
        if (nfs == null) {
            return new RemoteFsCheckResult(
                    false,
                    RemoteFsCheckResult.RemoteFsCheckError.CANNOT_PARSE_ARCHIVE_LOCATION);
        }

        // Mount the NFS in a surrogate directory so that we can perform the test
        // without polluting the archive path.
        File mountPoint = null;
        try {
            mountPoint = FileUtils.createTempDirectory(TEST_NFS_MOUNT_DIR_PREFIX, new File(getNfsMountLocation()));
        } catch (IOException e) {
            String error = "Unable to test NFS mount: failed to create local mount directory.";
            logger.error(error, e);
            return new RemoteFsCheckResult(
                    false,
                    RemoteFsCheckResult.RemoteFsCheckError.NFS_UNABLE_TEST_MOUNT);
        }

        // Try mounting the NFS source onto the mount path.
        try {
            if (!mountNfs(nfs[0], nfs[1], nfs[2], mountPoint)) {
                mountPoint.delete();
                return new RemoteFsCheckResult(
                        false,
                        RemoteFsCheckResult.RemoteFsCheckError.NFS_LOCATION_FAILED_MOUNT);
            }
        } catch (IOException e) {
            String error = "Error mounting NFS location: " + e.getMessage();
            logger.error(error, e);
            mountPoint.delete(); // failed anyways
            return new RemoteFsCheckResult(
                    false,
                    RemoteFsCheckResult.RemoteFsCheckError.NFS_LOCATION_FAILED_MOUNT);
        }

        // Now the location may be writable or not based on the user credentials.
        if (testWritable && !mountPoint.canWrite()) {
            String error = "The NFS location is not writable";
            logger.error(error + ": " + archivePath);
            umountNfs(mountPoint);
            mountPoint.delete(); // may or may not be able to umount
            return new RemoteFsCheckResult(
                    false,
                    RemoteFsCheckResult.RemoteFsCheckError.NFS_LOCATION_NOT_WRITABLE);
        }

        // The location is mounted correctly. Now we need to try
        // umounting the test location.
        boolean umounted = umountNfs(mountPoint);

        mountPoint.delete();

        // Check if the result of umount yielded success.
        if (!umounted) {
            return new RemoteFsCheckResult(
                    true,
                    RemoteFsCheckResult.RemoteFsCheckError.NFS_LOCATION_FAILED_UNMOUNT);
        }

        // OK.
        return new RemoteFsCheckResult(true, null);
    }

    private static boolean umountNfs(File mountPoint) {
        // Keep retrying for some time to umount.
        boolean umounted = false;
        for (int i = 0; i < 5; i++) {
            try {
                umounted = FileUtils.umount(mountPoint.getCanonicalPath(), false);
            } catch (IOException e) {
                logger.error("could not unmount NFS location", e);
            }

            // Yes. umounted properly.
            if (umounted) {
                mountPoint.delete();
                return true;
            }

            // Umount failed? Keep retrying.
            long pause = (1 << i) * 1000; // exp backoff
            logger.info("Retrying umount in " + pause);
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                break; // Stop waiting.
            }
        }
        return false;
    }

    protected static final String TEST_NFS_MOUNT_DIR_PREFIX = "nfs-mount-test";

    public static String getFileChecksum(File file) throws IOException, NoSuchAlgorithmException {
        return getFileChecksum(Files.readAllBytes(file.toPath()));
    }

    public static String getFileChecksum(byte[] file) throws IOException, NoSuchAlgorithmException {
        return DigestUtils.md5Hex(file);
    }

    public static File[] listFiles(File dir, FileFilter filter, Comparator<File> sortComparator) {
        File[] files = dir.listFiles(filter);
        Arrays.sort(files, sortComparator);
        return files;
    }

    public static List<File> listDescendants(File file) {
        List<File> children = new ArrayList<File>();

        for (File f : file.listFiles()) {
            if (f.isDirectory()) {
                children.addAll(listDescendants(f));
            } else {
                children.add(f);
            }
        }
        return children;
    }

    public static boolean isRegularFile(String firstPathPart, String... morePathParts) {
        return Files.isRegularFile(Paths.get(firstPathPart, morePathParts));
    }
}
