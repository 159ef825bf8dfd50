package com.vmware.vapi.clients.cli;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.data.DataType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StructValue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This class takes a list of structures and prints them in a column format.
 * This Formatter understands several parameters:
 *
 * The fields used in the output are named "fields:<structId>" and should
 * evaluate to a comma-separated list of fields to show in the output.  The
 * fields must be named by their full field name.  For example, the structure
 * for the folder list:
 *
 * @code com.vmware.vcenter.Folder.Summary
 *
 * may be the shown in the following order:
 *
 * @code name,type,folder
 *
 * The field map is used to convert the vAPI underlying field name into a
 * pretty output name for the column header.
 *
 * If fields are not specified, then the output is simply emitted in the same
 * order as the structure returns it.  If a field required by the specified
 * field list is missing from the Structure, the missing field will be
 * displayed with a warning containing the underlying field name.
 *
 *
 * The other attribute is "show-header:<structId>" which can have the value
 * of true or false.  The header is displayed by default, but can be hidden if
 * desired.
 *
 * The other attribute is "header-line:<structId>" which can have the value
 * of true or false.  The header line is displayed by default, but can be
 * hidden if desired.
 *
 * There is currently an experimental parameter as well.  The wrap-last:
 * attribute simply tries to fit the last column in to the screen.  There is
 * currently no notion of max wrapping, or determination of any other
 * window size, so the screen width is assumed to be 80 columns.
 *
 * Particular care is taken to ensure that numeric types are right justified.
 *
 * By default, all columns are generously spaced with 2 spaces between them.
 *
 */
public class TableFormatter implements Formatter {

    @Override
    public void format(PrintStream out, DataValue output,
            Map<String, String> fieldMap, Map<String, String> params) {

        // Strip Optional wrapper
        // NOTE: This formatter does not support nested optionals
        if (output.getType() == DataType.OPTIONAL) {
            // Only one optional layer is removed. An unset optional stays OPTIONAL and is reported
            // as incompatible below.
            OptionalValue optVal = (OptionalValue) output;
            if (optVal.isSet()) {
                output = optVal.getValue();
            }
        }

        // Validate the incoming type is a listValue
        if (output.getType() != DataType.LIST) {
            out.println("Incompatible type for formatter, unable to display properly.");
            out.println(output);
            return;
        }
        ListValue list = (ListValue) output;
        // An empty list prints nothing, not even the header.
        if (list.isEmpty()) {
            // Done.
            return;
        }

        // Next the list is non-empty, but is it full of StructValues?
        DataValue firstElem = list.get(0);
        // Only the first element is type-checked here. Later non-structures stop both loops at the
        // first one found.
        if (firstElem.getType() != DataType.STRUCTURE) {
            out.println("Incompatible type for formatter, expected a list of "
                    + "structures, but got: " + firstElem.getType().toString());
            out.println(output);
            return;
        }

        // The first structure's name selects every per-struct parameter and the default column
        // order for the whole table.
        StructValue content = (StructValue) firstElem;

        // Get the order of the fields to print. If not specified, get 'em all.
        List<String> order = null;
        if (params.containsKey("fields:" + content.getName())) {
            order =
                    Arrays.asList(params.get("fields:" + content.getName())
                            .split(","));
        }
        else {
            order = new ArrayList<String>(content.getFieldNames().size());
            order.addAll(content.getFieldNames());
        }

        // Only a structure with no fields reaches this, since an explicit list always splits into
        // at least one entry.
        if (order.size() < 1) {
            return;
        }

        // By default, show a pretty header
        boolean showHeader = true;
        if (params.containsKey("show-header:" + content.getName())) {
            // Any value other than exactly "true" hides the header; the same applies to the next
            // two flags.
            showHeader =
                    params.get("show-header:" + content.getName()).equals(
                            "true");
        }

        // By default, Show a nice header underline
        boolean headerLine = true;
        if (params.containsKey("header-line:" + content.getName())) {
            headerLine =
                    params.get("header-line:" + content.getName()).equals(
                            "true");
        }

        // By default, we try to wrap long lines (on the last column)
        boolean wrapLast = true;
        if (params.containsKey("wrap-last:" + content.getName())) {
            wrapLast =
                    params.get("wrap-last:" + content.getName()).equals("true");
        }

        // The screen width is assumed to be 80 columns
        int terminalWidth = 80;
        // Wrapping is only attempted when at least this many columns remain for the last column.
        int minIndent = 20;

        // Iterate over the list twice.  Once to compute the column widths and
        // once to
        // to print the results.

        Map<String, Integer> columnWidths = new HashMap<String, Integer>();

        // find the column width from the header
        for (String field : order) {
            String fieldHeader = fieldMap.get(field);
            if (fieldHeader == null) {
                out.println("Unable to find mapping for field '" + field
                        + "' in " + fieldMap);
                fieldHeader = field;
            }
            // Use the length of the field name
            columnWidths.put(field, fieldHeader.length() + 2);
        }

        // find the column width from the list
        for (DataValue entry : list) {

            if (entry.getType() != DataType.STRUCTURE) {
                out
                        .println("Invalid type found in List.  Expected Structure, but got "
                                + entry.getType().toString());
                break;
            }

            StructValue curr = (StructValue) entry;
            for (String field : order) {
                String formatted = "";
                try {
                    DataValue v = curr.getField(field);
                    if (v != null) {
                        formatted = v.toString();
                    }
                    else {
                        formatted = "Unknown vAPI field name " + field;
                    }
                }
                catch (CoreException ex) {
                    formatted = "Error: " + ex.getMessage();
                }
                // Final width is the widest of the header and every cell text, plus 2. A header
                // "Name" (6) and a value "datastore1" (12) give 12. The same placeholder and error
                // text as the print loop are measured, so padding matches.
                columnWidths.put(field,
                        Math.max(formatted.length() + 2, columnWidths.get(field)));
            }
        }

        String lastColumn = "";
        if (order.size() > 1) {
            lastColumn = order.get(order.size() - 1);
        }
        else if (order.size() == 1) {
            lastColumn = order.get(0);
        }

        int wrapIndent = 0;
        if (wrapLast) {
            wrapIndent = 0;
            // Verify that all of the columns except the last will fit in the
            // current window
            // Compute the indentation amount
            for (String field : order) {
                // A field equal to the last column's name is excluded here even if it also appears
                // earlier in the order.
                if (!field.equals(lastColumn)) {
                    wrapIndent += columnWidths.get(field);
                }
            }

            // If the other columns, or the other columns plus the last header, exceed 80, wrapped
            // lines start at column 0. For widths 12 and 10 the indent is 22, leaving 58 columns.
            if (wrapIndent > terminalWidth
                    || wrapIndent + fieldMap.getOrDefault(lastColumn, lastColumn).length()
                            > terminalWidth) {
                wrapIndent = 0;
            }
        }

        if (showHeader) {
            // First print the headers
            String line = "";
            for (String field : order) {
                line +=
                        String.format("%-" + columnWidths.get(field) + "s",
                                fieldMap.getOrDefault(field, field));
            }

            out.println(line);

            if (headerLine) {
                // The underline matches the header line's full length, including trailing padding.
                char[] lineBuf = new char[line.length()];
                for (int i = 0; i < lineBuf.length; i++) {
                    lineBuf[i] = '-';
                }
                out.println(new String(lineBuf));
            }
        }
        // Now print the list
        for (DataValue entry : list) {

            if (entry.getType() != DataType.STRUCTURE) {
                out
                        .println("Invalid type found in List.  Expected Structure, but got "
                                + entry.getType().toString());
                break;
            }

            StructValue curr = (StructValue) entry;
            String line = "";

            for (String field : order) {
                try {
                    DataValue v = curr.getField(field);
                    if (v == null) {
                        // Missing field, show the same warning used for the width
                        line +=
                                String.format("%-" + columnWidths.get(field) + "s",
                                        "Unknown vAPI field name " + field);
                        continue;
                    }
                    DataType type = v.getType();
                    // Numbers are right-justified and never wrapped.
                    if (type == DataType.INTEGER || type == DataType.DOUBLE) {
                        // Right justify integers and numerical types
                        line +=
                                String.format("%" + columnWidths.get(field) + "s",
                                        v.toString());
                    }
                    else {
                        String currLine =
                                String.format("%-" + columnWidths.get(field) + "s",
                                        v.toString());
                        // Only non-numeric text in the last column is wrapped, and only when at
                        // least minIndent columns remain.
                        if (wrapLast && (terminalWidth - wrapIndent) >= minIndent && field
                                .equals(lastColumn)) {
                            // Try to split the String into multiple lines
                            String[] words = currLine.split(" ");
                            int lineLen = terminalWidth - wrapIndent;

                            int currLen = 0;
                            for (String word : words) {
                                // The length count covers only the last column's text. A word
                                // longer than lineLen still goes on a line by itself and runs past
                                // it.
                                if (currLen + word.length() + 1 <= lineLen) {
                                    line += word + " ";
                                    currLen += word.length() + 1;
                                }
                                else {
                                    line += "\n";
                                    // Continuation lines are indented by wrapIndent so they sit
                                    // under the last column.
                                    line += getIndent(wrapIndent);
                                    line += word + " ";
                                    currLen = word.length() + 1;
                                }
                            }
                        }
                        else {
                            // Left justify everything else
                            line += currLine;
                        }
                    }
                }
                catch (CoreException ex) {
                    line +=
                            String.format("%-" + columnWidths.get(field) + "s",
                                    "Error: " + ex.getMessage());
                }
            }

            out.println(line);
        }
    }

    /**
     * The argument is a raw count of spaces, unlike SimpleFormatter's three spaces per level.
     */
    private String getIndent(int chars) {
        char[] data = new char[chars];
        for (int i = 0; i < data.length; i++) {
            data[i] = ' ';
        }
        return new String(data);
    }
}
