/*
 * Turns a request path and query pairs into constraints through the inherited interpret, adding
 * its own "order-by-direction" option. It then renders a PIQL SELECT over those constraints sorted
 * by timestamp. Sorting is descending unless the query says otherwise, and the limit is capped at
 * 20000.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.ApiServerConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class EventsRequest extends Request {
	public EventsRequest(List<String> path, List<Pair<String,String>> query, ApiServerConfig apiServerConfig) throws ApiProvidersException {
		// interpret runs in the constructor body, after field initializers, so orderByDesc and
		// queryInterpreters already exist when query options are handled.
		interpret(path, query, apiServerConfig);
	}

	@Override
	protected int getMaxLimit() {
		return 20000;
	}

	@Override
	public String getPIQL() {
		// With the default direction and a limit of 100 the query ends in "ORDER BY
		// event.timestamp DESC LIMIT 1,100".
		return "SELECT event FROM " + Constraint.toPIQL(getConstraints(), Optional.empty()) + " AS event ORDER BY event.timestamp " + getOrderByDirection() + " LIMIT 1," + getLimit();
	}

	private void setOrderByDirection(String direction) {
		// Matching ignores case, so "asc" means ascending. Any other value throws with the
		// upper-cased text in the message.
		direction = direction.toUpperCase();
		boolean asc = direction.equals("ASC");
		boolean desc = direction.equals("DESC");
		if (asc || desc)
			orderByDesc = desc;
		else
			throw new IllegalArgumentException("invalid_ordering: " + direction);
	}

	private String getOrderByDirection() {
		return orderByDesc ? "DESC" : "ASC";
	}

	@Override
	protected Map<String,Interpreter> getQueryInterpreters() {
		return queryInterpreters;
	}

	private boolean orderByDesc = true;

	/**
	 * Anonymous HashMap subclass filled in its instance initializer. The lambda calls this
	 * request's setter, so each request gets its own map.
	 */
	private final Map<String,Interpreter> queryInterpreters = new HashMap<String,Interpreter>(1) {
		private static final long serialVersionUID = 1L;

		{
			put("order-by-direction", ordering -> setOrderByDirection(ordering));
		}
	};
}
