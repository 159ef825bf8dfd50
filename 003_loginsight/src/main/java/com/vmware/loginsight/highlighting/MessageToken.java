/*
 * Holds one token's text with the character offsets it covers, compares tokens by all three
 * fields, and writes them as JSON objects. Two tokens with the same text at different offsets are
 * therefore different tokens.
 */
package com.vmware.loginsight.highlighting;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MessageToken
{
    private final String value;
    private final int startOffset;
    /**
     * Exclusive end offset: a four-character token starting at 10 ends at 14.
     */
    private final int endOffset;

    public MessageToken(String value, int startOffset, int endOffset)
    {
        this.value = value;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public String getValue() {
        return value;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    @Override
    public String toString()
    {
        return value;
    }

    /**
     * Uses the same three fields as equals, so equal tokens hash alike and duplicate match lists
     * collapse in the highlighter's HashSet.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(11, 31).
                append(value).
                append(startOffset).
                append(endOffset).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MessageToken)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        MessageToken another = (MessageToken) obj;
        return new EqualsBuilder().
                append(this.value, another.value).
                append(this.startOffset, another.startOffset).
                append(this.endOffset, another.endOffset).
                isEquals();
    }

    /**
     * Uses the keys value, startOffset and endOffset, with the offsets as JSON numbers.
     */
    public ObjectNode toJson() {
        ObjectNode obj = JsonUtils.newObject();
        obj.put("value", value);
        obj.put("startOffset", startOffset);
        obj.put("endOffset", endOffset);
        return obj;
    }
}
