/*
 * Builds a PIQL aggregation query from request path and query parameters. The constructor's
 * interpret call sends each query parameter through queryInterpreters to a setter. Most setters
 * act on the most recently added group-by, aggregation or ordering, so parameter order matters: a
 * bin-width applies to the group-by-field just before it. Missing parts fall back to defaults: a
 * timestamp grouping with the default bin width, a COUNT aggregation and ordering by timestamp.
 * getPIQL joins the SELECT, GROUP BY and ORDER BY stanzas with the constraints and their
 * content-pack field conditions.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.google.common.collect.Lists;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.events.APIConstants;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.ApiServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregatedEventsRequest extends Request {

    /**
     * Stays null until an aggregation parameter arrives, or until ensureDefaultAggregation fills
     * in COUNT.
     */
    private List<AggregationDef> aggregations = null;
    /**
     * Starts with the timestamp grouping, and addGroupDef only appends. Index 0 therefore stays
     * the timestamp group that getTimestampBinWidth reads, and a bin-width given before any
     * group-by-field changes that group's width.
     */
    private List<GroupByDef> groupDefs = new ArrayList<>(Arrays.asList(new GroupByDef("timestamp", APIConstants.DEFAULT_TIMESTAMP_BIN_WIDTH)));
    private List<OrderByDef> orderByStanza = null;

    protected static final String EVENT = "event";

    public AggregatedEventsRequest(List<String> path, List<Pair<String, String>> query, ApiServerConfig config) throws ApiProvidersException {
        interpret(path, query, config);
    }

    public List<GroupByDef> getGroupDefs() {
        return groupDefs;
    }

    public List<AggregationDef> getAggregationDefs() {
        return aggregations;
    }

    public long getTimestampBinWidth() {
        return (long) groupDefs.get(0).getWidth();
    }

    @Override
    protected int getMaxLimit() {
        return 2000;
    }

    @Override
    protected void validate(ApiServerConfig config) throws ApiProvidersException {
        super.validate(config);

        // This fills in COUNT when no function was given, so the loop never sees null. An invalid
        // entry, such as AVG with no field or COUNT with one, aborts with its PIQL rendering in
        // the message.
        ensureDefaultAggregation();
        for (AggregationDef aggregation : aggregations) {
            if (!aggregation.isValid()) {
                throw new IllegalArgumentException("invalid_aggregation: " + aggregation.toPIQL().getFirst());
            }
        }
    }

    private void setBinWidth(String width) {
        // "all" is accepted only for a timestamp group. For any other field it fails parseDouble
        // and is rejected as invalid_bin_width.
        if (width.equals("all") && getCurrentGroupDef().getField().equals("timestamp")) {
            getCurrentGroupDef().setWidth(9.2233720368288E18);
            return;
        }

        try {
            double w = Double.parseDouble(width);

            // An infinite width, such as "Infinity", is capped to the same value that "all" sets.
            // NaN, zero and negative widths fail the check below and are rejected.
            if (Double.isInfinite(w)) {
                w = 9.2233720368288E18;
            }

            if (w > 0.0) {
                getCurrentGroupDef().setWidth(w);
                return;
            }
        } catch (NumberFormatException ign) {
        }

        throw new IllegalArgumentException("invalid_bin_width: " + width);
    }

    private void setBins(String bins) {
        try {
            List<Double> lbins = new ArrayList<>();

            // split drops trailing empty pieces. So "," yields no bins and takes the empty-list
            // rejection, while "" yields one empty piece that fails parseDouble. Bins have no
            // effect on the default timestamp group, because GroupByDef.toPIQL prefers its width.
            for (String bin : bins.split(",")) {
                lbins.add(Double.parseDouble(bin));
            }

            if (!lbins.isEmpty()) {
                getCurrentGroupDef().setBins(lbins);
                return;
            }
        } catch (NumberFormatException ign) {
        }

        throw new IllegalArgumentException("invalid_bins: " + bins);
    }

    private void addGroupDef(String field) {
        groupDefs.add(new GroupByDef(field.toLowerCase(APIConstants.FIELD_NAME_LOCALE)));
    }

    private GroupByDef getCurrentGroupDef() {
        return groupDefs.get(groupDefs.size() - 1);
    }

    private void addAggregationFunction(String aggFunc) {
        AggregationDef.AggregationFunction func = null;

        try {
            // The name is upper-cased before lookup, so "count" matches COUNT. Unknown names
            // surface as invalid_aggregation_function.
            func = AggregationDef.AggregationFunction.valueOf(aggFunc.toUpperCase());
        } catch (IllegalArgumentException ign) {
            throw new IllegalArgumentException("invalid_aggregation_function: " + aggFunc);
        }

        if (aggregations == null) {
            aggregations = new ArrayList<>();
        }

        aggregations.add(new AggregationDef(func));
    }

    private void setAggregationField(String field) {
        // Given before any aggregation-function, the field lands on the default COUNT. That COUNT
        // stays first in the list and fails validate, because COUNT takes no field.
        getCurrentAggregation().setField(field);
    }

    private void ensureDefaultAggregation() {
        if (aggregations == null) {
            aggregations = Lists.newArrayList(new AggregationDef(AggregationDef.AggregationFunction.COUNT));
        }
    }

    private AggregationDef getCurrentAggregation() {
        ensureDefaultAggregation();

        return aggregations.get(aggregations.size() - 1);
    }

    private void addOrderByFunction(String aggFunc) {
        AggregationDef.AggregationFunction aggregationFunc = null;
        // "NONE", in any case, leaves the function null, creating an ordering without an
        // aggregation function.
        if (!aggFunc.toUpperCase().equals("NONE")) {
            try {
                aggregationFunc = AggregationDef.AggregationFunction.valueOf(aggFunc.toUpperCase());
            } catch (IllegalArgumentException ign) {
                throw new IllegalArgumentException("invalid_ordering: " + aggFunc);
            }
        }

        if (orderByStanza == null) {
            orderByStanza = new ArrayList<>();
        }

        orderByStanza.add(new OrderByDef(aggregationFunc));
    }

    /**
     * Created lazily, like the aggregation default. An order-by-field or order-by-direction given
     * before any order-by-function therefore modifies this timestamp ordering.
     */
    private void ensureDefaultOrderBy() {
        if (orderByStanza == null) {
            orderByStanza = new ArrayList<>();
            orderByStanza.add(new OrderByDef("timestamp"));
        }
    }

    private OrderByDef getCurrentOrderBy() {
        ensureDefaultOrderBy();

        return orderByStanza.get(orderByStanza.size() - 1);
    }

    private void setOrderByField(String field) {
        getCurrentOrderBy().setField(field);
    }

    private void setOrderByDirection(String direction) {
        direction = direction.toUpperCase();

        // Matching is done after upper-casing, so "asc" and "Desc" are accepted. Anything else is
        // rejected.
        boolean asc = direction.equals("ASC");
        boolean desc = direction.equals("DESC");

        if (!asc && !desc) {
            throw new IllegalArgumentException("invalid_ordering: " + direction);
        }

        getCurrentOrderBy().setAscending(asc);
    }

    @Override
    public String getPIQL() {
        // aggregations must be non-null here, which validate or any aggregation parameter
        // guarantees.
        Pair<String, List<ContentPackFieldProvider.ContentPackField>> selectPair = AggregationDef.toPIQLStanza(aggregations);
        String select = selectPair.getFirst();
        List<ContentPackFieldProvider.ContentPackField> selectCPFields = selectPair.getSecond();

        Pair<String, List<ContentPackFieldProvider.ContentPackField>> groupByPair = GroupByDef.toPIQLStanza(groupDefs);
        String groupBy = groupByPair.getFirst();
        List<ContentPackFieldProvider.ContentPackField> groupByCPFields = groupByPair.getSecond();

        ensureDefaultOrderBy();
        Pair<String, List<ContentPackFieldProvider.ContentPackField>> orderByPair = OrderByDef.toPIQLStanza(orderByStanza);
        String orderBy = orderByPair.getFirst();
        List<ContentPackFieldProvider.ContentPackField> orderByCPFields = orderByPair.getSecond();

        // The set merges content-pack fields from all three stanzas. A field used in several
        // places then adds only one condition to the FROM part.
        Set<ContentPackFieldProvider.ContentPackField> cpFields = new HashSet<>();
        cpFields.addAll(groupByCPFields);
        cpFields.addAll(orderByCPFields);
        cpFields.addAll(selectCPFields);

        String from = Constraint.toPIQL(getConstraints(), cpFields);

        // With defaults this reads "SELECT COUNT(event) FROM <constraints> AS event GROUP BY
        // event.timestamp/<width> ORDER BY <timestamp ordering> LIMIT 1,<limit>".
        return "SELECT " + select +
                " FROM " + from + " AS " + EVENT +
                " GROUP BY " + groupBy +
                " ORDER BY " + orderBy +
                " LIMIT 1," + getLimit();
    }

    @Override
    protected Map<String, Interpreter> getQueryInterpreters() {
        return queryInterpreters;
    }

    /**
     * Keyed by query parameter name. The anonymous subclass fills the map in its initializer, and
     * serialVersionUID is there because HashMap is serializable. Field initializers run before the
     * constructor body, so interpret already sees this map populated.
     */
    private final Map<String, Interpreter> queryInterpreters = new HashMap<String, Interpreter>(8) {
        private static final long serialVersionUID = 1L;

        {
            put("aggregation-function", value -> addAggregationFunction(value));
            put("aggregation-field", value -> setAggregationField(value));
            put("group-by-field", value -> addGroupDef(value));
            put("bin-width", value -> setBinWidth(value));
            put("bins", value -> setBins(value));
            put("order-by-function", value -> addOrderByFunction(value));
            put("order-by-field", value -> setOrderByField(value));
            put("order-by-direction", value -> setOrderByDirection(value));
        }
    };

}
