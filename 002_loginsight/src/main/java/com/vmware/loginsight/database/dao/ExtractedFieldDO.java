/*
 * Holds one extracted field as a data object on top of UserContentDO: a name, a field name, a
 * regex, the context strings before and after it, an auto field id and an event type. Every setter
 * returns this so that calls can be chained, and the overridden setId and setOwner narrow the
 * inherited return type to keep such chains typed. Equality and hashing use the same seven values,
 * so equal objects hash alike.
 */
package com.vmware.loginsight.database.dao;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ExtractedFieldDO extends UserContentDO {
    
    private String name;
    private String fieldName;
    private String regex;
    private String preContext;
    private String postContext;
    private String autoFieldId;
    private String eventType;
    
    public ExtractedFieldDO setId(int id) {
        // The cast succeeds only if the parent setter returns this object; narrowing keeps the
        // ExtractedFieldDO setters reachable later in a chain.
        return (ExtractedFieldDO) super.setId(id);
    }
    
    public String getName() {
        return name;
    }
    
    public ExtractedFieldDO setName(String name) {
        this.name = name;
        return this;
    }
    
    public String getFieldName() {
        return fieldName;
    }
    
    public ExtractedFieldDO setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }
    
    public String getRegex() {
        return regex;
    }
    
    public ExtractedFieldDO setRegex(String regex) {
        this.regex = regex;
        return this;
    }
    
    public String getPreContext() {
        return preContext;
    }
    
    public ExtractedFieldDO setPreContext(String preContext) {
        this.preContext = preContext;
        return this;
    }
    
    public String getPostContext() {
        return postContext;
    }
    
    public ExtractedFieldDO setPostContext(String postContext) {
        this.postContext = postContext;
        return this;
    }
    
    public String getAutoFieldId() {
        return autoFieldId;
    }
    
    public ExtractedFieldDO setAutoFieldId(String autoFieldId) {
        this.autoFieldId = autoFieldId;
        return this;
    }
    
    public String getEventType(){
        return eventType;
    }
    
    public ExtractedFieldDO setEventType(String eventType){
        this.eventType = eventType;
        return this;
    }
    
    @Override
    public ExtractedFieldDO setOwner(UserDO owner) {
        return (ExtractedFieldDO) super.setOwner(owner);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ExtractedFieldDO) {
            if (obj == this) {
                return true;
            }
            ExtractedFieldDO another = (ExtractedFieldDO) obj;
            // Neither the id nor fieldName takes part, so two objects that differ only in those
            // compare equal; owner equality is left to the owner's own equals.
            return new EqualsBuilder()
                    .append(getName(), another.getName())
                    .append(getRegex(), another.getRegex())
                    .append(getPreContext(), another.getPreContext())
                    .append(getPostContext(), another.getPostContext())
                    .append(getAutoFieldId(), another.getAutoFieldId())
                    .append(getEventType(), another.getEventType())
                    .append(getOwner(), another.getOwner())
                    .isEquals();
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Appends exactly the values that equals compares, in the same order, which keeps equal
        // objects at equal hash codes; HashCodeBuilder needs both seed numbers to be odd.
        return new HashCodeBuilder(11, 31)
                .append(getName())
                .append(getRegex())
                .append(getPreContext())
                .append(getPostContext())
                .append(getAutoFieldId())
                .append(getEventType())
                .append(getOwner())
                .toHashCode();
    }
}
