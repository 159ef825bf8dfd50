/*
 * A command leaf of the CLI tree. It carries a CliCommandDetails record holding its target vAPI
 * interface and method, formatter, field mappings, format parameters and inputs. Inputs are added
 * through addInputParameter, which rejects conflicts with existing inputs and unknown types before
 * storing them. getCommandDetails writes the node's current tree path into the record each time it
 * is called.
 */
package com.vmware.vapi.services.cli;

import org.apache.log4j.Logger;

public class CommandNode extends CliNode {
    private static Logger logger = Logger.getLogger(CommandNode.class);
    private CliCommandDetails details;

    protected CommandNode(String name, String description, 
            String vapiInterface, String vapiMethod, String source) {
        super(name, CliNode.CliNodeType.COMMAND, description, source);

        details = new CliCommandDetails();
        details.setVapiInterface(vapiInterface);
        details.setVapiMethod(vapiMethod);
        details.setDescription(description);
    }

    public void setFormatter(String formatter) {
        details.setFormatter(formatter);
    }

    public void addFieldMapping(String vapi, String field) {
        details.addFieldMapping(vapi, field);
    }

    public void addFormattingParam(String key, String value) {
        details.addFormatParameter(key, value);
    }

    public CliCommandDetails getCommandDetails() {
        // The node has no parent until addChild attaches it, so the path cannot be fixed in the
        // constructor and is refreshed here on every call.
        details.setPath(getPath());
        return details;
    }

    /**
     * Add a command input to the list. Returns true if successful
     *
     * @param name String
     * @param shortName char
     * @param vapiField String
     * @param description String
     * @param type String
     * @return boolean
     */
    public boolean addInputParameter(String name, char shortName,
            String vapiField, String description, String type) {
        boolean good = true;
        // Compares against each stored input and stops at the first one that conflicts. For
        // example, with an input "name"/'n'/"vmName" already stored, adding "count"/'n'/"num"
        // fails on the short name.
        for (CliCommandInput i : details.getInputList()) {
            if (name.equals(i.getName())) {
                good = false;
                logger.error("Duplicate paramter name '" + name
                                 + "' detected for command " + getPathString('.') + " in file "
                                 + getSource());
            }
            // A short name of '\0' means none, so several inputs may all lack one without
            // conflict.
            if (shortName != '\0' && shortName == i.getShortName()) {
                good = false;
                logger.error("Duplicate short name '" + shortName
                                 + "' detected for command " + getPathString('.')
                                 + " in file " + getSource());
            }
            if (vapiField.equals(i.getVapiField())) {
                good = false;
                logger.error("Duplicate mapping to vapiField '" + vapiField
                                 + "' detected for command " + getPathString('.') + " in file "
                                 + getSource());
            }

            if (!good)
                break;
        }

        // The type check runs even after a duplicate was found, so both problems get logged.
        if (!type.equals("basic") && !type.equals("password") &&
            !type.equals("flag") && !type.equals("list")) {
            good = false;
            logger.error("Error registering command " + getPathString('.') +
                    ", input field '" + name + "' has an invalid type '" +
                    type + "'");
        }

        // Only an input that passes every check is stored, and the return value tells the caller
        // whether it was.
        if (good) {
            details.addInput(new CliCommandInput(name, shortName, vapiField,
                    description, type));
        }
        return good;
    }

    @Override
    public String toString() {
        String tmp = "";

        tmp += "CommandNode=> path: '" + getPathString('/') + "' type: "
                + getTypeString() + " description: " + getDescription() + "\n";
        tmp += "    Formatter: " + details.getFormatter() + "\n";
        tmp += "    FieldMap : " + details.getFieldMap() + "\n";
        tmp += "    ParamMap : " + details.getFormatParameters() + "\n";
        for (CliCommandInput i : details.getInputList()) {
            tmp += "    Input : " + i.getName() + "|" + i.getShortName() + " => "
                + i.getVapiField() + " type : " + i.getType() 
                + " -- " + i.getDescription() + "\n";
        }
        return tmp;
    }

}
