/*
 * Describes who an alert notifies: email addresses, webhook ids and an optional vROps target,
 * which is held in the nested Vrops type. The constructors build it either from an existing Alert
 * or from a raw email string. The setup methods then validate the values and write them onto an
 * Alert. Each setup method either completes its writes or throws ApiProvidersException, and
 * setupEmailComponents throws before touching the alert. setupVcopsComponents calls
 * setupVcopsResourceComponents only when a resource kind key is given and vROps configuration
 * exists.
 */
package com.vmware.loginsight.api.v2.providers.alerts;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationHelper;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.exceptions.ParsingException;
import com.vmware.loginsight.commons.vrops.VropsAdapter;
import com.vmware.loginsight.commons.vrops.VropsResource;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.database.dao.WebhookDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class AlertRecipients {

    /**
     * Matched with exact, case-sensitive equality, so "Warning" is rejected while "warning"
     * passes.
     */
    private static final List<String> PERMITTED_CRITICALITY_LIST = Arrays.asList("none", "info", "warning", "immediate", "critical");
    private List<String> emails;
    private List<UUID> webhookIds;
    /**
     * Set only by the two-string constructor.
     */
    private String webhooks;
    private Vrops vrops;

    public AlertRecipients() {
    }

    /**
     * Copies the alert's recipients; the webhooks string is left null here.
     */
    public AlertRecipients(Alert alert) {
        this.emails = StringUtils.empty(alert.getEmails()) ? new ArrayList<>() : Arrays.asList(alert.getEmails().split("\\s*(,|\\s)\\s*"));
        this.webhookIds = alert.getWebhookIds();
        this.vrops = new Vrops(alert.getVcopsResourceName(), alert.getVcopsResourceKindKey(), alert.getVcopsCriticality(),
                alert.isAutoClearAlertAfterTimeout(), alert.getAutoClearAlertsTimeoutMinutes());
    }

    /**
     * Splits the email string the same way as the Alert constructor and keeps the webhooks string
     * unparsed.
     */
    public AlertRecipients(String emails, String webhooks) {
        this.emails = StringUtils.empty(emails) ? new ArrayList<>() : Arrays.asList(emails.split("\\s*(,|\\s)\\s*"));
        this.webhooks = webhooks;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<UUID> getWebhookIds() {
        return webhookIds;
    }

    public void setWebhookIds(List<UUID> webhookIds) {
        this.webhookIds = webhookIds;
    }

    public void setVrops(Vrops vrops) {
        this.vrops = vrops;
    }

    public Vrops getVrops() {
        return vrops;
    }

    /**
     * Holds the vROps target and auto-clear settings. The primitive fields default to false and 0
     * when built with the no-argument constructor.
     */
    public static class Vrops {
        private String vcopsResourceName;
        private String vcopsResourceKindKey;
        private String vcopsCriticality;
        private boolean autoClearAlertAfterTimeout;
        private int autoClearAlertsTimeoutMinutes;

        public Vrops(){

        }

        public Vrops(String vcopsResourceName, String vcopsResourceKindKey, String vcopsCriticality, boolean autoClearAlertAfterTimeout, int autoClearAlertsTimeoutMinutes) {
            this.vcopsResourceName = vcopsResourceName;
            this.vcopsResourceKindKey = vcopsResourceKindKey;
            this.vcopsCriticality = vcopsCriticality;
            this.autoClearAlertAfterTimeout = autoClearAlertAfterTimeout;
            this.autoClearAlertsTimeoutMinutes = autoClearAlertsTimeoutMinutes;
        }

        public String getVcopsResourceName() {
            return vcopsResourceName;
        }

        public void setVcopsResourceName(String vcopsResourceName) {
            this.vcopsResourceName = vcopsResourceName;
        }

        public String getVcopsResourceKindKey() {
            return vcopsResourceKindKey;
        }

        public void setVcopsResourceKindKey(String vcopsResourceKindKey) {
            this.vcopsResourceKindKey = vcopsResourceKindKey;
        }

        public String getVcopsCriticality() {
            return vcopsCriticality;
        }

        public void setVcopsCriticality(String vcopsCriticality) {
            this.vcopsCriticality = vcopsCriticality;
        }

        public boolean isAutoClearAlertAfterTimeout() {
            return autoClearAlertAfterTimeout;
        }

        public void setAutoClearAlertAfterTimeout(boolean autoClearAlertAfterTimeout) {
            this.autoClearAlertAfterTimeout = autoClearAlertAfterTimeout;
        }

        public int getAutoClearAlertsTimeoutMinutes() {
            return autoClearAlertsTimeoutMinutes;
        }

        public void setAutoClearAlertsTimeoutMinutes(int autoClearAlertsTimeoutMinutes) {
            this.autoClearAlertsTimeoutMinutes = autoClearAlertsTimeoutMinutes;
        }
    }

    /**
     * Validates the given email recipients and sets them on the alert, merging with the alert's existing ones when subscribing
     */
    public void setupEmailComponents(Alert alert, boolean subscribe) throws ApiProvidersException {
        // A null list counts as empty, which disables email on the alert and, unless subscribing,
        // clears its addresses.
        List<String> emailsList = getEmails() == null
                ? new ArrayList<>()
                : getEmails();

        // Every address is checked before the alert is changed, so one bad address rejects the
        // whole request with BAD_REQUEST.
        for (String email : emailsList) {
            try {
                ValidationHelper.isEmail(email, true);
            } catch (ValidationHelper.ValidationException e) {
                String errorMessage = "The '" + email + "' is not a correct email address";
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, errorMessage);
            }
        }

        // The flag depends only on this request's list, not on the merged set built below.
        alert.setEmailEnabled(!emailsList.isEmpty());

        // Collecting into a set removes duplicate addresses. The set's iteration order is not
        // defined, so the joined string may list the addresses in any order.
        Set emails = emailsList.stream().collect(Collectors.toSet());
        // When subscribing, the alert's existing addresses are added to the new ones. For example,
        // request [a] with stored "b, a" gives the two addresses a and b.
        if (subscribe && StringUtils.notEmpty(alert.getEmails())) {
            emails.addAll(Arrays.stream(alert.getEmails().split("\\s*(,|\\s)\\s*")).collect(Collectors.toSet()));
        }
        alert.setEmails(String.join(", ", emails));
    }

    /**
     * Whenever invoked will set-up the webhook ids the alert's produced events will be sent to
     */
    public void setupWebhookComponents(Alert alert, boolean subscribe) throws ApiProvidersException {
        // Each requested id must match a stored webhook; the first unknown id ends the call before
        // the alert changes.
        WebhookDAO webhookDAO = new WebhookDAO();
        try {
            // Check that webhook ids are actually webhooks ids!
            if (getWebhookIds() != null) {
                for (UUID uid : getWebhookIds()) {
                    Webhook webhook = webhookDAO.getWebhookById(uid);
                    if (webhook == null) {
                        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                "There is no webhook for specified id: " + uid);
                    }
                }
            }
        } catch (CassandraException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "There was a problem during webhook Id validation");
        }

        // A set removes duplicate ids. With subscribe, the alert's current ids are added, so the
        // result is the union of old and new ids.
        Set<UUID> webhooks = new HashSet<>();
        if (getWebhookIds() != null) {
            webhooks.addAll(getWebhookIds());
        }
        if (subscribe) {
            webhooks.addAll(alert.getWebhookIds());
        }
        alert.setWebhookIds(webhooks.stream().collect(Collectors.toList()));

        // Enabled only when this request names at least one webhook, whatever the merged list
        // holds.
        alert.setWebhookEnabled(getWebhookIds() != null && !getWebhookIds().isEmpty());
    }

    /**
     * Whenever invoked will set-up vrops components and validate vcopsResourceKindKey if it is provided
     */
    public void setupVcopsComponents(Alert newAlert) throws ApiProvidersException {
        // A missing Vrops section turns vROps off for the alert. When the section is present,
        // vROps ends enabled unless a check below throws.
        if (getVrops() != null) {
            Vrops vrops = getVrops();

            // The auto-clear settings are copied before any validation, so they are already on the
            // alert if a later check throws.
            newAlert.setAutoClearAlertAfterTimeout(vrops.isAutoClearAlertAfterTimeout());
            newAlert.setAutoClearAlertsTimeoutMinutes(vrops.getAutoClearAlertsTimeoutMinutes());

            String vcopsCriticality = vrops.getVcopsCriticality();
            // An empty criticality is allowed and leaves the alert's value as it is. Any other
            // value must be in the permitted list.
            if (!StringUtils.empty(vcopsCriticality) && !PERMITTED_CRITICALITY_LIST.contains(vcopsCriticality)) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                        "The '" + vcopsCriticality + "' is not a correct value for 'vcopsCriticality'. Permitted values are: " + PERMITTED_CRITICALITY_LIST.toString());
            }
            if (!StringUtils.empty(vcopsCriticality)) {
                newAlert.setVcopsCriticality(vcopsCriticality);
            }


            // vROps counts as integrated exactly when reading its configuration does not throw
            // MissingConfigurationException.
            boolean vropsIsIntegrated;
            try {
                APIConfigManager.getInstance().getVRopsConfig();
                vropsIsIntegrated = true;
            } catch (MissingConfigurationException e) {
                // No VROPS integration to validate against.
                vropsIsIntegrated = false;
            }

            // A resource kind key is accepted only when vROps is configured and the key matches a
            // resource there. Otherwise the request fails with BAD_REQUEST; no key means no check
            // at all.
            if (vropsIsIntegrated && !StringUtils.empty(vrops.getVcopsResourceKindKey())) {
                if (!setupVcopsResourceComponents(newAlert)) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                            "The 'vcopsResourceKindKey' does not match any of existing resources of vROps");
                }
            } else if (!StringUtils.empty(vrops.getVcopsResourceKindKey())) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                        "vROps should be already configured to allow setting 'vcopsResourceKindKey' field");
            }

            newAlert.setVcopsEnabled(true);
        } else {
            newAlert.setVcopsEnabled(false);
        }
    }

    /**
     * Whenever invoked will try to ensure that the vcopsResourceKindKey exists in the integrated vROPS.
     */
    public boolean setupVcopsResourceComponents(Alert newAlert) throws ApiProvidersException {
        // The key is parsed into a VropsResource. Resources are then looked up by the parsed name,
        // and the first one that equals the parsed resource wins; its key and name are copied onto
        // the alert.
        try {
            VropsAdapter adapter =
                    VropsAdapter.factory(APIConfigManager.getInstance().getVRopsConfig(), null, null, null, null);

            VropsResource userVropsResource = new VropsResource(getVrops().getVcopsResourceKindKey());

            VropsResource[] resources =
                    adapter.lookupResourceByName(userVropsResource.getResourceName());

            for (VropsResource resource : resources) {
                if (userVropsResource.equals(resource)) {
                    newAlert.setVcopsResourceKindKey(getVrops().getVcopsResourceKindKey());
                    newAlert.setVcopsResourceName(userVropsResource.getResourceName());

                    return true;
                }
            }
        } catch (ParsingException e) {
            // A key that cannot be parsed gives its own message. Any other failure, including a
            // lookup error, is reported as a failed validation, also as BAD_REQUEST.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "Could not parse required fields from raw body of 'vcopsResourceKindKey'");
        } catch (Exception e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "The validation of the field 'vcopsResourceKindKey' failed");
        }

        // Reached when the lookup returns no equal resource; the caller turns this into
        // BAD_REQUEST.
        return false;
    }
}
