/*
 * Adapts a LogMessage into an ExecContext so that expression evaluation can look up variables by
 * name against one message at a time. setMessage copies the message into a private snapshot whose
 * fields map ignores key case, and getNamedVarVal reads only from that snapshot, so setMessage
 * must run before any lookup.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.expr.ExecContext;
import com.vmware.loginsight.commons.expr.NumericVal;
import com.vmware.loginsight.commons.expr.StringVal;
import com.vmware.loginsight.commons.expr.UndefinedValue;
import com.vmware.loginsight.commons.expr.VarDoesNotExist;
import com.vmware.loginsight.commons.expr.VarValue;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class MessageFilter implements ExecContext {

    private InternalLogMessage msg;
    public static final String TEXT_FIELD_NAME = "text";

    /**
     * Snapshot of the message taken at setMessage time; each construction marks one meter, and a
     * second meter counts the snapshots that carry a fields map.
     */
    private class InternalLogMessage {
        public long timestamp;
        public String originalText;
        public CaseInsensitiveMap fields;

        InternalLogMessage(LogMessage lm) {
            timestamp = lm.timestamp;
            originalText = lm.originalText;
            // Copying into a CaseInsensitiveMap lets a lookup for "Host" find a field stored as
            // "host"; a null fields map stays null rather than becoming empty.
            fields = lm.fields != null ? new CaseInsensitiveMap(lm.fields) : null;
            MessageFilterStats.internalLogMessage.mark();
            if (fields != null) {
                MessageFilterStats.mapOfCaseInsensitiveFields.mark();
            }
        }
    }

    public void setMessage(LogMessage msg) {
        this.msg = new InternalLogMessage(msg);
    }

    public CaseInsensitiveMap getInternalFields() {
        return msg.fields;
    }

    @Override
    public VarValue getIndexedVarVal(int varIndex) throws VarDoesNotExist {
        // Position-based variables are not supported; this returns null instead of throwing
        // VarDoesNotExist.
        return null;
    }

    @Override
    public VarValue getNamedVarVal(String identifier) throws VarDoesNotExist {
        // The "text" match is case-sensitive, so "TEXT" falls through to the field lookup.
        if (identifier.equals(TEXT_FIELD_NAME))
            return new StringVal(msg.originalText != null ? msg.originalText : "");
        if (msg.fields != null) {
            LogField fieldVal = (LogField) msg.fields.get(identifier);
            if (fieldVal != null) {
                String val = fieldVal.getValue();
                // A field whose value is null is treated as the empty string before being handed
                // to NumericVal.create.
                return NumericVal.create(val != null ? val : "");
            }
        }
        // Unknown names, or a message without fields, yield UndefinedValue rather than an
        // exception.
        return UndefinedValue.INSTANCE;
    }
}
