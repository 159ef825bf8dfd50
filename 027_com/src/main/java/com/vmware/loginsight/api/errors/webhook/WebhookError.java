/*
 * Webhook error codes that Jackson writes lowercased and package-qualified, so LOCAL_URL becomes
 * com.vmware.loginsight.api.errors.webhook.local_url.
 */
package com.vmware.loginsight.api.errors.webhook;

import com.fasterxml.jackson.annotation.JsonValue;

public enum WebhookError {
   LOCAL_URL;

   @JsonValue
   public String toValue() {
      String qualifiedName = String.format("%s.%s", WebhookError.class.getPackage().getName(), toString());
      return qualifiedName.toLowerCase();
   }
}
