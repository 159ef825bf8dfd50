/*
 * Holds the CLI metadata for one command (path, description, target interface and method,
 * formatter, field mappings, format parameters and inputs) as a StructValue that can be checked
 * against a fixed struct definition. Scalar fields are written straight into the struct. The two
 * string-to-string maps and the input list are kept in separate fields, and only getDataValue
 * copies them into the struct. Code that reads the struct should therefore get it through
 * getDataValue after the last add call, or the map and input fields in it may not reflect those
 * additions.
 */
package com.vmware.vapi.services.cli;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.Message;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListDefinition;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringDefinition;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.builtin.DataValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CliCommandDetails {
    /**
     * Backing struct; the scalar setters and getters read and write it directly.
     */
    StructValue value;
    /**
     * Maps vAPI field names to CLI field names; written into value only by getDataValue.
     */
    DataValueMap fieldMap;
    DataValueMap formatParameters;
    /**
     * Input structs, each expected to match the CliCommandInput definition.
     */
    ListValue inputList;

    public CliCommandDetails() {
        fieldMap = new DataValueMap(StringDefinition.getInstance(), StringDefinition.getInstance());
        formatParameters = new DataValueMap(StringDefinition.getInstance(), StringDefinition.getInstance());
        inputList = new ListValue();

        this.value = getDefinition().newInstance();

    }

    public CliCommandDetails(StructValue value) {
        // Any struct that does not match getDefinition is rejected with a CoreException. On
        // success the two maps are rebuilt from their struct form and the input list is taken from
        // the "input" field.
        if (getDefinition().validInstanceOf(value)) {
            this.value = value;
            this.fieldMap = DataValueMap.fromStruct(value.getStruct("fieldMap"), StringDefinition.getInstance(), StringDefinition.getInstance());
            this.formatParameters = DataValueMap.fromStruct(value.getStruct("formatParameters"),StringDefinition.getInstance(), StringDefinition.getInstance());
            this.inputList = value.getList("input");
        } else {
            throw new CoreException(new Message("xxx.xxx", ""));
        }
    }

    /**
     * Gets the definition of the data structure
     *
     * @return StructDefinition
     *      Definition of the details of a CLI command
     */
    public static StructDefinition getDefinition() {
        // Built anew on each call; the keys here must match the keys used by the getters and
        // setters below and by the fromStruct calls in the constructor.
        Map<String, DataDefinition> fields = new HashMap<String, DataDefinition>();
        fields.put("path", new ListDefinition(StringDefinition.getInstance()));
        fields.put("description", StringDefinition.getInstance());
        fields.put("vapiInterface", StringDefinition.getInstance());
        fields.put("vapiMethod", StringDefinition.getInstance());
        fields.put("formatter", StringDefinition.getInstance());

        // One string-to-string map supplies the definition shared by the fieldMap and
        // formatParameters fields.
        DataValueMap strStrMap = new DataValueMap(StringDefinition.getInstance(), StringDefinition.getInstance());
        fields.put("fieldMap", strStrMap.getDefinition());
        fields.put("formatParameters", strStrMap.getDefinition());
        fields.put("input", new ListDefinition(CliCommandInput.getDefinition()));

        return new StructDefinition("CliCommandDetails", fields);
    }

    /**
     * @param path the path to set
     */
    public void setPath(List<String> path) {
        // Converts each string to a StringValue in order; an empty list stores an empty ListValue.
        ListValue pathList = new ListValue();
        for (String element : path) {
            pathList.add(new StringValue(element));
        }
        // Replaces any earlier path in full.
        this.value.setField("path", pathList);
    }

    /**
     * @return the path
     */
    public List<String> getPath() {
        ListValue pathList = this.value.getList("path");
        return pathList.getStringList();
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.value.setField("description", description);
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return this.value.getString("description");
    }

    /**
     * @param iface the iface to set
     */
    public void setVapiInterface(String iface) {
        this.value.setField("vapiInterface", iface);
    }

    /**
     * @return the vapi interface
     */
    public String getVapiInterface() {
        return this.value.getString("vapiInterface");
    }

    /**
     * @param method the method to set
     */
    public void setVapiMethod(String method) {
        this.value.setField("vapiMethod", method);
    }

    /**
     * @return the vapi method
     */
    public String getVapiMethod() {
        return this.value.getString("vapiMethod");
    }

    /**
     * @param formatter the formatter to set
     */
    public void setFormatter(String formatter) {
        this.value.setField("formatter", formatter);
    }

    public String getFormatter() {
        return this.value.getString("formatter");
    }

    /**
     * @param vapi the vAPI field name
     * @param field the field it maps to
     */
    public void addFieldMapping(String vapi, String field) {
        fieldMap.put(new StringValue(vapi), new StringValue(field));
    }

    /**
     * @return the field mappings
     */
    public Map<String, String> getFieldMap() {

        Map<String, String> out = new HashMap<String, String>();
        // Returns a new HashMap built from the toString form of each key and value, so changes to
        // the returned map do not reach fieldMap.
        for (DataValue v : fieldMap.keySet()) {
            out.put(v.toString(), fieldMap.get(v).toString());
        }
        return out;
    }

    public void addFormatParameter(String name, String value) {
        formatParameters.put(new StringValue(name), new StringValue(value));
    }

    public Map<String, String> getFormatParameters() {

        Map<String, String> out = new HashMap<String, String>();
        for (DataValue v : formatParameters.keySet()) {
            out.put(v.toString(), formatParameters.get(v).toString());
        }
        return out;
    }

    /**
     * @param input the input to add
     */
    public void addInput(CliCommandInput input) {
        // Stores the input's struct rather than the wrapper; no duplicate check happens here, and
        // CommandNode performs its checks before calling.
        inputList.add(input.getDataValue());
    }

    /**
     * @return the inputs
     */
    public List<CliCommandInput> getInputList() {
        // Wraps each stored element in a new CliCommandInput, which validates it again; an element
        // that is not a StructValue fails the cast.
        List<CliCommandInput> out = new ArrayList<CliCommandInput>(inputList.size());
        for (DataValue v : inputList) {
            out.add(new CliCommandInput((StructValue)v));
        }
        return out;
    }
    public StructValue getDataValue() {
        // Copies the separately held maps and input list into the struct before returning it, so
        // the returned struct reflects them as of this call.
        this.value.setField("fieldMap", fieldMap.getDataValue());
        this.value.setField("formatParameters", formatParameters.getDataValue());
        this.value.setField("input", inputList);
        return this.value;
    }

}
