/*
 * Enumerates the aggregate functions a PIQL query can apply, with two flags: whether each needs a
 * field argument and whether it works on numbers only. A function can be resolved from three
 * forms: its enum name (fromName, which fromJson uses), its PIQL keyword (fromPiqlString), or a
 * JSON object whose "value" is the enum name. toJson writes that JSON form, so the two round-trip.
 * Helper lists filter the constants by the two flags to build the choices offered.
 */
package com.vmware.loginsight.web.piql;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.List;

public enum PiqlFunction {
    /**
     * The flags are requiresField then numericOnly. COUNT is the only constant needing no field,
     * and UCOUNT needs a field without requiring numbers.
     */
    COUNT ("count",     "COUNT",  false, false),
    UCOUNT("ucount",    "UCOUNT", true,  false ),

    AVG    ("avg",     "AVG",    true,  true ),
    MIN    ("min",     "MIN",    true,  true ),
    MAX    ("max",     "MAX",    true,  true ),
    STDDEV ("stddev",  "STDDEV", true,  true ),
    SUM    ("sum",     "SUM",    true,  true ),
    VARIANCE ("variance", "VARIANCE", true,  true ),
    ;

    public static String JSON_LABEL = "label";
    public static String JSON_VALUE = "value";

    private String label;
    private final String piqlStr; // The function string in piql, e.g., COUNT, SUM, etc.
    private boolean requiresField;
    private boolean numericOnly;

    private PiqlFunction(String label, String piqlStr, boolean requiresField, boolean numericOnly) {
        this.label = label;
        this.piqlStr = piqlStr;
        this.requiresField = requiresField;
        this.numericOnly = numericOnly;
    }

    public String getLabel() {
        return I18nUtil.getMessage("com.vmware.loginsight.web.piql.PiqlFunction." + label);
    }

    public boolean getRequiresField() {
        return requiresField;
    }

    public boolean hasFloat() {
        return numericOnly;
    }

    public boolean getNumericOnly() {
        return numericOnly;
    }

    /**
     * n must be non-null because toLowerCase is called on it, which is why fromJson checks for
     * null first.
     */
    public static PiqlFunction fromName(String n, PiqlFunction defaultValue) {
        for (PiqlFunction function : PiqlFunction.values()) {
            if (function.name().toLowerCase().equals(n.toLowerCase())) {
                return function;
            }
        }
        return defaultValue;
    }

    /**
     * Matches the PIQL keyword, not the enum name, ignoring case. A null piqlStr matches nothing
     * and yields defaultFunc.
     */
    public static PiqlFunction fromPiqlString(String piqlStr, PiqlFunction defaultFunc) {
        for (PiqlFunction function : PiqlFunction.values()) {
            if (function.piqlStr.equalsIgnoreCase(piqlStr)) {
                return function;
            }
        }
        return defaultFunc;
    }


    /**
     * Builds a new list on each call, in declaration order. With the current flags it holds only
     * COUNT.
     */
    public static List<PiqlFunction> standaloneFunctions() {
        List<PiqlFunction> funcs = new ArrayList<PiqlFunction>();
        for (PiqlFunction function : PiqlFunction.values()) {
            if (!function.getRequiresField()) {
                funcs.add(function);
            }
        }
        return funcs;
    }

    /**
     * With the current flags this yields AVG, MIN, MAX, STDDEV, SUM and VARIANCE, in that order.
     */
    public static List<PiqlFunction> numericFunctions() {
        List<PiqlFunction> funcs = new ArrayList<PiqlFunction>();
        for (PiqlFunction function : PiqlFunction.values()) {
            if (function.getNumericOnly()) {
                funcs.add(function);
            }
        }
        return funcs;
    }


    public static PiqlFunction fromJson(ObjectNode jsonObj, PiqlFunction defaultFunc) {
        String val = JsonUtils.getString(jsonObj, JSON_VALUE);
        if (val == null) {
            return defaultFunc;
        }
        return PiqlFunction.fromName(val, defaultFunc);
    }


    /**
     * Writes the localized label for display and name() as the value. fromJson reads back the same
     * constant whatever the locale.
     */
    public ObjectNode toJson() {
        ObjectNode jsonObj = JsonUtils.newObject();

        jsonObj.put(JSON_LABEL, getLabel());
        jsonObj.put(JSON_VALUE, name());
        jsonObj.put("requiresField", requiresField);
        jsonObj.put("numericOnly", numericOnly);

        return jsonObj;
    }
}
