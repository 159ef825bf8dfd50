/*
 * Represents one input of a CLI command (its long name, one-character short name, the vAPI field
 * it feeds, a description and a type) as a StructValue with five string fields. One constructor
 * builds the struct from individual values. The other accepts an existing struct only if it
 * matches getDefinition. getDataValue returns that same struct so CliCommandDetails can store it
 * in its input list.
 */
package com.vmware.vapi.services.cli;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.Message;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringDefinition;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CliCommandInput {
    static Logger logger = Logger.getLogger(CliNode.class);
    private StructValue value;

    /**
     * @param name
     * @param shortName
     * @param vapiField
     * @param description
     * @param type
     */
    public CliCommandInput(String name, char shortName, String vapiField,
            String description, String type) {
        this.value = getDefinition().newInstance();
        this.value.setField("name", name);
        // The char is stored as a one-character string, so 'v' becomes "v"; getShortName reverses
        // this.
        this.value.setField("shortName",shortName+"");
        this.value.setField("vapiField",vapiField);
        this.value.setField("description",description);
        this.value.setField("type",type);

        logger.debug("Done creating a CliCommandInput "+value.toString()+" '"+description+"'");
    }

    public CliCommandInput(StructValue value) {
        // A struct that fails validation raises CoreException instead of being stored.
        if (getDefinition().validInstanceOf(value)) {
            this.value = value;
        } else {
            throw new CoreException(new Message("xxx.xxx", ""));
        }
    }

    /**
     * Gets the definition of the data structure
     *
     * @return StructDefinition
     *      Definition of a command input
     */
    public static StructDefinition getDefinition() {
        Map<String, DataDefinition> fields = new HashMap<String, DataDefinition>();
        fields.put("name",        StringDefinition.getInstance());
        fields.put("shortName",   StringDefinition.getInstance());
        fields.put("vapiField",   StringDefinition.getInstance());
        fields.put("description", StringDefinition.getInstance());
        fields.put("type",        StringDefinition.getInstance());

        return new StructDefinition("CommandInput", fields);
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.value.getString("name");
    }

    /**
     * @return the shortName
     */
    public char getShortName() {
        // Returns '\0' when the stored string is null or not exactly one character long, for
        // example "" or "vv". CommandNode treats '\0' as meaning no short name.
        String sName = this.value.getString("shortName");
        if (sName != null  && sName.length() == 1) {
            return sName.charAt(0);
        }
        return '\0';
    }

    /**
     * @return the vapiField
     */
    public String getVapiField() {
        return this.value.getString("vapiField");
    }

    /**
     * @return the description
     */
    public String getDescription() {
        logger.debug("Tring to get Description "+this.value.toString());
        return this.value.getString("description");
    }

    /**
     * @return the type
     */
    public String getType() {
        return this.value.getString("type");
    }

    public DataValue getDataValue() {
        // Returns the backing struct itself rather than a new one.
        return this.value;
    }

}
