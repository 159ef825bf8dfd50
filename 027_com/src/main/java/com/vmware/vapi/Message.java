/*
 * Pairs a message id with a String.format template and its argument strings. Equality and hashing
 * cover all three, comparing args by content, and toString renders the template with the args.
 */
package com.vmware.vapi;

import java.util.Arrays;
import java.util.Objects;

public class Message {
    private String id;
    private String defMsg;
    private String[] args;

    public Message(String id, String def, String... args) {
        this.id = id;
        this.defMsg = def;
        // The args array is stored without copying, and getArgs returns that same array.
        this.args = args;
    }

    public String getId() {
        return id;
    }

    public String getDefaultMessage() {
        return defMsg;
    }

    public String[] getArgs() {
        return args;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Message) {
            Message m = (Message) o;
            return (m.id.equals(this.id)) && m.defMsg.equals(this.defMsg)
                    && Arrays.equals(this.args, m.args);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, defMsg, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        // The Object[] cast spreads args as separate format arguments; e.g. template "Invalid URI
        // format '%s'" with args {"u"} yields Invalid URI format 'u'.
        return String.format(defMsg, (Object[]) args);
    }
}
