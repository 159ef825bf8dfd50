/*
 * Builds log-ready error text from exceptions. fail hands its context to failureMessage, which
 * prefixes "Error while " and appends exceptionDetails. exceptionDetails joins the class name, the
 * message, the SOAP-specific fields from customDetails and the full stack trace. explainException
 * is the short form: just the message, or the class name when the message is empty. All methods
 * are static and share no state.
 */
package com.vmware.log.forwarder.vsphere.utils;

import com.vmware.vim25.InvalidPropertyFaultMsg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class ExceptionUtils {

    /**
     * Logs the message at error level and returns the exception without throwing it, so callers
     * write "throw fail(...)".
     */
    public static RuntimeException fail(String context, Exception ex, Logger logger ) {
        String msg = failureMessage(context, ex);
        logger.error(msg);
        return new RuntimeException(msg);
    }

    /**
     * With a null exception the result is only the prefix and context, e.g. "Error while
     * connecting".
     */
    public static String failureMessage(String context, Exception ex) {
        StringBuilder s = new StringBuilder(2 * 1024);
        s.append("Error while ").append(context);
        if (ex != null) {
            s.append(": ").append(exceptionDetails(ex));
        }
        return s.toString();
    }

    /**
     * A null or empty message falls back to the class name, e.g.
     * "java.lang.IllegalStateException".
     */
    public static String explainException(Exception x) {
        String e = x.getMessage();
        if (StringUtils.isEmpty(e)) {
            e = x.getClass().getName();
        }
        return e;
    }

    public static String exceptionDetails(Exception x) {
        StringBuilder s = new StringBuilder(2 * 1024);
        // getMessage is appended directly, so an absent message prints as "null", and
        // customDetails is joined without a separator.
        s.append(x.getClass().getName())
                .append(" - ")
                .append(x.getMessage())
                .append(customDetails(x));
        StringWriter w = new StringWriter();
        // The printed trace starts with the exception's own toString line, so class and message
        // appear a second time.
        x.printStackTrace(new PrintWriter(w));
        s.append(w.toString());
        return s.toString();
    }

    /**
     * Only these two exception types produce details; any other type yields an empty string. Parts
     * are joined with "; ", e.g. "str=...; cod=...".
     */
    public static String customDetails(Exception x) {
        List<String> details = new LinkedList<>();
        if (x instanceof InvalidPropertyFaultMsg) {
            InvalidPropertyFaultMsg ipfm = (InvalidPropertyFaultMsg) x;
            details.add(ipfm.getFaultInfo().getName());
        } else if (x instanceof SOAPFaultException) {
            SOAPFault fault = ((SOAPFaultException) x).getFault();
            // Each fault getter has its own try, so an UnsupportedOperationException from one
            // getter skips only that field. Some getters throw it depending on the SOAP version.
            try {
                details.add("str=" + fault.getFaultString());
            } catch (UnsupportedOperationException ignored) {
            }
            try {
                details.add("cod=" + fault.getFaultCode());
            } catch (UnsupportedOperationException ignored) {
            }
            try {
                details.add("act=" + fault.getFaultActor());
            } catch (UnsupportedOperationException ignored) {
            }
            try {
                details.add("nod=" + fault.getFaultNode());
            } catch (UnsupportedOperationException ignored) {
            }
            try {
                details.add("rol=" + fault.getFaultRole());
            } catch (UnsupportedOperationException ignored) {
            }
            try {
                details.add("rea=" + fault.getFaultReasonText(Locale.US));
            } catch (UnsupportedOperationException ignored) {
            } catch (SOAPException soapException) {
                // A failure reading the reason text is kept as nested details in brackets rather
                // than dropped.
                details.add("xrea=[" + exceptionDetails(soapException) + "]");
            }
            try {
                if (fault.hasDetail()) {
                    int i = 0;
                    for (Iterator<?> it = fault.getDetail().getDetailEntries(); it.hasNext(); ) {
                        // Entries are numbered from zero in iteration order, e.g. "det[0]=...".
                        details.add("det[" + i++ + "]=" + it.next());
                    }
                }
            } catch (UnsupportedOperationException ignored) {
            }
        }
        return StringUtils.join(details, "; ");
    }
}
