// Stand-in for com.vmware.vapi.data.ErrorValue, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

import com.vmware.vapi.Message;
import java.util.ArrayList;
import java.util.List;

/** An error reported by a method: a structure named after the error, its messages in field "messages". */
public class ErrorValue extends StructValue {
    static final String MESSAGES = "messages";
    static final String MESSAGE_STRUCT = "localizable_message";

    public ErrorValue(String name) {
        super(name);
    }

    public ErrorValue(String name, List<Message> messages) {
        super(name);
        ListValue list = new ListValue();
        for (Message m : messages) {
            StructValue msg = new StructValue(MESSAGE_STRUCT);
            msg.setField("id", new StringValue(m.getId()));
            msg.setField("default_message", new StringValue(m.getDefaultMessage()));
            ListValue args = new ListValue();
            if (m.getArgs() != null) {
                for (String arg : m.getArgs()) {
                    args.add(new StringValue(String.valueOf(arg)));
                }
            }
            msg.setField("args", args);
            list.add(msg);
        }
        setField(MESSAGES, list);
    }

    public List<Message> getMessages() {
        List<Message> result = new ArrayList<Message>();
        if (!hasField(MESSAGES) || !(getField(MESSAGES) instanceof ListValue)) {
            return result;
        }
        for (DataValue v : (ListValue) getField(MESSAGES)) {
            if (!(v instanceof StructValue)) {
                continue;
            }
            StructValue msg = (StructValue) v;
            List<String> args = new ArrayList<String>();
            if (msg.hasField("args") && msg.getField("args") instanceof ListValue) {
                for (DataValue a : (ListValue) msg.getField("args")) {
                    args.add(a instanceof StringValue ? ((StringValue) a).getValue() : String.valueOf(a));
                }
            }
            result.add(new Message(text(msg, "id"), text(msg, "default_message"),
                    args.toArray(new String[args.size()])));
        }
        return result;
    }

    private static String text(StructValue msg, String field) {
        return msg.hasField(field) && msg.getField(field) instanceof StringValue
                ? ((StringValue) msg.getField(field)).getValue() : "";
    }

    @Override
    public DataType getType() {
        return DataType.ERROR;
    }

    @Override
    public String toString() {
        return getName() + ": " + getMessages();
    }
}
