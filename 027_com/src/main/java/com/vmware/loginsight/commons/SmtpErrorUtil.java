/*
 * Records failed e-mail dispatches in a capped text file under the projects root, and lets callers
 * read or delete that file. setSmtpError logs the failure and appends a two-line entry with the
 * local timestamp, the recipients, the subject and the chained exception messages. getSmtpErrors
 * returns the file's text, and resetSmtpErrors removes the file.
 */
package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.Logger;

public class SmtpErrorUtil {
	protected static final Logger logger = CustomLogger.getLogger(SmtpErrorUtil.class);
	
	public static final int MAX_FAILURES_TO_RECORD = 1000;
	public static final int LINES_PER_FAILURE = 2;
	public static final String SMTP_ERROR_SUCCESS = "SMTP_OK";
	
	public static void setSmtpError(String token, String csvTo, String subject, Exception exception)
	{
		logger.error("E-mail (with token=" + token + ") was not dispatched to the configured SMTP server", exception);
		StringBuilder sb = new StringBuilder();
		sb.append(exception.getMessage());
		// Every cause's message is appended, joined by "; ", so the reason shows the whole chain.
		Throwable t = exception.getCause();
		while (t != null) {
			sb.append("; " + t.getMessage());
			t = t.getCause();
		}
		String reason = sb.toString();

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		Calendar cal = Calendar.getInstance();
		String now = dateFormat.format(cal.getTime());

		try {
			File errorFile = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.SMTP_ERROR_FILE_NAME);
			int totalLines = FileUtils.getTotalLines(errorFile);
			int maxFailureLines = MAX_FAILURES_TO_RECORD * LINES_PER_FAILURE;
			// The cap is 1000 × 2 = 2000 lines. At exactly 2000 lines the notice below is appended
			// once, making 2001 lines, and after that neither branch writes.
			if (totalLines < maxFailureLines) {
				// Newlines become spaces so each entry is one text line plus a blank line, which
				// matches LINES_PER_FAILURE.
				FileUtils.writeStringToFile("[" + now + "] Failed to send e-mail to " + csvTo.replace('\n', ' ') + " with subject \"" + subject.replace('\n', ' ') + "\". Reason: " + reason.replace('\n', ' ') + ".\n\n", errorFile, true);
			} else if (totalLines == maxFailureLines) {
				FileUtils.writeStringToFile("(Additional errors were generated but only the top 1000 errors are shown here.)\n", errorFile, true);
			}
		} catch (Exception e) {
			logger.error("Failed to report send e-mail failure", e);
		}
	}

	public static void reportSmtpSuccess(String token)
	{
		logger.info("E-mail (with token=" + token + ") was successfully dispatched to the configured SMTP server");
	}

	public static String getSmtpErrors()
	{
		// The result stays empty when the file is absent or cannot be read.
		String errors = "";
		File errorFile = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.SMTP_ERROR_FILE_NAME);
		if (errorFile.exists()) {
			try {
				errors = FileUtils.getFileAsString(errorFile);
			} catch (Exception e) {
				logger.error("Exception reading SMTP error file", e);
			}
		}
		return errors;
	}

	public static boolean resetSmtpErrors()
	{
		// The result is true when there is no file to delete, and false only when deletion fails.
		boolean success = true;
		File errorFile = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.SMTP_ERROR_FILE_NAME);
		if (errorFile.exists()) {
			try {
				success = errorFile.delete();
			} catch (Exception e) {
				logger.error("Error deleting the SMTP error file", e);
				success = false;
			}
		}
		return success;
	}
}
