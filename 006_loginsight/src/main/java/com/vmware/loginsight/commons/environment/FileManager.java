/*
 * Works out the product's directory layout from the LOGINSIGHT_HOME system property and the
 * PROJECTS_ROOT environment variable, which are held in static fields shared by every method. The
 * unsafe* and getUnsafe* methods only join path strings and never touch the filesystem. The
 * checked methods first confirm that the base directory or file exists, then wrap any failure in a
 * typed exception. The reset methods replace the stored roots, and because every path is rebuilt
 * from those fields on each call, a reset changes the result of every later call.
 */
package com.vmware.loginsight.commons.environment;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

public class FileManager {

	/**
	 * Read once when the class loads, so later changes to the property are only seen through
	 * resetInstallationRootDirLocation; it is null if the property is unset.
	 */
	private static String INSTALLATION_ROOT_LOCATION = System.getProperty("LOGINSIGHT_HOME");
    /**
     * When this is empty by StringUtils.empty, the projects root falls back to the install root
     * joined with "projects".
     */
    private static String PROJECTS_ROOT_CUSTOM_LOCATION = System.getenv("PROJECTS_ROOT");
	
	public static String unsafeInstallationRootLocation(){
		return INSTALLATION_ROOT_LOCATION;
	}
	
	public static String unsafeApplicationLocation(){
		return FileUtils.join(INSTALLATION_ROOT_LOCATION , "application");
	}

	public static String unsafeProjectsRootLocation(){
        // With PROJECTS_ROOT unset, both cidata and tmp end up under the install root's projects
        // folder; with it set, they move under the custom location, while the application and
        // servlet paths stay under the install root.
        return StringUtils.empty(PROJECTS_ROOT_CUSTOM_LOCATION) ? FileUtils.join(unsafeInstallationRootLocation() , "projects") : PROJECTS_ROOT_CUSTOM_LOCATION;
	}

    public static String unsafeDataLocation(){
        return FileUtils.join(unsafeProjectsRootLocation(), "cidata");
    }

	public static String unsafeServletLocation(){
		return FileUtils.join(unsafeApplicationLocation(), IInstallationNames.DEFAULT_THIRD_PARTY_TOMCAT);
	}
	
	public static String unsafeWebUiLocation(){
		return FileUtils.join(unsafeServletLocation(), "webapps", "ROOT");
	} 
	
	public static String unsafeSbinLocation(){
		return FileUtils.join(unsafeApplicationLocation(), IInstallationNames.SBIN_DIR);
	}

	public static String unsafeTmpLocation(){
		return FileUtils.join(unsafeProjectsRootLocation(), "tmp");
	}
	
	public static String installationRootLocation() throws InvalidInstallationRootDirException {
		return installationRootDir().getAbsolutePath();
	}
	
	public static String applicationLocation() throws InvalidApplicationDirException{
		return applicationDir().getAbsolutePath();
	}

    public static String projectsRootLocation() throws InvalidDataDirException {
        return projectsRootDir().getAbsolutePath();
    }
	
	/**
	 * Unlike projectsRootDir, this checks only that cidata exists under the projects root, not
	 * that it is a directory.
	 */
	public static String dataLocation() throws InvalidDataDirException, FileNotFoundException{
		return getLocationInProjectsRoot("cidata");
	}
	
	public static String servletLocation() throws InvalidServletDirException{
		return servletDir().getAbsolutePath();
	}
	
	public static String webUiLocation() throws InvalidWebUiDirException{
		return webUiDir().getAbsolutePath();
	}
	
	/**
	 * Any exception from getSafeDirectory is rethrown as the typed exception, and only its message
	 * is carried over.
	 */
	public static File installationRootDir() throws InvalidInstallationRootDirException{
		try {
			return getSafeDirectory(INSTALLATION_ROOT_LOCATION, "LOGINSIGHT_HOME" );
		} catch (Exception e) {
			throw new InvalidInstallationRootDirException(e.getMessage());
		}
	}
	
	public static File applicationDir() throws InvalidApplicationDirException{
		try {
			// The install root must pass the directory checks first; "application" itself is
			// checked for existence only.
			return getFileInInstallationRoot("application");
		} catch (Exception e) {
			throw new InvalidApplicationDirException(e.getMessage());
		}
	}

    public static File projectsRootDir() throws InvalidDataDirException{
        try {
            // Error messages name PROJECTS_ROOT even when the path is the default under the
            // install root.
            return getSafeDirectory(unsafeProjectsRootLocation(), "PROJECTS_ROOT" );
        } catch (Exception e) {
            throw new InvalidDataDirException(e.getMessage());
        }
    }

	public static File dataDir() throws InvalidDataDirException{
		try {
			return getFileInProjectsRoot("cidata");
		} catch (Exception e) {
			throw new InvalidDataDirException(e.getMessage());
		}		
	}
	
	public static File servletDir() throws InvalidServletDirException{
		try {
			// The message names CATALINA_HOME, although the path is built from the install root,
			// not from that variable.
			return getSafeDirectory(unsafeServletLocation(), "CATALINA_HOME" );
		} catch (Exception e) {
			throw new InvalidServletDirException(e.getMessage());
		}
	}
	
	public static File webUiDir() throws InvalidWebUiDirException{
		try {
			return getSafeDirectory(unsafeWebUiLocation(), "CATALINA_HOME" );
		} catch (Exception e) {
			throw new InvalidWebUiDirException(e.getMessage());
		}	
	}
	
	public static File getFileInInstallationRoot(String subLocation) throws FileNotFoundException, InvalidInstallationRootDirException{
		return getFileInLocation(FileUtils.join(installationRootLocation(), subLocation));
	}
	
	public static File getFileInApplication(String subLocation) throws FileNotFoundException, InvalidApplicationDirException{
		return getFileInLocation(FileUtils.join(applicationLocation(), subLocation));
	}

    public static File getFileInProjectsRoot(String subLocation) throws FileNotFoundException, InvalidDataDirException{
        return getFileInLocation(FileUtils.join(projectsRootLocation(), subLocation));
    }

	public static File getFileInData(String subLocation) throws FileNotFoundException, InvalidDataDirException{
		return getFileInLocation(FileUtils.join(dataLocation(), subLocation));
	}
	
	public static File getFileInServlet(String subLocation) throws FileNotFoundException, InvalidServletDirException {
		// Only the servlet and web UI lookups reject sub-paths with a parent shortcut, and they do
		// so before the base directory is checked.
		if(FileUtils.pathContainsParentShortcut(subLocation))
			throw new FileNotFoundException("Path cannot contain .." + File.separator );			
		return getFileInLocation(FileUtils.join(servletLocation(), subLocation));
	} 
	
	public static File getFileInWebUi(String subLocation) throws FileNotFoundException, InvalidWebUiDirException {
		if(FileUtils.pathContainsParentShortcut(subLocation))
			throw new FileNotFoundException("Path cannot contain .." + File.separator );			
		return getFileInLocation(FileUtils.join(webUiLocation(), subLocation));
	} 	
	
	public static String getLocationInInstallationRoot(String subLocation) throws FileNotFoundException, InvalidInstallationRootDirException{
		return getFileInInstallationRoot(subLocation).getAbsolutePath();
	}
	
	public static String getLocationInApplication(String subLocation) throws FileNotFoundException, InvalidApplicationDirException{
		return getFileInApplication(subLocation).getAbsolutePath();
	}

    public static String getLocationInProjectsRoot(String subLocation) throws FileNotFoundException, InvalidDataDirException{
        return getFileInProjectsRoot(subLocation).getAbsolutePath();
    }

	public static String getLocationInData(String subLocation) throws FileNotFoundException, InvalidDataDirException{
		return getFileInData(subLocation).getAbsolutePath();
	}
	
	public static String getLocationInServlet(String subLocation) throws FileNotFoundException, InvalidServletDirException{
		return getFileInServlet(subLocation).getAbsolutePath();
	} 
	
	public static String getLocationInWebUi(String subLocation) throws FileNotFoundException, InvalidWebUiDirException {
		return getFileInWebUi(subLocation).getAbsolutePath();
	}
	
	
	/**
	 * These string builders do no existence checks, so they also work for paths that have not been
	 * created yet.
	 */
	public static String getUnsafeLocationInInstallationRoot(String subLocation){
		return FileUtils.join(unsafeInstallationRootLocation(), subLocation);
	}
	
	public static String getUnsafeLocationInApplication(String subLocation){
		return FileUtils.join(unsafeApplicationLocation(), subLocation);
	}

    public static String getUnsafeLocationInProjectsRoot(String subLocation){
        return FileUtils.join(unsafeProjectsRootLocation(), subLocation);
    }

	public static String getUnsafeLocationInData(String subLocation){
		return FileUtils.join(unsafeDataLocation(), subLocation);
	}
	
	public static String getUnsafeLocationInServlet(String subLocation){
		return FileUtils.join(unsafeServletLocation(), subLocation);
	} 
	
	public static String getUnsafeLocationInWebUi(String subLocation) {
		return FileUtils.join(unsafeWebUiLocation(), subLocation);
	} 

	public static String getUnsafeLocationInTmp(String subLocation) {
		return FileUtils.join(unsafeTmpLocation(), subLocation);
	} 
	
	public static File getUnsafeFileInInstallationRoot(String subLocation) {
		return new File(getUnsafeLocationInInstallationRoot(subLocation));
	}
	
	public static File getUnsafeFileInApplication(String subLocation) {
		return new File(getUnsafeLocationInApplication(subLocation));
	}

    public static File getUnsafeFileInProjectsRoot(String subLocation) {
        return new File(getUnsafeLocationInProjectsRoot(subLocation));
    }

	public static File getUnsafeFileInData(String subLocation) {
		return new File(getUnsafeLocationInData(subLocation));
	}
	
	public static File getUnsafeFileInServlet(String subLocation) {
		return new File(getUnsafeLocationInServlet(subLocation));
	} 
	
	public static File getUnsafeFileInWebUi(String subLocation) {
		return new File(getUnsafeLocationInWebUi(subLocation));
	}

	/**
	 * Creates the tmp subfolders if needed and then the file; if a file of that name already
	 * exists, the current epoch milliseconds are appended, so "export" becomes "export_" followed
	 * by the timestamp. Errors are rethrown unchanged.
	 */
	public static File getUniqueFileInTmp(String subLocation) throws Exception  {
		String uniqueName = getUnsafeLocationInTmp(subLocation);
		File uniqueFile = new File(uniqueName);
		try {
			uniqueFile.getParentFile().mkdirs();
			if(! uniqueFile.createNewFile()) {
				Date d = new Date();
				uniqueName = uniqueName + "_" + String.valueOf(d.getTime());
				uniqueFile = new File(uniqueName);
				uniqueFile.createNewFile();
			}
		}
		catch(Exception e) {
			throw e;
		}
		return uniqueFile;
	} 	
	
	/**
	 * Prefers the binary bundled under the install root; the existence check runs again on every
	 * call.
	 */
	public static String getRsyncCmdLocation(){
		String path = getUnsafeLocationInInstallationRoot(IInstallationNames.RSYNC_PATH);
		if(new File(path).exists()){
			return path;
		}else{
			return "rsync"; //use system default
		}
	}
	
	public static String getDiffCmdLocation(){
		String path = getUnsafeLocationInInstallationRoot(IInstallationNames.DIFF_PATH);
		if(new File(path).exists()){
			return path;
		}else{
			return "diff"; //use system default
		}
	}
	
	
	//Private Methods
	private static File getSafeDirectory(String location, String env) throws Exception{
		// Checks run in this order: null, missing, then not a directory. Each failure is a plain
		// Exception that names the variable, and callers turn it into a typed exception.
		if (location == null) {
            throw new Exception("Environment variable \"" + env + "\" is not set");
        }
        File dir = new File(location);
        if (!dir.exists()) {
            throw new Exception("Environment variable \"" + env + "\" points to a directory that does not exist: " + location);
        }
        if (!dir.isDirectory()) {
            throw new Exception( "Environment variable \"" + env + "\" points to a file instead of a directory: " + location);
        }
        return dir;
	}
	
	/**
	 * Only existence is checked, so a plain file or a directory is accepted.
	 */
	private static File getFileInLocation(String location) throws FileNotFoundException {
		File file = new File(location);
		if( !file.exists() ){
			throw new FileNotFoundException(file.getAbsoluteFile() + " does not exist");
		}		
		return file;
	} 

	/**
	 * Also moves the default projects, data and tmp locations whenever PROJECTS_ROOT is empty.
	 */
	public static void resetInstallationRootDirLocation(String newLocation) {
		INSTALLATION_ROOT_LOCATION = newLocation;
	}

    public static void resetProjectsRootDirLocation(String newLocation) {
        PROJECTS_ROOT_CUSTOM_LOCATION = newLocation;
    }

}
