/*
 * Builds the JSON status record of one query from the internal QueryStatus: its token, elapsed
 * time, query text, state, user, host and origin. The state enum is mapped to fixed English words,
 * while the origin is turned into a localized label through I18nUtil. The record converts to JSON
 * through Jackson getters the same way the request classes do.
 */
package com.vmware.loginsight.api.providers.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.services.logging.ClientInfo;

public class QueryApiResponse {

    // @formatter:off
    /* Example response
    {
         "token": "00t573ijr8mb7h",
         "elapse": 3128,
         "piql": "timestamp:last 5 minutes",
         "status": "Running, Pending, Completed",
         "user": "admin",
         "host": "My-Machine",
         "origin": "Interactive Analytics Events Tab, Event Trends API, etc."
    }
    */
    // @formatter:on
    public static class QueryStatusResponse {
        
        /**
         * Mirrors the example above; each field becomes one JSON property through its getter.
         */
        private String token;
        private long elapse;
        private String piql;
        private String status;
        private String user;
        private String host;
        private String origin;

        public QueryStatusResponse() {
            // default ctr
        }

        /**
         * Copies the token, elapsed time and query text straight from the QueryStatus. Only
         * PENDING, RUNNING and COMPLETED get their own word, and every other state becomes
         * "Unknown".
         */
        public QueryStatusResponse(final QueryStatus queryStatus) {
            this.token = queryStatus.getToken();
            this.elapse = queryStatus.getElapse();
            this.piql = queryStatus.getRequest().getQuery();
            switch(queryStatus.getStatus()) {
                case PENDING:
                    this.status = "Pending";
                    break;
                case RUNNING:
                    this.status = "Running";
                    break;
                case COMPLETED:
                    this.status = "Completed";
                    break;
                default:
                    this.status = "Unknown";
            }
            // ClientInfo may be null. In that case null is handed to safeString for both user and
            // host, and the origin falls back to the localized "unknown" label.
            final ClientInfo clientInfo = queryStatus.getClientInfo();
            this.user = StringUtils.safeString(clientInfo == null ? null : clientInfo.getUserName());
            this.host = StringUtils.safeString(clientInfo == null ? null : clientInfo.getUserHost());
            this.origin = getClientOriginDisplayName(clientInfo);
        }

        public String getToken() {
            return token;
        }

        public void setToken(final String token) {
            this.token = token;
        }

        public long getElapse() {
            return elapse;
        }

        public void setElapse(final long elapse) {
            this.elapse = elapse;
        }

        public String getPiql() {
            return piql;
        }

        public void setPiql(final String piql) {
            this.piql = piql;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(final String status) {
            this.status = status;
        }

        public String getUser() {
            return user;
        }

        public void setUser(final String user) {
            this.user = user;
        }

        public String getHost() {
            return host;
        }

        public void setHost(final String host) {
            this.host = host;
        }

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(final String origin) {
            this.origin = origin;
        }
        
        /**
         * Uses a new ObjectMapper on each call; the private helper below is not a getter, so it
         * adds no JSON property.
         */
        public JsonNode toJson() {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.valueToTree(this);
        }

        @Override
        public String toString() {
            return toJson().toString();
        }


        /**
         * Maps each ClientOrigin to a HealthActionBean message key and returns the localized text.
         * VAPI_MESSAGE_QUERY and VAPI_PIQL_QUERY share the vAPI label, and a null ClientInfo or
         * any unlisted origin gives the "unknown" label.
         */
        private String getClientOriginDisplayName(ClientInfo clientInfo) {
            String origin;
            if (clientInfo == null) {
                origin = I18nUtil.getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.unknown");
            } else {
                switch (clientInfo.getOrigin()) {
                case UI_MAIN_CHART:
                    origin = I18nUtil.getMessage(
                            "com.vmware.loginsight.web.actions.settings.HealthActionBean.interactiveAnalyticsChart");
                    break;
                case UI_MESSAGE_LIST:
                    origin = I18nUtil.getMessage(
                            "com.vmware.loginsight.web.actions.settings.HealthActionBean.interactiveAnalyticsEvents");
                    break;
                case UI_EVENT_TYPES:
                    origin = I18nUtil.getMessage(
                            "com.vmware.loginsight.web.actions.settings.HealthActionBean.interactiveAnalyticsEventTypes");
                    break;
                case UI_FACET:
                    origin = I18nUtil.getMessage(
                            "com.vmware.loginsight.web.actions.settings.HealthActionBean.interactiveAnalyticsFacet");
                    break;
                case UI_DASHBOARD:
                    origin = I18nUtil.getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.dashboard");
                    break;
                case UI_SNAPSHOT:
                    origin = I18nUtil.getMessage(
                            "com.vmware.loginsight.web.actions.settings.HealthActionBean.interactiveAnalyticsSnapshot");
                    break;
                case VAPI_MESSAGE_QUERY:
                case VAPI_PIQL_QUERY:
                    origin = I18nUtil.getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.vAPI");
                    break;
                case SCHEDULED_QUERY_SERVICE:
                    origin = I18nUtil.getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.userAlerts");
                    break;
                case SCHEDULED_REPORTS_SERVICE:
                    origin = I18nUtil
                            .getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.scheduledReports");
                    break;
                case CACHE_PRIMER:
                    origin = I18nUtil
                            .getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.precomputation");
                    break;
                case MACHINE_LEARNING_SCHEMA_DISCOVERY:
                    origin = I18nUtil
                            .getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.schemaDiscovery");
                    break;
                case TESTING:
                    origin = I18nUtil
                            .getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.internalTools");
                    break;
                case API_QUERY:
                    origin = I18nUtil.getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.restAPI");
                    break;
                case EVENT_TRENDS:
                    origin = I18nUtil.getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.eventTrends");
                    break;
                case OSI_CHECK:
                    origin = I18nUtil.getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.osiCheck");
                    break;
                case UI_PIQL:
                    origin = I18nUtil.getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.uiPiql");
                    break;
                case MACHINE_LEARNING_ALIASES:
                    origin = I18nUtil
                            .getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.machineLearningAliases");
                    break;
                case LOG_EXPORT:
                    origin = I18nUtil
                            .getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.interactiveAnalyticsExport");
                    break;
                default:
                    origin = I18nUtil.getMessage("com.vmware.loginsight.web.actions.settings.HealthActionBean.unknown");
                    break;
                }
            }
            return origin;
        }


    }
    
}
