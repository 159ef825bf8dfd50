/*
 * Collects the alerts, bookmarked queries and dashboards found to depend on something, along with
 * two flags, and renders them as a JSON object. Callers add entries through the lists returned by
 * the getters and set the flags. toJson then reads both.
 */
package com.vmware.loginsight.web.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class ContentPackFieldDependencies {
	 /**
	  * The three lists are written out only when this flag is true, whatever they contain.
	  */
	 private boolean hasDependencies;
	 private boolean hasDependenciesForOtherUsers;
	 /**
	  * The getters return these lists themselves, so callers fill them directly.
	  */
	 private List<Alert> alerts = new ArrayList<>();
	 private List<BookmarkedQuery> queries = new ArrayList<>();
	 private List<Dashboard> dashboards = new ArrayList<>();

	 public ContentPackFieldDependencies() {
	        hasDependencies = false;
	        hasDependenciesForOtherUsers = false;
	    }

	    public boolean getHasDependencies()
	    {
	        return hasDependencies;
	    }

	    public void setHasDependencies(boolean hasDependencies)
	    {
	        this.hasDependencies = hasDependencies;
	    }

	    public boolean getHasDependenciesForOtherUsers()
	    {
	        return hasDependenciesForOtherUsers;
	    }

	    public void setHasDependenciesForOtherUsers(boolean hasDependenciesForOtherUsers)
	    {
	        this.hasDependenciesForOtherUsers = hasDependenciesForOtherUsers;
	    }

	    public List<Alert> getAlerts()
	    {
	        return alerts;
	    }

	    public List<BookmarkedQuery> getQueries()
	    {
	        return queries;
	    }

	    public List<Dashboard> getDashboards()
	    {
	        return dashboards;
	    }

	    /**
	     * With both flags false the result is {}. If hasDependencies is true and one query named
	     * "q1" is present, the result is {"hasDependencies":true,"queries":["q1"]}. Empty lists
	     * are left out, and "hasOtherDependencies" depends only on its own flag.
	     */
	    public ObjectNode toJson()
	    {
	        ObjectNode jsonObj = JsonUtils.newObject();

	        if (getHasDependencies()) {
	            jsonObj.put("hasDependencies", true);
	            if (getQueries().size() > 0) {
	                ArrayNode queries = JsonUtils.newArray();
	                for (BookmarkedQuery query : getQueries()) {
	                    queries.add(query.getName());
	                }
	                jsonObj.set("queries", queries);
	            }
	            if (getAlerts().size() > 0) {
	                ArrayNode alerts = JsonUtils.newArray();
	                for (Alert alert : getAlerts()) {
	                    alerts.add(alert.getName());
	                }
	                jsonObj.set("alerts", alerts);
	            }
	            if (getDashboards().size() > 0) {
	                ArrayNode dashboards = JsonUtils.newArray();
	                for (Dashboard dashboard : getDashboards()) {
	                    dashboards.add(dashboard.getName());
	                }
	                jsonObj.set("dashboards", dashboards);
	            }
	        }
	        if (getHasDependenciesForOtherUsers()) {
	            jsonObj.put("hasOtherDependencies", true);
	        }

	        return jsonObj;
	    }
}
