/*
 * Records failed notification sends to the vROps adapter in an error file under the projects root,
 * and lets callers read or clear that file. setError logs the failure and appends a timestamped
 * two-line entry while the file holds fewer than 2000 lines. Once the file holds exactly 2000
 * lines it appends one overflow notice, and after that it writes nothing more. getErrors returns
 * the file's contents, and resetErrors deletes the file so that counting restarts; reportSuccess
 * only logs.
 */
package com.vmware.loginsight.commons.vrops;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.Logger;

/**
 * Tracks errors in sending notifications to the vROps adapter to allow
 * admins to see what went wrong.
 */
public class VropsErrorUtil {
  protected static final Logger logger = CustomLogger.getLogger(VropsErrorUtil.class);

  public static final int MAX_FAILURES_TO_RECORD = 1000;
  /**
   * Each entry ends with "\n\n", a text line plus a blank line, so 1000 entries fill 2000 lines.
   */
  public static final int LINES_PER_FAILURE = 2;

  public static final String VROPS_ERROR_SUCCESS = "VROPS_OK";

  public static void setError(String vropsHost, VropsResource resource) {
    String errorMessage = "vRealize Operations notification was not dispatched to the configured vRealize Operations server, see vcenter_operations.log for details" ;

    logger.error(errorMessage);

    // A new instance per call avoids sharing SimpleDateFormat, which is not thread-safe; Z appends
    // the zone offset, such as +0000.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    Calendar cal = Calendar.getInstance();
    String now = dateFormat.format(cal.getTime());

    // Write the log
    try {
      File errorFile = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.VROPS_ERROR_FILE_NAME);
      int totalLines = FileUtils.getTotalLines(errorFile);

      int maxFailureLines = MAX_FAILURES_TO_RECORD*LINES_PER_FAILURE;
      // At 1998 lines an entry brings the file to 2000. The next call appends the notice, giving
      // 2001, so later calls match neither branch and the file stops growing.
      if (totalLines < maxFailureLines) {
        FileUtils.writeStringToFile("[" + now + "] Failed to send notification to vRealize Operations ("
            + vropsHost + ") resource " + resource.getResourceName() + ".\n\n", errorFile, true);
      } else if (totalLines == maxFailureLines) {
        FileUtils.writeStringToFile("(Additional errors were generated but only the top 1000 errors are shown here.)\n", errorFile, true);
      }
    } catch (Exception e) {
      logger.error("Failed to report send vRealize Opertaions notification failure", e);
    }
  }

  public static void reportSuccess() {
    logger.info("vRealize Operations notification was sent successfully");
  }

  public static String getErrors() {
    String errors = "";

    File errorFile = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.VROPS_ERROR_FILE_NAME);

    // A missing file and a read failure both yield the empty string.
    if (errorFile.exists()) {
      try {
        errors = FileUtils.getFileAsString(errorFile);
      } catch (Exception e) {
        logger.error("Exception reading vRealize Operations error file", e);
      }
    }

    return errors;
  }

  public static boolean resetErrors() {
    boolean success = true;

    File errorFile = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.VROPS_ERROR_FILE_NAME);

    if (errorFile.exists()) {
      // Delete the file
      try {
        // A false return from delete still counts as success if the file is gone anyway; when no
        // file exists, success stays true.
        success = errorFile.delete() || !errorFile.exists();
      } catch (Exception e) {
        logger.error("Error deleting the vRealize Operations error file", e);
        success = false;
      }
    }

    return success;
  }
}
