/*
 * Checks how CliDataValueGenerator turns a parsed command line into a method's input structure.
 * The helper builds a structure with a single field, names, whose type the caller gives. It
 * registers one CliCommandInput, parses the whole line and validates before reading the generated
 * value. One test fills a string field from a short option. The other fills an optional list from
 * a repeated long option, keeping the order given.
 */
package com.vmware.vapi.clients.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vapi.Status;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.ListDefinition;
import com.vmware.vapi.data.OptionalDefinition;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringDefinition;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.services.cli.CliCommandDetails;
import com.vmware.vapi.services.cli.CliCommandInput;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The CLI turns the options of a command line into the input structure of the command's method.
 */
public class CliDataValueGeneratorTest {

    /**
     * The definition types the structure's only field; the input maps an option onto it.
     */
    private static StructValue generate(DataDefinition fieldDef, CliCommandInput input, String line) {
        Map<String, DataDefinition> fields = new HashMap<String, DataDefinition>();
        fields.put("names", fieldDef);
        CliCommandDetails details = new CliCommandDetails();
        details.addInput(input);
        OptionParser options = new OptionParser();
        // The whole line is parsed, command words included.
        options.parse(line);
        CliDataValueGenerator generator = new CliDataValueGenerator(details,
                new StructDefinition("input", fields), options);
        // Validation runs before the value is read, and the status text explains any failure.
        Status status = generator.validateInput();
        assertTrue(status.toString(), status.success());
        return generator.getDataValue();
    }

    @Test
    public void shortOptionFillsItsField() {
        // A plain string field filled from the short form -n.
        StructValue input = generate(StringDefinition.getInstance(),
                new CliCommandInput("name", 'n', "names", "a name", "basic"), "vm show -n web");
        assertEquals("web", input.getString("names"));
    }

    @Test
    public void listOptionFillsOptionalList() {
        // The field is an optional list of strings, so the value must be unwrapped before it is
        // read.
        StructValue input = generate(new OptionalDefinition(new ListDefinition(StringDefinition.getInstance())),
                new CliCommandInput("name", 'n', "names", "names", "list"), "vm show --name web --name db");
        // The repeated --name values arrive as a list in command-line order.
        assertEquals(Arrays.asList("web", "db"),
                ((OptionalValue) input.getField("names")).getList().getStringList());
    }
}
