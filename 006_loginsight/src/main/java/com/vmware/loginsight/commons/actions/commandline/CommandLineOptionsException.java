/*
 * Checked exceptions for command-line failures. Each subtype marks a cause that callers can catch
 * on its own: a required option absent, a wrong count of positional tokens, or a value that does
 * not convert to the field's type. The base type carries any other parse problem or the help text.
 */
package com.vmware.loginsight.commons.actions.commandline;

public class CommandLineOptionsException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandLineOptionsException(Exception e) {
        super(e);
    }

    public CommandLineOptionsException(String message) {
        super(message);
    }

    /**
     * Thrown when a required option is absent, either by the parser or by CommandLineInstantiator.
     */
    public static class MissingOptionsException extends CommandLineOptionsException {
        private static final long serialVersionUID = 1L;

        public MissingOptionsException(Exception e) {
            super(e);
        }

        public MissingOptionsException(String message) {
            super(message);
        }
    }

    /**
     * Thrown before any field is set when the positional token count does not fit the declared
     * arguments.
     */
    public static class WrongNumberOfArgsException extends CommandLineOptionsException {
        private static final long serialVersionUID = 1L;

        public WrongNumberOfArgsException(Exception e) {
            super(e);
        }

        public WrongNumberOfArgsException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when an option value or argument token does not convert to its field's type.
     */
    public static class WrongTypeOfArgException extends CommandLineOptionsException {
        private static final long serialVersionUID = 1L;

        public WrongTypeOfArgException(Exception e) {
            super(e);
        }

        public WrongTypeOfArgException(String message) {
            super(message);
        }
    }

}
