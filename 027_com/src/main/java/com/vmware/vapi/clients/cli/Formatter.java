/*
 * Contract for classes that print a method's output to a stream, given field labels and format
 * parameters.
 */
package com.vmware.vapi.clients.cli;

import com.vmware.vapi.data.DataValue;

import java.io.PrintStream;
import java.util.Map;

/**
 * Interface for data formatters.
 */
public interface Formatter {
    public void format(PrintStream out, DataValue data, Map<String, String> fieldMap, Map<String, String> formatParameters);
}
