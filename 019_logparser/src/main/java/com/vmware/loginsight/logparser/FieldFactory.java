/*
 * Static helpers that build LogField objects; the three-argument form delegates to the
 * four-argument one with a start position of -1.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.FieldFlag;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;

public class FieldFactory {

    public static LogField newField(FieldType type, String value, FieldFlag flag, int startPosition) {
        return new LogField(type, value, flag, startPosition);
    }

    public static LogField newField(FieldType type, String value, FieldFlag flag) {
        return newField(type, value, flag, -1);
    }

}
