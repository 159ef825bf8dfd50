/*
 * Immutable holder for one configured field: its name, FieldType, FieldFlag, an optional
 * sub-parser name and a value, each a final reference set once by the constructor.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.FieldFlag;
import com.vmware.loginsight.commons.parsedlog.FieldType;

public class Field {
    public final String name;
    public final FieldType type;
    public final FieldFlag flag;
    public final String subParser;
    public final String value;

    public Field(String name, FieldType type, FieldFlag flag,
            String subParser, String value) {
        this.name = name;
        this.type = type;
        this.flag = flag;
        this.subParser = subParser;
        this.value = value;
    }
}
