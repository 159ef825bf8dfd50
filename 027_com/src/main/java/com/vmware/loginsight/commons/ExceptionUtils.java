package com.vmware.loginsight.commons;

import java.util.ArrayList;
import java.util.List;

public class ExceptionUtils {
    /**
    * Returns the stack trace of the given throwable as a string.
    * @see org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(Throwable throwable)
    */
    public static String getStackTrace(Throwable t) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
    }

    /**
     * For shadowing org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(Throwable throwable)
     * @see org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(Throwable throwable)
     */
    public static String getRootCauseMessage(Throwable t) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(t);
    }

    /**
     * For use due to limitation of org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(Throwable throwable) which tends to swallow summary of exception messages
     * @return First exception message in the exceptions stack trace which has a valid message string
     */
    public static String getFirstErrorMessage(Throwable t) {
        // The list holds t first and then its causes, each throwable once. A null t gives an empty
        // list, so the result is "".
        List<Throwable> causes = org.apache.commons.lang3.exception.ExceptionUtils.getThrowableList(t);

        for (Throwable c : causes) {
            if (c != null && StringUtils.notEmpty(c.getMessage())) {
                // The emptiness check uses the raw message. The returned text has the short class
                // name in front, e.g. "IOException: disk full".
                return org.apache.commons.lang3.exception.ExceptionUtils.getMessage(c);
            }
        }

        return "";
    }

    /**
     * Finds the first throwable in the exception chain that is of the given type or a subclass of it.
     *
     * @param t The throwable to inspect, may be null.
     * @return The first throwable in the chain that matches the specified type, or null if none matches.
     */
    public static Throwable getCauseOfType(Throwable t, Class clazz) {
        Throwable causeOfType = null;

        // indexOfType also matches subclasses. It returns -1 when nothing matches or t is null,
        // and then null is returned.
        int indexOfCause = org.apache.commons.lang3.exception.ExceptionUtils.indexOfType(t, clazz);
        if (indexOfCause >= 0) {
            causeOfType = org.apache.commons.lang3.exception.ExceptionUtils.getThrowables(t)[indexOfCause];
        }
        return causeOfType;
    }

    /**
     * Collects the messages of the passed throwable's cause chain.
     * Eliminates consecutive duplicate messages and empty messages.
     * @return A list of all valid, non-duplicate exception messages in the passed throwable's stack trace
     */
    public static List<String> getErrorMessages(Throwable t) {
        List<Throwable> causes = org.apache.commons.lang3.exception.ExceptionUtils.getThrowableList(t);
        List<String> messages = new ArrayList<String>();
        String lastMessage = null;

        for (Throwable c : causes) {
            if (c != null) {
                String m = c.getMessage();

                if (StringUtils.notEmpty(m)) {
                    // Duplicates are detected on the raw message, ignoring case, against the last
                    // kept one only. "a" followed by "A" collapses, but "a", "b", "a" keeps all
                    // three. The stored text carries the class-name prefix.
                    if ((lastMessage == null) || !lastMessage.equalsIgnoreCase(m)) {
                        messages.add(org.apache.commons.lang3.exception.ExceptionUtils.getMessage(c));
                        lastMessage = m;
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Checks whether exception is caused by an exception of the specified class.
     * @return true if exception is caused by the specified exception class, otherwise false
     */
    public static boolean isCaused(Throwable t, Class<?> exceptionClass) {
        if (t == null) {
            return false;
        }
        // t itself counts, and so do subclasses of exceptionClass.
        if (exceptionClass.isAssignableFrom(t.getClass())) {
            return true;
        }
        // The recursion follows getCause until it is null.
        return isCaused(t.getCause(), exceptionClass);
    }

    /**
     * Casts Throwable to Exception, creates a wrapper Exception for another Throwable types like Error.
     */
    public static Exception asException(Throwable t) {
        // Non-Exception throwables such as Error are wrapped with t as the cause, so the original
        // stays reachable.
        return (t instanceof Exception) ? (Exception)t : new Exception(t);
    }

    /**
     * Creates a new exception and then strips off the first two lines (the exception itself and this method's frame).
     */
    public static String getStackTraceForLogging() {
        String fullStack = getStackTrace(new Exception());
        // This skips the "java.lang.Exception" line and this method's own frame. The result starts
        // with the newline before the caller's frame.
        return fullStack.substring(fullStack.indexOf("\n", fullStack.indexOf("\n") + 1));
    }

}
