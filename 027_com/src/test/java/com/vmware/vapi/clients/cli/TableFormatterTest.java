/*
 * Checks that the table formatter prints one structure row when both maps it is given are empty.
 * Because the field has no mapping, a note naming the field and the empty map comes first. After
 * it come the bare field name as the header, a dashed rule and the value.
 */
package com.vmware.vapi.clients.cli;

import static org.junit.Assert.assertEquals;

import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StructValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;

/**
 * The CLI prints a list of structures as a table.
 */
public class TableFormatterTest {

    @Test
    public void columnsWithoutPrettyNamesAreHeadedByFieldName() throws Exception {
        StructValue row = new StructValue("session");
        row.setField("user", "operator");
        ListValue rows = new ListValue();
        rows.add(row);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stream flushes on every write and encodes UTF-8, which matches the charset used to
        // decode the captured bytes below.
        new TableFormatter().format(new PrintStream(printed, true, "UTF-8"), rows,
                Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap());
        // The header "user" is padded to ten characters and sits above ten dashes. The empty
        // mapping map prints as {} in the note.
        assertEquals("Unable to find mapping for field 'user' in {}\nuser      \n----------\noperator \n",
                printed.toString("UTF-8"));
    }
}
