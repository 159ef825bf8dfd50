package com.vmware.vapi;

import com.vmware.vapi.data.ErrorValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Status that can contain errors and warnings. A status with no errors is considered
 * successful, the presence of any errors will set unsuccessful.
 *
 */
public class Status {

    /**
     * Singleton instance of a status representing the zero or more warnings
     * and zero errors. Operations on this status has no effect.
     */
    public static Status OK = new OkStatus();

    /**
     * Only this list decides success(); warnings never make a status unsuccessful.
     */
    private List<ErrorValue> errors = new LinkedList<ErrorValue>();
    private List<Message> warnings = new LinkedList<Message>();

    /**
     * Get the errors in the status.
     *
     * @return a list of the errors.
     */
    public List<ErrorValue> getErrors() {
        // Read-only view, so errors can only be added through addError, which OkStatus turns into
        // a no-op. Later additions still show through the view.
        return Collections.unmodifiableList(this.errors);
    }

    /**
     * Adds an error to the status. Assumes a root cause.
     *
     * @deprecated Use the method which takes a ValueError instead
     * @param msg the error message
     */
    @Deprecated
    public void addError(Message msg) {
        // Each call wraps the message under the fixed name "java.legacy.error". Calling twice adds
        // two separate errors.
        ErrorValue value = new ErrorValue(
                "java.legacy.error",
                Arrays.asList(msg));

        this.errors.add(value);
    }

    /**
     * Adds an error due to another error, e.g. as reported by a remote server. The causing
     * error is provided as an argument to add given error as a follow-on error.
     *
     * @deprecated Use the method which takes a ValueError instead
     * @param msg the error message
     * @param status causing status
     */
    @Deprecated
    public void addError(Message msg, Status status) {
        // Only msg is recorded; the status argument is not read here.
        addError(msg);
    }

    /**
     * Adds an error to the status.
     *
     * @param value Error to be added to status
     */
    public void addError(ErrorValue value) {
        this.errors.add(value);
    }

    /**
     * Gets the warnings.
     *
     * @return a list of the warnings.
     */
    public List<Message> getWarnings() {
        return Collections.unmodifiableList(this.warnings);
    }

    /**
     * Adds a warning to the status.
     *
     * @param msg warning message.
     */
    public void addWarning(Message msg) {
        this.warnings.add(msg);
    }

    /**
     * Get the success status of the status. This is given by number of errors.
     *
     * @return 'true' if there are no errors, and 'false' if there is one or more errors.
     */
    public boolean success() {
        int errorCount = this.errors.size();
        return errorCount == 0;
    }


    /**
     * Compares status for equality of its attributes.
     *
     * @param o
     * @return true if both errors and warnings equal
     */
    @Override
    public boolean equals(Object o) {
        // Compares list contents only, so a new Status with no errors or warnings equals
        // Status.OK.
        if (o instanceof Status) {
            Status s = (Status) o;
            return
                this.errors.equals(s.errors)
                && this.warnings.equals(s.warnings);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 31 * this.errors.hashCode() + this.warnings.hashCode();
    }

    /**
     * Get a printable presentation.
     *
     * @return the printable presentation
     */
    @Override
    public String toString() {
        return toString("");
    }

    /**
     * Get a printable presentation prefixed with a prefix.
     *
     * @param prefix prefix
     * @return the printable presentation
     */
    public String toString(String prefix) {
        StringBuffer buf = new StringBuffer();
        // Errors are printed before warnings. The prefix goes only on the section headers, not on
        // each entry.
        if (this.errors.size() > 0) {
            buf.append(prefix).append("ERRORS: \n");
            for (ErrorValue e: this.errors) {
                buf.append(e.toString());
                buf.append("\n");
            }
        }
        if (this.warnings.size() > 0) {
            buf.append(prefix).append("WARNINGS: \n");
            for (Message m: this.warnings) {
                buf.append(m.toString());
                buf.append("\n");
            }
        }
        // For an empty status, toString("  ") gives "  (OK)".
        if (this.errors.size() == 0 && this.warnings.size() == 0) {
            buf.append(prefix).append("(OK)");
        }
        return buf.toString();
    }

    /**
     * Implementation of the singleton Ok status.
     *
     */
    private static class OkStatus extends Status {

        /**
         * These no-ops keep the shared OK instance empty, so success() and equals stay fixed for
         * every caller.
         */
        @Deprecated
        @Override
        public void addError(Message msg) {

        }
        @Deprecated
        @Override
        public void addError(Message msg, Status status) {

        }
        @Override
        public void addError(ErrorValue error) {

        }
        @Override
        public void addWarning(Message msg) {

        }

        @Override
        public boolean success() {
            return true;
        }
    }
}
