/*
 * Holds a scheduled-report request body and checks it. setValuesToScheduledReportRequest fills the
 * gaps in this request from an existing report. getValidationErrors gathers every field error into
 * one ValidationErrors: it first calls getRecipientsValidationErrors, then checks the top-level
 * fields, then the schedule and config sub-objects. Before each sub-object it resets the queued
 * validators, so each validateAndAppend runs only the rules meant for that object. The isRequired
 * flag decides whether a missing field is reported.
 */
package com.vmware.loginsight.api.v2.providers.scheduledreports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportModel;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportRecipients;

import java.util.UUID;

public class ScheduledReportRequest extends ScheduledReportModel {

   private static final long serialVersionUID = -7281495991499809183L;

   public ScheduledReportRequest() {
      super();
   }

   public ScheduledReportRequest(UUID id, String name, String info, boolean enabled, ScheduledReportRecipients recipients, ConfigType type, Schedule schedule, Config config, String contentPackNamespace) {
      super(id, name, info, enabled, recipients, type, schedule, config);
   }

   /**
    * If any field in this model is null, that field's value is copied from the model given as parameter.
    */
   public void setValuesToScheduledReportRequest(ScheduledReportsResponse res) {
      if (StringUtils.empty(super.getName())) {
         super.setName(res.getName());
      }

      if (super.getInfo() == null) {
         super.setInfo(res.getInfo());
      }

      if (super.getType() == null) {
         super.setType(res.getType());
      }

      // Schedule sub-fields are merged one by one only when this request has a schedule. This
      // branch reads res.getSchedule() without a null check, so res must carry a schedule whenever
      // this request has one.
      if(super.getSchedule() != null) {
         if(super.getSchedule().getStartDate() == null) {
            super.getSchedule().setStartDate(res.getSchedule().getStartDate());
         }
         if(super.getSchedule().getEvery() == null) {
            super.getSchedule().setEvery(res.getSchedule().getEvery());
         }
         if(super.getSchedule().getOnDays() == null) {
            super.getSchedule().setOnDays(res.getSchedule().getOnDays());
         }
         if(super.getSchedule().getType() == null) {
            super.getSchedule().setType(res.getSchedule().getType());
         }
      } else {
         // With no schedule in the request, the schedule object held by res is set as it is
         // instead of being merged.
         super.setSchedule(res.getSchedule());
      }

      // As with schedule, res must have recipients whenever this request has a recipients object,
      // or the reads below fail.
      if(super.getRecipients() != null) {
         if(super.getRecipients().getEmails() == null) {
            super.getRecipients().setEmails(res.getRecipients().getEmails());
         }
         if(super.getRecipients().getWebhooks() == null) {
            super.getRecipients().setWebhooks(res.getRecipients().getWebhooks());
         }
      } else {
         super.setRecipients(res.getRecipients());
      }

      if(super.getConfig() != null) {
         if(super.getConfig().getDashboard() == null) {
            super.getConfig().setDashboard(res.getConfig().getDashboard());
         } else if(super.getConfig().getDashboard().getId() == null) {
            super.getConfig().getDashboard().setId(res.getConfig().getDashboard().getId());
         }

         if(super.getConfig().getContentpack() == null) {
            super.getConfig().setContentpack(res.getConfig().getContentpack());
         } else if(super.getConfig().getContentpack().getNamespace() == null) {
            super.getConfig().getContentpack().setNamespace(res.getConfig().getContentpack().getNamespace());
         }

         if(super.getConfig().getPeriod() == null) {
            super.getConfig().setPeriod(res.getConfig().getPeriod());
         }
      } else {
         super.setConfig(res.getConfig());
      }
   }

   @JsonIgnore
   public ValidationErrors getRecipientsValidationErrors(boolean isRequired) throws ApiProvidersException {
      // Recipients are required only when isRequired is set and the report is enabled, so a
      // disabled report may leave them out even when isRequired is true.
      ValidationErrors vErrors = new ValidationErrors()
         .requiredOf("recipients", ScheduledReportRecipients.class, (isRequired && super.isEnabled()))
      .validateAndAppend(this);

      if (super.getRecipients() != null) {
         // An enabled report whose recipients object has neither emails nor webhooks gets a single
         // error here, and the per-list format checks are skipped.
         if(super.isEnabled() && !super.getRecipients().hasRecipients()) {
            vErrors.addError("emails or webhooks",
               CommonErrors.FieldErrors.FIELD_REQUIRED, "At least one recipient is required to enable the report.", null);
         } else {
            if (super.getRecipients().hasEmails()) {
               // Clears the rules queued for the request itself, so this validateAndAppend applies
               // only the email-list rule to the recipients object.
               vErrors.resetValidators();
               vErrors
                  .isListOfEmails("emails", false, true)
                  .validateAndAppend(super.getRecipients());
            }

            if (super.getRecipients().hasWebhooks()) {
               vErrors.resetValidators();
               vErrors
                  .isListOfWebhookIDs("webhooks", false, true)
                  .validateAndAppend(super.getRecipients());
            }
         }
      }

      return vErrors;
   }

   @JsonIgnore
   public ValidationErrors getValidationErrors(boolean isRequired) throws ApiProvidersException {
      // Recipient errors come first, and every later check appends to the same object, so the
      // caller gets all errors in one result.
      ValidationErrors vErrors = getRecipientsValidationErrors(isRequired);
      vErrors.resetValidators();

      vErrors
         .requiredOf("name", String.class, isRequired)
         .requiredOf("info", String.class, false) //nullable field
         .requiredOf("type", ConfigType.class, isRequired)
         .requiredOf("schedule", Schedule.class, isRequired)
         .requiredOf("config", Config.class, isRequired)
         .validateAndAppend(this);

      if(super.getSchedule() != null) {
         vErrors.resetValidators();
         // The every value must lie from 1 to 100, so 0 or 101 is reported.
         vErrors.requiredOf("startDate", Long.class, isRequired)
            .range("every", 1, 100, isRequired)
            .requiredOf("type", ScheduleType.class, isRequired)
            .validateAndAppend(super.getSchedule());

         if(super.getSchedule().getType() != null) {
            vErrors.resetValidators();
            // The onDays list is required for any schedule type other than DAILY, whatever
            // isRequired is. The type is matched by its toString() text.
            boolean noOfDaysRequired = !(super.getSchedule().getType().toString().equals("DAILY"));
            vErrors.isListOf("onDays", Integer.class, noOfDaysRequired, true)
               .validateAndAppend(super.getSchedule());

            // For a monthly schedule, onDays are days of the month: [1, 15, 31] passes, while [0]
            // or [32] adds an out-of-range error.
            if(super.getSchedule().getType().toString().equals("MONTHLY") &&
               !(CollectionUtils.validateItemsRange(super.getSchedule().getOnDays(), 1, 31))) {
               vErrors.addError("onDays", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
                  "For Monthly schedule onDays should be from 1 to 31.", null);
            }

            // For a weekly schedule, days run from 1 to 7, so [7] passes and [8] fails.
            if(super.getSchedule().getType().toString().equals("WEEKLY") &&
               !(CollectionUtils.validateItemsRange(super.getSchedule().getOnDays(), 1, 7))) {
               vErrors.addError("onDays", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
                  "For Weekly schedule onDays should be from 1 to 7.", null);
            }
         }
      }

      if(super.getConfig() != null) {
         vErrors.resetValidators();
         vErrors.requiredOf("dashboard", Dashboard.class, isRequired)
            .requiredOf("contentpack", ContentPack.class, isRequired)
            .requiredOf("period", Integer.class, isRequired)
            .validateAndAppend(super.getConfig());

         // A period below 1, such as 0 or -5, is rejected; a null period is left to the required
         // check above.
         if(super.getConfig().getPeriod() != null && super.getConfig().getPeriod().intValue() < 1) {
            vErrors.addError("period", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
               "The minimum value for dashboard schedule duration is 1 minute.", null);
         }

         // The nested dashboard and content pack are checked only when present, for their id and
         // namespace respectively.
         if(super.getConfig().getDashboard() != null) {
            vErrors.resetValidators();
            vErrors.requiredOf("id", String.class, isRequired)
               .validateAndAppend(super.getConfig().getDashboard());
         }

         if(super.getConfig().getContentpack() != null) {
            vErrors.resetValidators();
            vErrors.requiredOf("namespace", String.class, isRequired)
               .validateAndAppend(super.getConfig().getContentpack());
         }
      }

      return vErrors;
   }
}
