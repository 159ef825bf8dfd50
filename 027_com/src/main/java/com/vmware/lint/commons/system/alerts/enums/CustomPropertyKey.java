/*
 * Fixed keys for custom properties, covering log forwarder and forwarding config details, an error
 * code, tenant subscription type, readable ingestion limit and agent address.
 */
package com.vmware.lint.commons.system.alerts.enums;

public enum CustomPropertyKey {
    LOG_FORWARDER_HOST_NAME,
    LOG_FORWARDER_PROXY_NAME,
    LOG_FORWARDER_REGION,
    LOG_FORWARDER_ORG_TYPE,
    LOG_FORWARDER_SDDC_ENV,
    LOG_FORWARDER_CUSTOMER_NAME,
    LOG_FORWARDER_TYPE,
    LOG_FORWARDING_CONFIG_NAME,
    LOG_FORWARDING_ENDPOINT_URL,
    ERROR_CODE,
    TENANT_SUBSCRIPTION_TYPE,
    INGESTION_LIMIT_READABLE_FORMAT,
    AGENT_IP_ADDRESS,
    AGENT_FQDN;
}
