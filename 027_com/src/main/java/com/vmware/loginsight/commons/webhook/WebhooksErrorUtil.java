/*
 * Records webhook delivery failures in an error file under the projects root, and lets callers
 * read or delete that file. setError masks a URL password, logs a generic error, and appends a
 * timestamped entry while the file is below its line limit, adding one overflow notice when the
 * limit is reached exactly. getErrors returns the file text, or an empty string if it is absent or
 * unreadable, and resetErrors deletes it so recording restarts. Failures in these file operations
 * are logged rather than thrown.
 */
package com.vmware.loginsight.commons.webhook;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.logging.log4j.Logger;

public class WebhooksErrorUtil {

	protected static final Logger logger = CustomLogger.getLogger(WebhooksErrorUtil.class);

	public static final int MAX_FAILURES_TO_RECORD = 1000;
	public static final int LINES_PER_FAILURE = 2;
	public static final String WEBHOOKS_ERROR_SUCCESS = "WEBHOOKS_OK";
	
	private static String hidePasswordFromUrl(String url) {
		String protocolDelimiter = "://";
		int protocolStart = url.indexOf(protocolDelimiter);
		if (protocolStart == -1) { 
			return url; 
		} 
		
		int protocolEnd = protocolStart + protocolDelimiter.length();
		if (protocolEnd >= url.length()) { 
			return url; 
		}

		// indexOf gives -1 when no ':' follows, so passwordStart is 0 exactly in that case.
		int passwordStart = url.indexOf(':', protocolEnd) + 1;
		if (passwordStart == 0 || passwordStart >= url.length()) { 
			return url; 
		}
		
		int passwordEnd = url.indexOf('@', passwordStart);
		if (passwordEnd == -1 || passwordEnd >= url.length()) { 
			return url; 
		}
		
		// Everything up to the password and everything from the '@' through the end of the URL is kept.
		// The password is replaced by the same number of '*' characters.
		char[] passwordReplacerArr = new char[passwordEnd - passwordStart];
		Arrays.fill(passwordReplacerArr, '*');
		String passwordReplacer = new String(passwordReplacerArr);
				
		return url.substring(0, passwordStart) + passwordReplacer + url.substring(passwordEnd);
	}
	
	public static void setError(String url, String reason) {

		// Only the masked URL reaches the error file.
		url = hidePasswordFromUrl(url);

		String errorMessage = "HTTP Post notification was not sent to the configured webhook URL, see runtime.log for details";
		
		logger.error(errorMessage);

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		Calendar cal = Calendar.getInstance();
 		String now = dateFormat.format(cal.getTime());
		
		try {
			File errorFile = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.WEBHOOKS_ERROR_FILE_NAME);
			
			int totalLines = FileUtils.getTotalLines(errorFile);
			
			// Each entry is one text line plus a blank line, matching LINES_PER_FAILURE, so 1000
			// entries fill the 2000-line limit.
			if (totalLines < (MAX_FAILURES_TO_RECORD * LINES_PER_FAILURE)) {
				FileUtils.writeStringToFile("[" + now + "] Failed to send HTTP Post notification to the following URL '" + url + "', reason: " + reason + "\n\n", errorFile, true);
			} else if (totalLines == (MAX_FAILURES_TO_RECORD * LINES_PER_FAILURE)) {
				FileUtils.writeStringToFile("(Additional errors were generated but only the top " + WebhooksErrorUtil.MAX_FAILURES_TO_RECORD + " errors are shown here.)\n", errorFile, true);
			}
		} catch (Exception e) {
			logger.error("Failed to report send webhook notification failure", e);
		}
	}
	
	public static void reportSuccess() {
		logger.info("Webhook notification was sent successfully");
	}
	
	public static String getErrors() {
		String errors = "";
		
		File errorFile = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.WEBHOOKS_ERROR_FILE_NAME);
		
		if (errorFile.exists()) {
			try {
				errors = FileUtils.getFileAsString(errorFile);
			} catch (Exception e) {
				logger.error("Exception reading webhooks error file", e);
			}
		}		
		return errors;
	}
	
	public static boolean resetErrors() {
		boolean success = true;
		
		File errorFile =  FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.WEBHOOKS_ERROR_FILE_NAME);
		if (errorFile.exists()) {
			try {
				// delete returns false if the file remains, and that is passed back to the caller;
				// an absent file counts as success.
				success = errorFile.delete();
			} catch (Exception e) {
				logger.error("Error deleting the webhooks error file", e);
				success = false;
			}
		}
		
		return success;
	}
}
