package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.RemoteFsCheckResult.RemoteFsCheckError;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.commons.filesystem.HdfsClient;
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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * This class contains useful file utilities.
 */
public class FileUtils
{
    public final static String CURR_DIR = ".";
    public final static String PARENT_DIR = "..";

    public static final int READ_BUFFER_SIZE = 4096;

    private static final Logger logger = CustomLogger.getLogger(FileUtils.class);

    // leading comment/whitespace characters allowed before an auto-generation phrase
    private static final String AUTO_GEN_LEAD_PATT = "^[\\s#\\/*;\\-%]*";

    /**
     * Retrieve the contents of file as a String.
     *
     * @param file the file to retrieve contents from.
     * @return the file contents as a string.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static String getFileAsString(File file) throws IOException, FileNotFoundException
    {
        return new String(getFileAsByteArray(file));
    }

    /**
     * Retrieve the contents of file as a byte array.
     *
     * @param file the file to retrieve contents from.
     * @return the file contents as a byte array.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static byte[] getFileAsByteArray(File file) throws FileNotFoundException, IOException
    {
        long length = file.length();
        if (length > java.lang.Integer.MAX_VALUE)
        {

            throw new IllegalArgumentException("File is too big to be read into a byte array");
        }
        FileInputStream input = null;
        try
        {
            input = new FileInputStream(file);
            byte b[] = new byte[(int) length];
            ByteBuffer wrapper = ByteBuffer.wrap(b);
            int nRead = input.getChannel().read(wrapper);
            if (nRead < 0)
            {
                return new byte[0];
            }
            else if (nRead == b.length)
            {
                return b;
            }
            else
            {
                byte[] tempB = new byte[nRead];
                System.arraycopy(b, 0, tempB, 0, nRead);
                return tempB;
            }
        }
        finally
        {
            if (input != null)
            {
                input.close();
                input = null;
            }
        }
    }

    /**
     * Retrieve total lines in a file
     *
     * @param file the input file
     * @return lines size read from file
     */
    public static int getTotalLines(File file)
    {
        int totalLines = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(file)))
        {
            totalLines = (int) in.lines().count();
        }
        catch (IOException e)
        {
            totalLines = -1;
        }

        return totalLines;
    }

    /**
     * Writes a String to file. If the file doesn't exist, it is created.
     *
     * @param str The string to write into file.
     * @param file the destination file.
     * @param append if true, then bytes will be written to the end of the file rather than the beginning
     * @throws IOException
     */
    public static void writeStringToFile(String str, File file, boolean append) throws IOException
    {
        createFileStructure(file);
        BufferedWriter out = new BufferedWriter(new FileWriter(file, append));
        try
        {
            out.write(str);
            out.flush();
        }
        finally
        {
            out.close();
            out = null;
        }
    }

    public static void writeStringToFile(String str, File file) throws IOException
    {
        writeStringToFile(str, file, false);
    }

    /**
     * Copies a file. If the destination file is a directory, then a file with the same name as this file will be
     * created.
     *
     * @param src the absolute path of the source file
     * @param dest the absolute path of the destination file or directory
     * @return true if the copy was successful, otherwise, false.
     * @throws IOException
     */
    public static boolean copyFile(String src, String dest) throws IOException
    {
        return copyFile(new File(src), new File(dest));
    }

    /**
     * Copies a file. If the destination file is a directory, then a file with the same name as src will be created.
     *
     * @param src the source directory or file to copy from.
     * @param dest the destination directory or file which is copied to.
     * @return true if the copy was successful, otherwise, false.
     * @throws IOException
     */
    public static boolean copyFile(File src, File dest) throws IOException
    {
        if (src == null || dest == null)
        {
            return false;
        }
        if (!src.exists())
        {
            return false;
        }
        if (src.isDirectory())
        {
            return false;
        }
        if (dest.isDirectory())
        {
            File newDestination = new File(dest, src.getName());
            return copyFile(src, newDestination);
        }
        else
        {
            try (InputStream in = new FileInputStream(src))
            {
                createFileStructure(dest);
                try (OutputStream out = new FileOutputStream(dest))
                {
                    byte[] buffer = new byte[READ_BUFFER_SIZE];
                    int n = 0;
                    while (-1 != (n = in.read(buffer)))
                    {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Hard links a file. If the destination file is a directory, then a file with the same name as src will be created.
     *
     * @param src the source directory or file to link from.
     * @param link the destination directory or file which is linked to.
     * @return true if the link was successful, otherwise, false.
     * @throws IOException
     */
    public static boolean createLink(File src, File link) throws IOException
    {
        if (src == null || link == null)
        {
            return false;
        }
        if (!src.exists())
        {
            return false;
        }
        if (src.isDirectory())
        {
            return false;
        }
        if (link.isDirectory())
        {
            File newDestination = new File(link, src.getName());
            return createLink(src, newDestination);
        }
        else
        {
            Files.createLink(link.toPath(), src.toPath());
        }
        return true;
    }

    /**
     * Retrieve a range of lines from a file
     *
     * @param file the input file
     * @param range a range class containing the start and end point
     * @return a string containing the specified lines read from file
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static String getFileRangeAsString(File file, Range range) throws FileNotFoundException, IOException
    {
        StringBuffer fileContents = new StringBuffer();
        FileReader fileReader = new FileReader(file);
        BufferedReader in = new BufferedReader(fileReader, READ_BUFFER_SIZE);

        String lineSeparator = System.getProperty("line.separator");
        String line = null;
        int lineNumber = 1;
        try
        {
            while ((line = in.readLine()) != null && lineNumber <= range.end)
            {
                if (lineNumber >= range.start)
                {
                    fileContents.append(line);
                    fileContents.append(lineSeparator);
                }
                lineNumber++;
            }
        }
        finally
        {
            in.close();
            fileReader.close();
        }

        return fileContents.toString();
    }

    /**
     * Retrieve a range of lines from a file as a list
     *
     * @param file the input file
     * @param range a range class containing the start and end point
     * @return an arraylist of the specified lines read from file
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static List<String> getFileRangeAsStringList(File file, Range range) throws FileNotFoundException, IOException
    {
        if (range.start < 1)
        {
            throw new IllegalArgumentException("Line number range is invalid");
        }

        List<String> results = new ArrayList<String>();
        FileReader fileReader = new FileReader(file);
        BufferedReader in = new BufferedReader(fileReader, READ_BUFFER_SIZE);

        String line = null;
        int lineNumber = 1;
        try
        {
            while ((line = in.readLine()) != null && lineNumber <= range.end)
            {
                if (lineNumber >= range.start)
                {
                    results.add(line);
                }
                lineNumber++;
            }
        }
        finally
        {
            in.close();
            fileReader.close();
        }

        return results;
    }

    public static boolean isBinary(File file) throws IOException
    {
        return !isTextContent(file);
    }

    /**
     * Checks whether the first characters of a file look like text.
     *
     * @param file the file to check
     * @return true if the beginning of the file is text content
     * @throws IOException
     */
    public static boolean isTextContent(File file) throws IOException
    {
        final int length = 100;

        char[] buf = new char[length];
        BufferedReader reader = new BufferedReader(new FileReader(file));
        int len = 0;
        try
        {
            len = reader.read(buf, 0, length);
            if (len < 0)
            {
                len = 0;
            }
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException ignore)
            {

            }
        }
        return StringUtils.isTextContent(new String(buf, 0, len));
    }

    /**
     * Recursively copies a file or directory.
     *
     * @param src the source file or directory
     * @param dest the destination file or directory
     * @return true if every copy was successful, otherwise, false.
     * @throws IOException
     */
    public static boolean copyFiles(File src, File dest) throws IOException
    {
        if (src == null || dest == null)
        {
            return false;
        }

        if (!src.exists())
        {
            return false;
        }

        if (src.isFile())
        {
            return copyFile(src, dest);
        }

        if (dest.exists() && dest.isFile())
        {
            return false;
        }

        if (!dest.exists())
        {
            dest.mkdir();
        }

        String destPath = dest.getAbsolutePath();
        boolean wasSuccesfull = true;
        for (File child : src.listFiles())
        {
            if (child.isFile())
            {
                wasSuccesfull &= copyFile(child, new File(destPath + File.separator + child.getName()));
            }

            if (child.isDirectory())
            {
                wasSuccesfull &= copyFiles(child, new File(destPath + File.separator + child.getName()));
            }
        }
        return wasSuccesfull;
    }

    /**
     * Recursively hard links the files of a file or directory.
     *
     * @param src the source file or directory
     * @param dest the destination file or directory
     * @return true if every link was successful, otherwise, false.
     * @throws IOException
     */
    public static boolean linkFiles(File src, File dest) throws IOException
    {
        if (src == null || dest == null)
        {
            return false;
        }

        if (!src.exists())
        {
            return false;
        }

        if (src.isFile())
        {
            return createLink(src, dest);
        }

        if (dest.exists() && dest.isFile())
        {
            return false;
        }

        if (!dest.exists())
        {
            dest.mkdir();
        }

        String destPath = dest.getAbsolutePath();
        boolean wasSuccesfull = true;
        for (File child : src.listFiles())
        {
            if (child.isFile())
            {
                wasSuccesfull &= createLink(child, new File(destPath + File.separator + child.getName()));
            }

            if (child.isDirectory())
            {
                wasSuccesfull &= linkFiles(child, new File(destPath + File.separator + child.getName()));
            }
        }
        return wasSuccesfull;
    }

    /**
     * Deletes a file or directory recursively. If the file is a symlink, then it deletes the symlink itself but leaves
     * the target intact.
     *
     * @param path the file to delete.
     * @return true if the deletion was successful, otherwise, false.
     */
    public static boolean deleteFile(File path)
    {
        if (!path.exists())
        {
            // check if its a symlink. If yes, delete the symlink itself.
            if (Files.isSymbolicLink(FileSystems.getDefault().getPath(path.getAbsolutePath())))
            {
                return path.delete();
            }
            else
            {
                return true;
            }
        }
        if (path.isFile())
        {
            return path.delete();
        }
        // neither a regular file nor a directory, or a symlink to a directory
        if (!path.isDirectory() || Files.isSymbolicLink(path.toPath()))
        {
            return path.delete();
        }
        File[] files = path.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                deleteFile(files[i]);
            }
        }
        return path.delete();
    }

    /**
     * Deletes a file or directory, falling back to "/bin/rm -rf" if the regular deletion fails.
     *
     * @param path the file to delete
     * @return true if the path no longer exists
     */
    public static boolean forceDeleteFile(File path)
    {
        if (!deleteFile(path))
        {
            ProcessExecutor pe = new ProcessExecutor("/bin/rm", "-rf", path.getAbsolutePath());
            try
            {
                pe.startProcessAndWait();
            }
            catch (IOException e)
            {
                // ignored; the result is checked below
            }
        }
        return (!path.exists());
    }

    /**
     * Check to see if a path is a child of another path.
     *
     * @param path the path to check
     * @param parent the intended parent path
     * @return true if the path includes this parent, otherwise, false.
     */
    public static boolean pathHasParent(String path, String parent)
    {
        if (parent == null || path == null)
        {
            return false;
        }

        while (path.startsWith(File.separator))
        {
            path = path.length() > 1 ? path.substring(1) : "";
        }
        while (path.endsWith(File.separator))
        {
            path = path.length() > 1 ? path.substring(0, path.length() - 1) : "";
        }

        while (parent.startsWith(File.separator))
        {
            parent = parent.length() > 1 ? parent.substring(1) : "";
        }
        while (parent.endsWith(File.separator))
        {
            parent = parent.length() > 1 ? parent.substring(0, parent.length() - 1) : "";
        }

        return parent.isEmpty() || path.equals(parent) || path.startsWith(parent + File.separator);
    }

    /**
     * Check to see if two paths are the same
     *
     * @param path1 the first path
     * @param path2 the second path
     * @return true if the two paths are equal, otherwise false
     */
    public static boolean pathsAreEqual(String path1, String path2)
    {
        return pathHasParent(path1, path2) && pathHasParent(path2, path1);
    }

    /**
     * Join a group of path components together without being concerned about redundant directory separators, relative
     * paths (ie, ..) etc.
     *
     * @param paths paths to be joined together
     * @return the joined path
     */
    public static String joinUnsafely(String... paths)
    {
        StringBuilder finalDir = new StringBuilder();

        char fileSep = File.separatorChar;
        for (String dir : paths)
        {
            if (dir == null)
            {
                continue;
            }

            // if dir starts off with fileSep, then ignore the previous paths
            if (dir.length() > 0 && dir.charAt(0) == fileSep)
            {
                finalDir.setLength(0);
            }
            else if (finalDir.length() > 0 && finalDir.charAt(finalDir.length() - 1) != fileSep)
            {
                finalDir.append(fileSep);
            }
            finalDir.append(dir);
        }

        return finalDir.toString();
    }

    /**
     * Join a group of path components together using the File.separator character.
     *
     * @param paths paths to be joined together
     * @return the joined path
     */
    public static String join(String... paths)
    {
        StringBuilder finalDir = new StringBuilder();

        char fileSep = File.separatorChar;
        for (String dir : paths)
        {
            if (dir == null)
            {
                continue;
            }
            if (finalDir.length() > 0 && finalDir.charAt(finalDir.length() - 1) != fileSep && !(dir.length() > 0 && dir.charAt(0) == fileSep))
            {
                finalDir.append(fileSep);
            }
            finalDir.append(dir);
        }

        return finalDir.toString();
    }

    /**
     * Touches a file (ie, update its accessed and modified timestamps) and creates the file if it does not exist
     *
     * @param filename the filename to touch
     * @return true if successful, otherwise false
     */
    public static boolean touch(String filename)
    {
        File file = new File(filename);
        try
        {
            if (file.exists())
            {
                Date date = new Date();
                file.setLastModified(date.getTime());
            }
            else
            {
                createFileStructure(new File(filename));
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Create a new temporary directory. Use something like {@link #deleteFile(File)} to delete the temporary directory
     * and all of its contents when no longer in use.
     *
     * @param dirName the prefix to use to generate the temporary directory name.
     * @return the temporary directory
     * @throws IOException
     */
    public static File createTempDirectory(String dirName) throws IOException
    {
        return createTempDirectory(dirName, null);
    }

    /**
     * Create a new temporary directory having the specified parent. Use something like {@link #deleteFile(File)} to
     * delete the temporary directory and all of its contents when no longer in use.
     *
     * @param dirName the prefix to use to generate the temporary directory name.
     * @param parent the parent directory.
     * @return the temporary directory
     * @throws IOException
     */
    public static File createTempDirectory(String dirName, File parent) throws IOException
    {
        File tmpDir = null;
        if (parent != null)
        {
            tmpDir = File.createTempFile(dirName, "", parent);
        }
        else
        {
            tmpDir = File.createTempFile(dirName, "");
        }
        tmpDir.delete();
        tmpDir.mkdir();
        return tmpDir;
    }

    /**
     * Get the parent path for the given path.
     *
     * @param path the path for which to find the parent
     * @return the parent path or empty string if path has no parent
     */
    public static String getParentPath(String path)
    {
        String parent = new File(path).getParent();
        if (parent == null)
        {
            parent = "";
        }
        return parent;
    }

    /**
     * Normalize a pathname (ie, removing relative path components like "." and ".."). Relative (ie, no leading "/")
     * paths are supported.
     *
     * @param path the pathname to normalize
     * @return the normalized pathname
     */
    public static String normalizePath(String path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("Path cannot be null.");
        }
        String[] comps = path.split(Pattern.quote(File.separator));
        int i = 0;
        int j = 0;

        for (i = 0; i < comps.length; i++)
        {
            if (comps[i].length() == 0)
            {
                // skip over extra separators
            }
            else if (PARENT_DIR.equals(comps[i]))
            {
                // leave relative path components -- don't discard these
                comps[j++] = comps[i];
            }
            else
            {
                break;
            }
        }

        for (; i < comps.length; i++)
        {
            // skip over extra separators and current directory references
            if ((comps[i].length() == 0) || CURR_DIR.equals(comps[i]))
            {
                continue;
            }

            // if preceded by a parent path component, then skip both and append the parent path, since:
            // 1) if previous component is real (not "..") then the parent path component cancels it out
            // 2) if previous component is "..", then once previous component string is appended, the parent path
            // component may be reapplied (it still conforms to rule 1 or 2).
            if (PARENT_DIR.equals(comps[i]) && j > 0 && !(PARENT_DIR.equals(comps[j - 1])))
            {
                j--;
            }
            else
            {
                comps[j++] = comps[i];
            }
        }

        StringBuilder result = new StringBuilder();
        // If the input path starts with a "/", then preserve the leading slash
        if (path.startsWith(File.separator))
        {
            result.append(File.separator);
        }
        if (j > 0)
        {
            for (i = 0; i < j - 1; i++)
            {
                result.append(comps[i]).append(File.separator);
            }
            result.append(comps[j - 1]);
            // Append separator if last component is "..", or "." (even if it is not a leading one).
            if (path.endsWith(File.separator) || CURR_DIR.equals(comps[comps.length - 1]) || PARENT_DIR.equals(comps[comps.length - 1]))
            {
                result.append(File.separator);
            }
        }
        return result.toString();
    }

    /**
     * Split a path into its component parts (using the "/" character). Removes relative path components (".." and ".")
     * so that the returned list of components will be an absolute path.
     *
     * @param path the pathname to split
     * @return the list of components of the pathname
     */
    public static List<String> splitPathComponents(String path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("Path cannot be null.");
        }

        List<String> result = new ArrayList<String>();

        String[] components = path.trim().split(Pattern.quote(File.separator));
        for (String c : components)
        {
            if ((c.length() > 0) && !CURR_DIR.equals(c) && !PARENT_DIR.equals(c))
            {
                result.add(c);
            }
        }

        return result;
    }

    /**
     * Checks if a path contains a ".." component that would take the path up one directory.
     *
     * @param path the path to check
     * @return true if the path contains a parent shortcut
     */
    public static boolean pathContainsParentShortcut(String path)
    {
        if (path == null)
        {
            return false;
        }

        // is it absolute or relative path with a redundant /..?
        path = path.trim();
        return path.equals(PARENT_DIR) || path.startsWith(PARENT_DIR + File.separator) || path.contains(File.separator + PARENT_DIR + File.separator);
    }

    /**
     * Retrieve the file extension from a given filename.
     *
     * @param filename the filename to extract a file extension from
     * @return the file extension or empty string if not available
     */
    public static String getExtension(String filename)
    {
        if ((filename == null) || filename.equals(""))
        {
            return "";
        }
        filename = filename.trim();

        // no extension if the last component of the pathname contains no extension ...
        if (filename.lastIndexOf(File.separator) >= filename.lastIndexOf("."))
        {
            return "";
        }

        String ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());

        // check if revision number is available
        int hashIndex = ext.indexOf("#");
        if (hashIndex != -1)
        {
            ext = ext.substring(0, hashIndex);
        }
        return ext;
    }

    /**
     * Retrieve the revision number from a given filename.
     *
     * @param filename the filename to extract a revision number from
     * @return the revision number or null if not available
     */
    public static Integer getRevisionNumber(String filename)
    {
        if (filename == null)
        {
            return null;
        }
        filename = filename.trim();

        int lastPound = filename.lastIndexOf("#");
        if (lastPound < 0 || lastPound >= filename.length() - 1)
        {
            return null;
        }

        try
        {
            int revNum = Integer.parseInt(filename.substring(lastPound + 1, filename.length()));
            return revNum;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Creates the file structure for the supplied file. This method is a convenience function that determines if the
     * necessary structure does not exist and attempts to create it.
     *
     * @param file The file for which we want to create a complete file system structure
     * @throws IOException if that file system structure cannot be created.
     */
    public static void createFileStructure(File file) throws IOException
    {
        File parent = file.getParentFile();
        if (parent != null)
        {
            if (!parent.exists())
            {
                parent.mkdirs();
            }
        }
        if (!file.exists())
        {
            if (!file.createNewFile())
            {
                throw new IOException(file.getAbsolutePath() + " cannot be created");
            }
        }
    }

    /**
     * Check if a file is compressed (ie gz, bz, zip)
     *
     * @param file the file to check
     *
     * @return true if file is in a compressed format, otherwise, false.
     */
    public static boolean isFileZipped(File file)
    {
        String extension = getExtension(file.getName());
        return "gz".equalsIgnoreCase(extension) || "bz".equalsIgnoreCase(extension) || "bz2".equalsIgnoreCase(extension) || "zip".equalsIgnoreCase(extension);
    }

    /**
     * Retrieves the file size of a file or directory. If a zip multiplier is specified and the file is compressed, the
     * file size will be multiplied.
     *
     * @param fileOrDir The file or directory to retrieve size for.
     * @param zipMultiplier The multiplier for a compressed file.
     * @return the file size in bytes.
     */
    public static long getFileSize(File fileOrDir, int zipMultiplier)
    {
        if (fileOrDir == null || !fileOrDir.exists())
        {
            return 0;
        }
        if (fileOrDir.isFile())
        {
            long fileSize = fileOrDir.length();
            if (zipMultiplier > 0)
            {
                if (isFileZipped(fileOrDir))
                {
                    fileSize = fileSize * zipMultiplier;
                }
            }
            return fileSize;
        }
        else
        {
            // get total file size of the children files
            long sum = 0;
            for (File file : fileOrDir.listFiles())
            {
                sum += getFileSize(file, zipMultiplier);
            }
            return sum;
        }
    }

    /**
     * Retrieves the file size of a file or directory.
     *
     * @param fileOrDir The file or directory to retrieve size for.
     * 
     * @return the file size in bytes.
     */
    public static long getFileSize(File fileOrDir)
    {
        return getFileSize(fileOrDir, -1);
    }

    public static void gunzipFile(File compressedFile, File uncompressedFile) throws IOException
    {
        int bufferSize = 8 * 1024;
        byte[] buffer = new byte[bufferSize];

        GZIPInputStream zipin = null;
        try (FileInputStream in = new FileInputStream(compressedFile))
        {
            zipin = new GZIPInputStream(in);
            try (FileOutputStream out = new FileOutputStream(uncompressedFile))
            {
                int length;
                while ((length = zipin.read(buffer, 0, bufferSize)) != -1)
                {
                    out.write(buffer, 0, length);
                }
            }
        }
        catch (IOException e)
        {
            throw new IOException("Couldn't decompress " + compressedFile.getAbsolutePath() + ": " + e.getMessage() + ".");
        }
        finally
        {
            try
            {
                if (zipin != null)
                {
                    zipin.close();
                }
                zipin = null;
            }
            catch (IOException e1)
            {
                // do nothing
            }
        }
    }

    /**
     * Convert a path to a filename.
     *
     * @param path the path used to generate the filename
     * @return the filename
     */
    public static String convertPathToFilename(String path)
    {
        String filename = new File(path).getName();
        return removeRevisionNumber(filename);
    }

    /**
     * Remove the revision number portion of a file
     *
     * @param filename the filename containing the revision number
     * @return the filename without a revision number
     */
    public static String removeRevisionNumber(String filename)
    {
        if (filename == null)
        {
            return null;
        }
        int lastPound = filename.lastIndexOf("#");
        if ((lastPound < 0) || (lastPound >= filename.length() - 1))
        {
            return filename;
        }

        try
        {
            Integer.parseInt(filename.substring(lastPound + 1, filename.length()));
            return filename.substring(0, lastPound);
        }
        catch (Exception e)
        {
            return filename;
        }
    }

    /**
     * Retrieve the latest (current) version of a parser file
     *
     * @param filePath the filename of the file
     * @return the version File, or null if not applicable
     */
    public static File getCurrentFileVersion(String filePath)
    {
        if (StringUtils.empty(filePath))
        {
            return null;
        }

        Integer latestRevision = null;
        File parent = new File(getParentPath(filePath));

        String[] dir = parent.list();
        if (dir == null)
        {
            return null;
        }

        String fileName = convertPathToFilename(filePath);
        for (String s : dir)
        {
            if (fileName.equals(removeRevisionNumber(s)))
            {
                Integer num = getRevisionNumber(s);
                if (num != null)
                {
                    if (latestRevision == null || num.intValue() > latestRevision.intValue())
                    {
                        latestRevision = num;
                    }
                }
            }
        }
        if (latestRevision == null)
        {
            return null;
        }
        return new File(filePath + "#" + latestRevision);
    }

    /**
     * Retrieve the latest (current) incremented version of a file.
     *
     * @param filePath the parser file name
     * @return the updated version File of the file
     */
    public static File getNextFileVersion(String filePath)
    {
        if (StringUtils.empty(filePath))
        {
            return null;
        }
        File f = getCurrentFileVersion(filePath);
        if (f == null)
        {
            // This is the first version
            return new File(filePath + "#1");
        }
        Integer curr = getRevisionNumber(f.getAbsolutePath());
        return new File(filePath + "#" + (++curr));
    }

    /**
     * Decrement the file version of a file
     *
     * @param currentVersionPath the file name including the current version
     * @return the decremented version of currentVersionPath
     */
    public static File getDecrementedFileVersion(String currentVersionPath)
    {
        if (StringUtils.empty(currentVersionPath))
        {
            return null;
        }
        Integer curr = getRevisionNumber(currentVersionPath);
        File f = new File(removeRevisionNumber(currentVersionPath) + "#" + (--curr));
        if (f.exists())
        {
            return f;
        }
        return null;
    }

    /**
     * Delete old file versions of a parser specified version number and older
     *
     * @param filePath the parser file name
     * @param keep the version number to start keeping at. All other versions smaller than this number will be deleted.
     */
    public static void deleteOldFileVersions(String filePath, int keep)
    {
        if (filePath == null)
        {
            return;
        }

        File parent = new File(getParentPath(filePath));

        String[] dir = parent.list();
        if (dir == null)
        {
            return;
        }

        String fileName = convertPathToFilename(filePath);
        for (String s : dir)
        {
            if (fileName.equals(removeRevisionNumber(s)))
            {
                Integer num = getRevisionNumber(s);
                if (num != null && num.intValue() < keep)
                {
                    new File(parent, s).delete();
                }
            }
        }
    }

    /**
     * Delete *all* older file versions of a parser file
     *
     * @param filePath the parser file name
     */
    public static void deleteAllVersions(String filePath)
    {
        if (filePath == null)
        {
            return;
        }

        File newFile = getNextFileVersion(filePath);
        Integer version = getRevisionNumber(newFile.getAbsolutePath());

        deleteOldFileVersions(filePath, version);
    }

    /**
     * Find a file in the provided path, ignoring the case
     *
     * @param root the parent path
     * @param path the path to search for
     * @return the File if found it
     * @throws FileNotFoundException if the file cannot be found under the provided path and root.
     */
    public static File findFileIgnoreCase(String root, String path) throws FileNotFoundException
    {
        File file = new File(root);
        String normalizedPath = normalizePath(path);
        String[] components = normalizedPath.split(Pattern.quote(File.separator));

        if (components.length == 0)
        {
            return file;
        }

        if (components[0].equals(PARENT_DIR))
        {
            throw new FileNotFoundException("Illegal path name '" + path + "': cannot be relative to its parent directory");
        }

        for (String c : components)
        {
            if ((!file.exists()) || (!file.isDirectory()))
            {
                throw new FileNotFoundException("Directory " + file.getAbsolutePath() + " does not exist");
            }
            File exact = new File(file, c);
            if (exact.exists())
            {
                // use the exact match only if the canonical path ends with the same name
                try
                {
                    if (exact.getCanonicalPath().endsWith(exact.getName()))
                    {
                        file = exact;
                        continue;
                    }
                }
                catch (IOException e)
                {
                    // fall back to the case-insensitive lookup below
                }
            }
            boolean found = false;
            String[] names = file.list();
            if (names != null)
            {
                for (String name : names)
                {
                    if (c.equalsIgnoreCase(name))
                    {
                        file = new File(file, name);
                        found = true;
                        break;
                    }
                }
            }
            if (!found)
            {
                throw new FileNotFoundException(FileUtils.join(root, path) + " cannot be found");
            }
        }

        return file;
    }

    // These patterns aim to match the following lines
    // - # This file is generated automatically by Autoconf
    // # generated automatically by aclocal
    // - /* generated by Bison
    // * automatically generated by trang
    // ; generated by Word ...
    // /* a lexical scanner generated by flex
    // -- automatically generated ...
    // /* Generated by re2c 0.11.3
    // - #line 2 "generated automatically from schema.rnc by jing -c".
    // /* This file is generated by ANTLR
    // /* the following code was generated by JTB 1.2.2
    // -->
    // <!-- This is a generated file.
    // Section heading -- The do not edit ...
    // * Do NOT EDIT THIS FILE. It is generated
    // * do not edit
    // Note: the pattern SHOULD not match
    // IS autogenerated from abc.def
    // This file is the result of automatic generation

    protected static final Pattern AUTO_GEN_PATTERNS[] = {
            Pattern.compile(AUTO_GEN_LEAD_PATT + "generated automatically", Pattern.CASE_INSENSITIVE),
            Pattern.compile(AUTO_GEN_LEAD_PATT + "automatically generated", Pattern.CASE_INSENSITIVE),
            Pattern.compile(AUTO_GEN_LEAD_PATT + "generated by", Pattern.CASE_INSENSITIVE),
            Pattern.compile(AUTO_GEN_LEAD_PATT + "a lexical scanner generated by", Pattern.CASE_INSENSITIVE),
            Pattern.compile(AUTO_GEN_LEAD_PATT + "this file is generated by", Pattern.CASE_INSENSITIVE),
            Pattern.compile(AUTO_GEN_LEAD_PATT + "the following code was generated by", Pattern.CASE_INSENSITIVE),
            Pattern.compile(AUTO_GEN_LEAD_PATT + "this is a generated file", Pattern.CASE_INSENSITIVE),
            Pattern.compile(AUTO_GEN_LEAD_PATT + "do not edit", Pattern.CASE_INSENSITIVE), };

    protected static final int LINES_TO_CHECK_FOR_AUTO_GEN = 15;

    protected static final String TEST_NFS_MOUNT_DIR_PREFIX = "nfs-mount-test";

    /**
     * Check the beginning of the file for characteristics of a generated file.
     *
     * Searches within the first 15 lines for phrases like "Automatically generated from ..."
     *
     * @param file the file to check for auto-generation
     * @return true if autogenerated, otherwise false
     * @throws IOException
     */
    public static boolean isAutoGenerated(File file) throws IOException
    {
        if (!file.isFile())
        {
            return false;
        }
        BufferedReader r = null;
        try
        {
            r = new BufferedReader(new FileReader(file));
            int i = 0;
            String line = null;
            while (i++ < LINES_TO_CHECK_FOR_AUTO_GEN && ((line = r.readLine()) != null))
            {
                for (Pattern p : AUTO_GEN_PATTERNS)
                {
                    if (p.matcher(line).find())
                    {
                        return true;
                    }
                }
            }
        }
        finally
        {
            if (r != null)
            {
                try
                {
                    r.close();
                }
                catch (IOException e)
                {
                    // do nothing
                }
            }
        }
        return false;
    }

    /**
     * Check if the file is a symlink by comparing its canonical and absolute paths.
     *
     * @param file the file to check for being a syslink
     *
     * @return true if a symlink, otherwise false
     *
     * @throws IOException
     */
    public static boolean isSymlink(File file) throws IOException
    {
        if (file == null)
        {
            throw new NullPointerException("File must not be null.");
        }

        File canonical = null;
        if (file.getParent() == null)
        {
            canonical = file;
        }
        else
        {
            File canonicalParent = file.getParentFile().getCanonicalFile();
            canonical = new File(canonicalParent, file.getName());
        }

        return !canonical.getCanonicalPath().equals(canonical.getAbsolutePath());
    }

    /**
     * Parse the nfs location into components as follows:
     *
     * <br>
     * Example: nfs://example.com:2049/share <br>
     * => 0: "example.com" 1: "2049" 2: "/share" <br>
     * or <br>
     * Example: nfs://example.com/share <br>
     * => 0: "example.com" 1: "" 2: "/share"
     *
     * @param path the nfs location to be parsed
     * @return the components of the nfs location or null if the nfs location cannot be parsed
     */
    public static String[] parseNfsLocation(String path)
    {
        return parseRemoteFsLocation(path, "nfs");
    }

    /**
     * Parse the hdfs location into components as follows:
     *
     * <br>
     * Example: hdfs://example.com:1234/share <br>
     * => 0: "example.com" 1: "1234" 2: "/share"
     *
     * @param path the hdfs location to be parsed
     * @return the components of the hdfs location or null if the hdfs location cannot be parsed
     */
    public static String[] parseHdfsLocation(String path)
    {
        return parseRemoteFsLocation(path, "hdfs");
    }

    private static String[] parseRemoteFsLocation(String path, String protocol)
    {
        path = path.trim();
        if (!path.startsWith(protocol + "://"))
        {
            return null;
        }
        path = path.substring(protocol.length() + 3);

        String[] components = path.split("/", 2);
        if (components == null)
        {
            return null;
        }

        String[] results = new String[3];

        // parse the server name and port.
        // supported format: host:port, host, [host]:port, [host], IPvX:port, IPvX

        Pattern serverPort = Pattern.compile("([\\p{L}\\p{Nd}\\.\\-]+):?([0-9]*)", Pattern.UNICODE_CHARACTER_CLASS);
        Matcher matcher = serverPort.matcher(components[0]);
        if (matcher.matches())
        {
            results[0] = matcher.group(1);
            results[1] = matcher.group(2);
        }
        else
        {
            serverPort = Pattern.compile("\\[([0-9a-fA-F:]++(?:%[a-zA-Z0-9]+)?)\\]:?([0-9]*)");
            matcher = serverPort.matcher(components[0]);
            if (matcher.matches())
            {
                results[0] = matcher.group(1);
                results[1] = matcher.group(2);
            }
            else
            {
                serverPort = Pattern.compile("([0-9a-fA-F:]++(?:%[a-zA-Z0-9]+)?)");
                matcher = serverPort.matcher(components[0]);
                if (matcher.matches())
                {
                    results[0] = matcher.group(0);
                    results[1] = "";
                }
                else
                {
                    return null;
                }
            }
        }
        results[2] = "/" + (components.length == 2 ? components[1] : "");

        return results;
    }

    /**
     * Close the random access file.
     *
     * @param raf the file to be closed
     */
    public static void closeFile(RandomAccessFile raf)
    {
        if (raf != null)
            try
            {
                raf.close();
            }
            catch (IOException e)
            {
                // do nothing
            }
    }

    /**
     * Umount a directory.
     *
     * @param mountPoint the absolute path of the directory
     * @param failSilently suppresses logging of errors
     *
     * @return true if unmounted successfully
     */
    public static boolean umount(String mountPoint, boolean failSilently) throws IOException
    {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        ProcessExecutor proc = new ProcessExecutor(new PrintStream(stdout), new PrintStream(stderr), CollectionUtils.list("umount", mountPoint));
        int exitCode = proc.startProcessAndWait();
        if (exitCode != 0)
        {
            // don't log an error when the mount point is reported as not found
            String err = stderr.toString().trim();
            if (!err.endsWith(mountPoint + ": not found") && !failSilently)
            {
                logger.error("Failed to umount " + mountPoint + " exitCode=" + exitCode
                             + " stdout='" + stdout.toString().trim()
                             + "' stderr='" + err + "'");
            }
            return false;
        }
        return true;
    }

    public static boolean mountNfs(String server, String port, String path, File mountNfs) throws IOException
    {
        String srcPath = String.format("%s:%s", server, path);

        List<String> mount = new ArrayList<String>();
        mount.add("mount");
        if (!port.isEmpty())
        {
            mount.add("-o");
            mount.add("port=" + port);
        }
        mount.add(srcPath);
        mount.add(mountNfs.getCanonicalPath());

        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        ProcessExecutor proc = new ProcessExecutor(new PrintStream(stdout), new PrintStream(stderr), mount);

        int exitCode = proc.startProcessAndWait();
        if (exitCode != 0)
        {
            logger.error("Failed to run '" + StringUtils.join(mount, " ") + "' exitCode=" + exitCode + " stdout='" +
                         stdout.toString().trim() + "' stderr='" + stderr.toString().trim());
            return false;
        }
        logger.info("Mounted " + srcPath + " to " + mountNfs);
        return true;
    }

    public static String getNfsMountLocation()
    {
        String path = join(FileManager.unsafeProjectsRootLocation(), "nfsmount");
        File dir = new File(path);
        if (!dir.exists())
        {
            try
            {
                if (dir.mkdir())
                {
                    return path;
                }
                else
                {
                    logger.error("Unable to create nfs mount parent directory " + path);
                    return "";
                }
            }
            catch (SecurityException ex)
            {
                logger.error("Unable to create nfs mount parent directory " + path, ex);
                return "";
            }
        }
        return path;
    }

    public static RemoteFsCheckResult testWritableNfsMount(String archivePath)
    {
        return testNfsMount(archivePath, true);
    }

    public static void deleteOldFiles(File parentDir, long expireMillis) {
        Long currentTime = System.currentTimeMillis();
        String callParams = String.format("Parent dir: [ %s ], ttl: [ %s ]", parentDir, expireMillis);
        try {
            if (parentDir.isDirectory()) {
                File[] toDelete = parentDir.listFiles();
                for(File file: toDelete) {
                    long lastModified = file.lastModified();
                    if (currentTime - lastModified > expireMillis) {
                        try {
                            deleteFile(file);
                        } catch (Exception e) {
                            logger.error("failed to delete file: " + file.getAbsolutePath() + ". Call params: " + callParams + ", Exception: " + e.getMessage(), e);
                        }
                    }
                }
            } else {
                logger.warn("Cannot delete files, parent dir is not a directory, call params: " + callParams);
            }
        } catch (Exception e) {
            logger.error("failed to delete file. Call params: " + callParams + ", Exception: " + e.getMessage(), e);
        }
    }

    public static RemoteFsCheckResult testNfsMount(String archivePath, boolean testWritable)
    {
        if (StringUtils.empty(archivePath))
        {
            return new RemoteFsCheckResult(false, RemoteFsCheckError.ARCHIVE_PATH_NOT_SET);
        }

        String[] nfs = parseNfsLocation(archivePath);
        if (nfs == null)
        {
            return new RemoteFsCheckResult(false, RemoteFsCheckError.CANNOT_PARSE_ARCHIVE_LOCATION);
        }

        File mountPoint = null;
        try
        {
            mountPoint = createTempDirectory(TEST_NFS_MOUNT_DIR_PREFIX, new File(getNfsMountLocation()));
        }
        catch (IOException e)
        {
            String error = "Unable to test NFS mount: failed to create local mount directory.";
            logger.error(error, e);
            return new RemoteFsCheckResult(false, RemoteFsCheckError.NFS_UNABLE_TEST_MOUNT);
        }

        try
        {
            if (!mountNfs(nfs[0], nfs[1], nfs[2], mountPoint))
            {
                mountPoint.delete();
                return new RemoteFsCheckResult(false, RemoteFsCheckError.NFS_LOCATION_FAILED_MOUNT);
            }
        }
        catch (IOException e)
        {
            String error = "Error mounting NFS location: " + e.getMessage();
            logger.error(error, e);
            mountPoint.delete();
            return new RemoteFsCheckResult(false, RemoteFsCheckError.NFS_LOCATION_FAILED_MOUNT);
        }

        if (testWritable && !mountPoint.canWrite())
        {
            String error = "The NFS location is not writable";
            logger.error(error + ": " + archivePath);
            umountNfs(mountPoint);
            mountPoint.delete();
            return new RemoteFsCheckResult(false, RemoteFsCheckError.NFS_LOCATION_NOT_WRITABLE);
        }

        boolean umounted = umountNfs(mountPoint);
        mountPoint.delete();
        if (umounted)
        {
            return new RemoteFsCheckResult(true, null);
        }
        else
        {
            return new RemoteFsCheckResult(true, RemoteFsCheckError.NFS_LOCATION_FAILED_UNMOUNT);
        }
    }

    private static boolean umountNfs(File mountPoint)
    {
        boolean umounted = false;

        // retry up to 5 times with an exponentially growing pause
        for (int i = 0; i < 5; i++)
        {
            try
            {
                umounted = FileUtils.umount(mountPoint.getCanonicalPath(), false);
            }
            catch (IOException e)
            {
                logger.error("could not unmount NFS location", e);
            }

            if (umounted)
            {
                mountPoint.delete();
                return true;
            }
            else
            {
                long pause = (1 << i) * 1000;
                logger.info("Retrying umount in " + pause);
                try
                {
                    Thread.sleep(pause);
                }
                // don't bother waiting for the rest of the time
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Test if an hdfs directory is writable by the user.
     *
     * @param archivePath the directory to test
     * @return a CheckResult object
     */
    public static RemoteFsCheckResult testHdfsDirectoryWritability(String archivePath)
    {
        if (StringUtils.empty(archivePath))
        {
            return new RemoteFsCheckResult(false, RemoteFsCheckError.ARCHIVE_PATH_NOT_SET);
        }

        String[] hdfs = parseHdfsLocation(archivePath);
        if (hdfs == null)
        {
            return new RemoteFsCheckResult(false, RemoteFsCheckError.CANNOT_PARSE_ARCHIVE_LOCATION);
        }

        int port = StringUtils.empty(hdfs[1]) ? 0 : Integer.parseInt(hdfs[1]);
        String path = join(hdfs[2], "test-" + UUID.randomUUID().toString());

        OutputStream output = null;
        HdfsClient client = null;

        RemoteFsCheckError errorType = null;
        String errorMessage = null;

        // try to create a file guaranteed to be new (unique name) in the specified hdfs path
        try (HdfsClient c = new HdfsClient(hdfs[0], port))
        {
            client = c;
            output = c.createOutputStream(path, true);
            output.close();
        }
        catch (IOException e)
        {
            if (client == null)
            {
                errorType = RemoteFsCheckError.HDFS_UNABLE_TO_CONNECT;
            }
            else
            {
                errorType = RemoteFsCheckError.HDFS_UNABLE_TO_WRITE;
            }
            errorMessage = e.getMessage();
        }

        // try to delete the new file, even if the write test failed; the delete is not recursive
        try (HdfsClient c = new HdfsClient(hdfs[0], port))
        {
            if (!c.delete(path, false))
            {
                if (errorType != null)
                {
                    logger.warn("Failed to remove temp file " + path + " from " + archivePath);
                }
            }
        }
        catch (IOException e)
        {
            logger.warn("Error occurred while attempting to delete temp file " + path + " from " + archivePath, e);
        }

        if (errorType != null)
        {
            return new RemoteFsCheckResult(false, errorType, errorMessage);
        }
        else
        {
            return new RemoteFsCheckResult(true, null);
        }
    }

    /**
     * Gets checksum string for the file as a hex-encoded string.
     * @param file
     * @return md5 checksum for this file.
     */
    public static String getFileChecksum(File file) throws IOException, NoSuchAlgorithmException
    {
        return FileUtils.getFileChecksum(Files.readAllBytes(file.toPath()));
    }

    /**
     * Gets checksum string for the input data as a hex-encoded string.
     * @param data
     * @return md5 checksum of the input data.
     */
    public static String getFileChecksum(byte[] data) throws IOException, NoSuchAlgorithmException
    {
        return DigestUtils.md5Hex(data);
    }

    /**
     * returns files after sorting them by the passed compare mechanism
     *
     * @param dir
     * @param filter
     * @param sortComparator
     *
     * @return sorted array of files in a dir
     */
    public static File[] listFiles(final File dir, FileFilter filter, final Comparator<File> sortComparator)
    {
        File[] files = dir.listFiles(filter);
        Arrays.sort(files, sortComparator);
        return files;
    }

    /**
     * returns all non-directory descendants, including subdirectory contents, of the given directory.
     * @param file the directory to list
     * @return the list of descendant files
     */
    public static List<File> listDescendants(File file)
    {
        List<File> children = new ArrayList<>();
        for (File f : file.listFiles())
        {
            if (f.isDirectory())
            {
                children.addAll(listDescendants(f));
            }
            else
            {
                children.add(f);
            }
        }
        return children;
    }

    public static boolean isRegularFile(String firstPathPart, String ... morePathParts){
        return Files.isRegularFile(Paths.get(firstPathPart, morePathParts));
    }
}
