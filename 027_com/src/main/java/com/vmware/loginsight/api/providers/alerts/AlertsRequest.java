/*
 * Carries the settings of one alert as plain mutable fields, each with one getter and one setter
 * and no checks of its own. Every field starts as null, false or zero until its setter is called,
 * and nothing ties one field to another. It implements Serializable, so instances can travel as
 * Java serialized objects.
 */
package com.vmware.loginsight.api.providers.alerts;

import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.HitOperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class AlertsRequest implements Serializable {
   /**
    * The serial version is fixed, so changing it makes instances serialized before the change fail
    * to deserialize with an InvalidClassException.
    */
   private static final long serialVersionUID = 4345728541177195182L;

   private String name;
   private String info;
   private String recommendation;
   /**
    * Nullable with no default list, so getWebhookIds returns null until setWebhookIds is called.
    */
   private ArrayList<UUID> webhookIds;
   /**
    * Each enabled flag is independent of its companion fields: a false flag does not clear emails,
    * webhookIds or the vcops values.
    */
   private boolean emailEnabled;
   private String emails;
   private boolean webhookEnabled;
   private boolean vcopsEnabled;
   private String vcopsResourceKindKey;
   private String vcopsCriticality;
   private boolean autoClearAlertAfterTimeout;
   /**
    * Stored as given, with no range check, so zero or negative values pass through unchanged.
    */
   private int autoClearAlertsTimeoutMinutes;
   private AlertType alertType;
   /**
    * Neither hitCount nor hitOperator checks the other, so one can be set while the other stays at
    * 0 or null.
    */
   private int hitCount;
   private HitOperator hitOperator;
   /**
    * Carries only the long value, with no unit applied or checked here.
    */
   private long searchPeriod;
   private String chartQuery;
   private String messageQuery;

   public ArrayList<UUID> getWebhookIds() {
      return webhookIds;
   }

   /**
    * Stores the caller's list itself, not a copy, so later changes to that list show through
    * getWebhookIds.
    */
   public void setWebhookIds(ArrayList<UUID> webhookIds) {
      this.webhookIds = webhookIds;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getInfo() {
      return info;
   }

   public void setInfo(String info) {
      this.info = info;
   }

   public String getRecommendation() {
      return recommendation;
   }

   public void setRecommendation(String recommendation) {
      this.recommendation = recommendation;
   }

   public boolean isEmailEnabled() {
      return emailEnabled;
   }

   public void setEmailEnabled(boolean emailEnabled) {
      this.emailEnabled = emailEnabled;
   }

   public String getEmails() {
      return emails;
   }

   public void setEmails(String emails) {
      this.emails = emails;
   }

   public boolean isWebhookEnabled() {
      return webhookEnabled;
   }

   public void setWebhookEnabled(boolean webhookEnabled) {
      this.webhookEnabled = webhookEnabled;
   }

   public String getChartQuery() {
      return chartQuery;
   }

   public void setChartQuery(String chartQuery) {
      this.chartQuery = chartQuery;
   }

   public long getSearchPeriod() {
      return searchPeriod;
   }

   public void setSearchPeriod(long searchPeriod) {
      this.searchPeriod = searchPeriod;
   }

   public int getHitCount() {
      return hitCount;
   }

   public void setHitCount(int hitCount) {
      this.hitCount = hitCount;
   }

   public AlertType getAlertType() {
      return alertType;
   }

   public void setAlertType(AlertType alertType) {
      this.alertType = alertType;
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

   public String getVcopsCriticality() {
      return vcopsCriticality;
   }

   public void setVcopsCriticality(String vcopsCriticality) {
      this.vcopsCriticality = vcopsCriticality;
   }

   public boolean isVcopsEnabled() {
      return vcopsEnabled;
   }

   public void setVcopsEnabled(boolean vcopsEnabled) {
      this.vcopsEnabled = vcopsEnabled;
   }

   public HitOperator getHitOperator() {
      return hitOperator;
   }

   public void setHitOperator(HitOperator hitOperator) {
      this.hitOperator = hitOperator;
   }

   public String getVcopsResourceKindKey() {
      return vcopsResourceKindKey;
   }

   public void setVcopsResourceKindKey(String vcopsResourceKindKey) {
      this.vcopsResourceKindKey = vcopsResourceKindKey;
   }

   public String getMessageQuery() {
      return messageQuery;
   }

   public void setMessageQuery(String messageQuery) {
      this.messageQuery = messageQuery;
   }
}
