/*
 * Signals a failure while handling a scheduled report, and can carry the report itself. The
 * constructor that takes a report passes a fixed generic text to the superclass but keeps the
 * caller's text, which getMessage returns in preference.
 */
package com.vmware.loginsight.scheduled;

import com.vmware.loginsight.commons.scheduledreports.ScheduledReport;

public class ScheduledReportException extends Exception
{
    /**
     * Null unless the report-taking constructor was used.
     */
    private ScheduledReport scheduledReport;
    private String message;


    public ScheduledReport getScheduledReport() {
        return scheduledReport;
    }

    @Override
    public String getMessage() {
        return message != null ? message : super.getMessage();
    }

    public ScheduledReportException(String message) {
        super(message);
    }

    public ScheduledReportException(Throwable cause) {
        super(cause);
    }

    public ScheduledReportException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScheduledReportException(ScheduledReport scheduledReport, String message) {
        super("Scheduled report generation failed.");
        this.scheduledReport = scheduledReport;
        this.message = message;
    }
}
