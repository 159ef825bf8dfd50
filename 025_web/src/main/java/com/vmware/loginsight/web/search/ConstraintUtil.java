package com.vmware.loginsight.web.search;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ConstraintPlugin;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.spock.event_types.ExpandPatternRequest;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class ConstraintUtil {
    private static final Logger logger = CustomLogger.getLogger(ConstraintUtil.class);
    
    //Placeholder value used when no event type can be found for a pattern
    public static final String EVENT_TYPE_NA = "event_type_not_available";
    
    //Regex -> event types, used instead of the daemon in unit tests
    protected static Map<String, Set<String>> unitTestEventTypes = null;
    
    /**
     * Rewrites event type constraints in place for export: the value becomes a CSV of the regexes
     * mapped to its event types, and the plugin is set to EXPAND_PATTERN. A null list is a no-op.
     */
    public static void processConstraintPluginsForExport(List<Constraint> constraints, Map<String, String> eventTypeToRegExpMap) {
        if (constraints == null) {
            return;
        }
        for (Constraint c : constraints) {
            if (LogStructUtility.isEventTypeField(c.getInternalName())) {
                processExpandPatternPluginForExport(c, eventTypeToRegExpMap);
            }
        }
    }
    
    private static void processExpandPatternPluginForExport(Constraint c, Map<String, String> eventTypeToRegExpMap) {
        // Event types with no regex, or an empty one, are dropped. If none has a regex, the value
        // becomes the CSV of an empty list.
        List<String> eventTypes = c.getSplitValues();
        List<String> regexes = new ArrayList<String>();
        for (String e : eventTypes) {
            String r = eventTypeToRegExpMap.get(e);
            if (StringUtils.notEmpty(r)) {
                regexes.add(r);
            }
        }
        c.setValue(StringUtils.joinCsv(regexes));
        // The plugin marks the value as regexes, so import can expand them back into event types.
        c.setPlugin(ConstraintPlugin.EXPAND_PATTERN);
    }
        
    /*The regex in contentpacks can match multiple event types. But in the UI we let user pick only one event type. So when importing content packs we use only the first event type the regex matches.
     * 
     * Note: Where no event type can be found, EVENT_TYPE_NA is used instead.
     */
    public static void processConstraintPluginsForImport(List<Constraint> constraints) {
        // The list must not be null. Each constraint that has a plugin is rewritten, and the
        // plugin is then cleared.
        for (Constraint c : constraints) {
            ConstraintPlugin plugin = c.getPlugin();
            if (plugin == null) {
                //No plugin needing processing
                continue;
            }
            switch (plugin) {
                case EXPAND_PATTERN:
                    processExpandPatternPluginForImport(c);
                    break;
                default:
                    //No processing needed
                    break;
            }
            //After processing, we don't need to track the plugin
            c.setPlugin(null);
        }
    }
    
    private static void processExpandPatternPluginForImport(Constraint c) {
        // Insertion order follows the regexes, and duplicates collapse. Two regexes that resolve
        // to the same event type give one value, and EVENT_TYPE_NA appears at most once.
        Set<String> eventTypes = new LinkedHashSet<String>();
        if (c.getSplitValues().isEmpty()) {
            eventTypes.add(EVENT_TYPE_NA);
        } else {
            for (String regex : c.getSplitValues()) {
                try {
                    // In unit tests a regex missing from the map yields null. isEmpty then throws,
                    // which lands in the catch and adds EVENT_TYPE_NA.
                    Set<String> expandedTypes = loadEventTypesForRegex(regex);
                    if (!expandedTypes.isEmpty()) {
                        // Takes whichever element the returned set iterates first.
                        String eventType = expandedTypes.iterator().next();
                        eventTypes.add(eventType);
                    } else {
                        eventTypes.add(EVENT_TYPE_NA);
                    }
                } catch (Exception e) {
                    logger.error("Error expanding a pattern: " + regex, e);
                    //If we won't add something, we'll end up with an invalid constraint value
                    eventTypes.add(EVENT_TYPE_NA);
                }
            }
        }
        c.setValue(StringUtils.joinCsv(eventTypes));
    }
    
    private static Set<String> loadEventTypesForRegex(String regex) throws TException {
        // When the test map is set, the daemon is never contacted.
        if (unitTestEventTypes != null) {
            return unitTestEventTypes.get(regex);
        }
        DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "expandPattern");
        return stub.expandPattern(new ExpandPatternRequest(regex)).getEventTypes();
    }
    
    /** Returns a list of lists of constraints.
     * Inner lists indicate OR'ed queries.
     * Outer lists are AND'ed.
     */
    public static List<List<Constraint>> getConsolidatedConstraints(List<Constraint> constraints) {
        List<List<Constraint>> consolidatedConstraints = new ArrayList<List<Constraint>>();
        if(constraints != null) {
            for (Constraint c : constraints) {
                if (c == null || !c.isValidConstraint()) {
                    continue;
                }
                List<Constraint> orList = new ArrayList<Constraint>();
                //Event type fields and IN/NOT_IN constraints are kept whole instead of being split per value
                if (LogStructUtility.isEventTypeField(c.getInternalName()) || c.getOperator().equals(ConstraintOperator.IN) || c.getOperator().equals(ConstraintOperator.NOT_IN)) {
                    orList.add(c);
                } else {
                    List<String> vals = c.getSplitValues();
                    for (String val : vals) {
                        // The copy leaves the caller's constraint unchanged.
                        Constraint orConstraint = new Constraint(c);
                        orConstraint.setValue(val);
                        orList.add(orConstraint);
                    }
                }
                consolidatedConstraints.add(orList);
            }
        }
        return consolidatedConstraints;
    }

    /**
     * True only for the "_index" field with an operator whose string matches one of
     * INDEX_META_FIELD_OPERATORS.
     */
    public static boolean isIndexMetaField(Constraint constraint) {
        return constraint.getInternalName().equals("_index")
                && PIQLQueryHelper.INDEX_META_FIELD_OPERATORS.stream()
                .filter(op -> Operations.toString(op).equals(constraint.getOperator().getOperator())).findAny().isPresent();
    }
}
