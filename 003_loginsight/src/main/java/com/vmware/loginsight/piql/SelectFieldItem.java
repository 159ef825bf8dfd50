/*
 * One SELECT item naming a message, optionally one of its fields, and an aggregation that is NOP
 * when none is given. Names are lowercased on construction to match SymbolTable's case-insensitive
 * lookups. importSymbols records the defined item's reference ID and fails if the message is
 * undefined. collectFieldFunctions registers the aggregation under its field.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

import java.util.Map;

public class SelectFieldItem extends SelectItem {

    public final AggregationFunctions.Function aggrFunc; // field can only be subject of 1 func
    public final String message;
    public String field; // if null, only message ref is performed
    
    /**
     * Set by importSymbols; it holds 0 until then.
     */
    protected int refId;
    
    public SelectFieldItem(String message, String field) {
        this(AggregationFunctions.Function.NOP, message, field);
    }
    
    public SelectFieldItem(AggregationFunctions.Function aggregate, String message, String field) {
        this.aggrFunc = aggregate;
        this.message = message.toLowerCase();
        this.field = field != null ? field.toLowerCase() : null;
    }

    
    @Override
    public void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException {
        SymbolTable.ItemId id = symTable.lookup(this.message);
        if (id == null) {
            throw new SymbolTable.SymbolNotFoundException("Message item '" + this.message + "' used in SELECT clause not defined.");
        }
        this.refId = id.id;
    }
    
    @Override
    public void check() throws SyntaxErrorException {
    }
    
    @Override
    public void collectFieldFunctions(Map<String, AggregationFunctions> fieldFunctionsMap) {
        final String effectiveField;
        if (aggrFunc == AggregationFunctions.Function.RATE) {
            effectiveField = "text"; // RATE just has to count the number of requested messages in each interval. 
        }
        else {
            effectiveField = field;            
        }
        // The first item on a field creates its AggregationFunctions, and later items only enable
        // their own function on it. For example, SUM(m.x) and MAX(m.x) share the entry for "x".
        AggregationFunctions functions = fieldFunctionsMap.get(effectiveField);
        if (functions == null) {
            functions = new AggregationFunctions(aggrFunc);
            fieldFunctionsMap.put(effectiveField, functions);
        }
        else {
            functions.enableFunctions(aggrFunc);
        }
    }
        
    
    @Override
    public String toString(PIQLQuery query) {
        return toString();
    }
    
    @Override
    public String toString() {
        // Produces m, m.f, RATE(m, f), or a function prefix from aggrFunc.toString around m or
        // m.f.
        if (aggrFunc == AggregationFunctions.Function.NOP) {
            return field == null ? message : message + "." + field;
        }
        else if (aggrFunc == AggregationFunctions.Function.RATE) {
            return String.format("%s(%s, %s)", aggrFunc.toString(), message, field);            
        }
        else {    	  	
            return String.format("%s(%s)", aggrFunc.toString(), field == null ? message : message + "." + field);
        }
    }

}
