/*
 * Lists the one-argument field functions, of which FIELD_EXISTS is the only one.
 */
package com.vmware.loginsight.piql;

public enum Function1 {
    FIELD_EXISTS;

    @Override
    public String toString() {
        switch (this) {
        case FIELD_EXISTS:
            return "FIELD_EXISTS";
        }

        // The switch is not an exhaustive expression for the compiler, so a final return is
        // required; with the single constant it is never reached.
        return "UNKNOWN";
    }
}
