/*
 * Turns a daemon validity period, given as two date strings, into the web API time format through
 * DateTimeUtils. The strings are parsed with a pattern of day name, month name, day, time, zone
 * and year, the layout Date.toString() produces. A failed parse is logged but does not throw.
 */
package com.vmware.loginsight.api.providers.certificate;

import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.daemon.protocol.commands.CertValidationPeriod;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Logger;

public class CertificateValidityPeriodResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = CustomLogger.getLogger(CertificateValidityPeriodResponse.class);

    private String from;
    private String until;

    public CertificateValidityPeriodResponse(CertValidationPeriod certValidationPeriod) {
        Date fromDate;
        Date untilDate;
        try {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe. It
            // uses the JVM's default locale, which decides which day and month names are accepted.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
            fromDate = sdf.parse(certValidationPeriod.fromDate);
            untilDate = sdf.parse(certValidationPeriod.untilDate);
            // Both parses run before either field is assigned, so if either date fails, from and
            // until both stay null.
            this.from = DateTimeUtils.formatWebApiTime(fromDate);
            this.until = DateTimeUtils.formatWebApiTime(untilDate);
        } catch (ParseException ex) {
            logger.error("Invalid certificate validity date. Failed to parse date.");
        }
    }

    public CertificateValidityPeriodResponse() {
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getUntil() {
        return until;
    }

    public void setUntil(String until) {
        this.until = until;
    }
}
