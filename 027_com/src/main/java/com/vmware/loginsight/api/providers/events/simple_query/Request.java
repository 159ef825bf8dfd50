/*
 * Turns the path segments and query pairs of a REST request into filter constraints and result
 * options, leaving PIQL generation and extra query keys to subclasses. interpret runs the
 * sequence: path pairs become constraints, query pairs set options or go to subclass interpreters,
 * a default time window is added if needed, then validation checks the result. The getters return
 * the live fields, not copies.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.google.common.collect.Sets;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.events.APIConstants;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.ApiServerConfig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Request {
    public enum ViewType { DEFAULT, SIMPLE }

    private Set<String> contentPackNamespaces = new HashSet<>();
    /**
     * addConstraint keeps one constraint per field and operator pair, adding repeated values to
     * the existing one.
     */
    private final Set<Constraint> constraints = new HashSet<>();
    private long timeout = APIConstants.DEFAULT_TIMEOUT;
    private int limit = 100;
    private ViewType viewType = ViewType.DEFAULT;

    protected void interpret(List<String> path, List<Pair<String, String>> query, ApiServerConfig config) throws ApiProvidersException {
        boolean timestamped = interpretPath(path);
        interpretQuery(query);
        // Only a timestamp field in the path counts. A timestamp constraint added by a query
        // interpreter still gets the default LAST window added beside it, and validation runs
        // afterwards so it checks the default too.
        if (!timestamped || constraints.isEmpty()) {
            constraints.add(new Constraint("timestamp", Operator.LAST, Sets.newHashSet(String.valueOf(APIConstants.DEFAULT_TIME_RANGE))));
        }
        validate(config);
    }

    protected void validate(ApiServerConfig config) throws ApiProvidersException {
        // When the config disables regex queries, either regex operator rejects the whole request
        // as UNAUTHORIZED before the constraints are validated.
        if (!config.isRegexQueryEnabled()) {
            for (Constraint constraint : constraints) {
                Operator operator = constraint.getOperator();
                if (operator.isRegex()) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.UNAUTHORIZED, "disabled: " + operator.name());
                }
            }
        }
        Set<Constraint> invalid = Constraint.validate(constraints);
        if (!invalid.isEmpty()) {
            throw new IllegalArgumentException("invalid_constraints: " + StringUtils.join(invalid, ", "));
        }
    }

    protected void addContentPackNamespace(String namespace) {
        contentPackNamespaces.add(namespace);
    }

    public Set<String> getContentPackNamespaces() {
        return contentPackNamespaces;
    }

    public Set<Constraint> getConstraints() {
        return constraints;
    }

    public long getTimeout() {
        return timeout;
    }

    protected void setTimeout(String timeout) {
        try {
            long t = Long.parseLong(timeout);
            // Zero, negative numbers and non-numeric text all fall through to invalid_timeout.
            if (t > 0) {
                this.timeout = t;
                return;
            }
        } catch (NumberFormatException e) {
            // to handle the errorneous case below
        }
        throw new IllegalArgumentException("invalid_timeout: " + timeout);
    }

    public int getLimit() {
        return limit;
    }

    protected void setLimit(String limit) {
        try {
            int l = Integer.parseInt(limit);
            // Accepts 1 up to getMaxLimit inclusive, so a subclass's maximum is itself a valid
            // limit. The default of 100 does not depend on that maximum.
            if (l > 0 && l <= getMaxLimit()) {
                this.limit = l;
                return;
            }
        } catch (NumberFormatException e) {
            // to handle the errorneous case below
        }
        throw new IllegalArgumentException("invalid_limit: " + limit);
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(String type) {
        try {
            // Matching ignores case, so simple selects SIMPLE; any other name throws invalid_view.
            viewType = ViewType.valueOf(type.toUpperCase());
            return;
        } catch (IllegalArgumentException e) {
            // to handle the erroneous case below
        }
        throw new IllegalArgumentException("invalid_view: " + type);
    }

    protected abstract int getMaxLimit();

    /**
     * For example, the path host, foo, host, bar gives one CONTAINS constraint on host holding
     * both foo and bar, added in place.
     */
    protected void addConstraint(String field, Operator operator, String value) {
        for (Constraint constraint : constraints) {
            if (constraint.getOperator() == operator && constraint.getField().equals(field)) {
                constraint.getValues().add(value);
                return;
            }
        }
        constraints.add(new Constraint(field, operator, Sets.newHashSet(value)));
    }

    public abstract String getPIQL();

    protected boolean interpretPath(List<String> path) {
        boolean timestamped = false;
        // Segments are read in field and argument pairs, so an odd count throws missing_argument
        // naming the field left over. host, "!=web1" adds an NE constraint on host with the value
        // web1.
        for (Iterator<String> i = path.iterator(); i.hasNext(); ) {
            String field = i.next();
            if (!i.hasNext()) {
                throw new IllegalArgumentException("missing_argument: " + field);
            }
            String argument = i.next();
            Pair<Operator, String> operatorValue = Operator.fromStringPrefix(argument);
            addConstraint(field, operatorValue.getFirst(), operatorValue.getSecond());
            timestamped |= field.equalsIgnoreCase("timestamp");
        }
        return timestamped;
    }

    protected void interpretQuery(List<Pair<String, String>> query) {
        for (Pair<String, String> pair : query) {
            String key = pair.getFirst();
            String value = pair.getSecond();
            // Reserved keys are matched ignoring case and are checked before any subclass
            // interpreter.
            if (key.equalsIgnoreCase("limit")) {
                setLimit(value);
            } else if (key.equalsIgnoreCase("timeout")) {
                setTimeout(value);
            } else if (key.equalsIgnoreCase("content-pack-fields")) {
                addContentPackNamespace(value);
            } else if (key.equalsIgnoreCase("view")) {
                setViewType(value);
            } else {
                // Any other key goes to the first subclass interpreter whose key matches ignoring
                // case. A key that no interpreter claims rejects the request as
                // invalid_constraint.
                Map<String, Interpreter> interpreters = getQueryInterpreters();
                boolean interpreted = false;
                for (Map.Entry<String, Interpreter> entry : interpreters.entrySet()) {
                    if (key.equalsIgnoreCase(entry.getKey())) {
                        entry.getValue().interpret(value);
                        interpreted = true;
                        break;
                    }
                }
                if (!interpreted) {
                    throw new IllegalArgumentException("invalid_constraint: " + pair.toString());
                }
            }
        }
    }

    protected abstract Map<String, Interpreter> getQueryInterpreters();

    protected interface Interpreter {
        public void interpret(String value);
    }
}
