/*
 * Holds one named attribute value together with its field type, flag and id; all five fields are
 * public, final and assigned once by the constructor as given.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.FieldFlag;
import com.vmware.loginsight.commons.parsedlog.FieldType;

public class Attribute {

    public final String name;
    public final FieldType type;
    public final FieldFlag flag;
    public final String id;
    public final String value;

    public Attribute(String name, FieldType type, FieldFlag flag, String id, String value) {
        this.name = name;
        this.type = type;
        this.flag = flag;
        this.id = id;
        this.value = value;
    }
}
