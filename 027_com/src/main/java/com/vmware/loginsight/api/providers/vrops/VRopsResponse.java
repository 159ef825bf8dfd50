/*
 * Carries a VropsConfig's settings as a response object: the constructor copies location,
 * username, decrypted password, the flags and target, and computes enableLaunchInContext through
 * checkLaunchInContext, which builds a VropsAdapter to ask the configured server. The class-level
 * Jackson annotation drops the password property whenever the object is read from or written to
 * JSON. Server code can still read and change the password through showPassword and setPassword.
 * The constructor never sets method, so it stays null unless setMethod is called.
 */
package com.vmware.loginsight.api.providers.vrops;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.vrops.VropsAdapter;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;

@JsonIgnoreProperties("password")
public class VRopsResponse {
   private String hostname;
   private String username;
   private String password;
   private Boolean passwordSet;
   private Boolean enableAlertsIntegration;
   private Boolean enableLaunchInContext;
   private Boolean enableMetricCalculation;
   private String method;
   private String target;

   public VRopsResponse() {

   }

   public VRopsResponse(VropsConfig config) {
      hostname = config.getLocation();
      username = config.getUsername();
      // Holds the plain-text value from unencryptedPassword, and only showPassword returns it.
      password = config.unencryptedPassword();
      passwordSet = config.getPasswordIsSet();
      enableAlertsIntegration = config.getEnabled();
      // Computed live rather than copied, so building a response can take as long as the adapter
      // check, and the value reflects the check's result at this moment.
      enableLaunchInContext = checkLaunchInContext(config);
      enableMetricCalculation = config.getEnableMetricCalculation();
      target = config.getTarget();
   }

   public Boolean geteEnableMetricCalculation() {
      return enableMetricCalculation;
   }

   public Boolean getEnableMetricCalculation() {
      return enableMetricCalculation;
   }

   public void setEnableMetricCalculation(Boolean enableMetricCalculation) {
      this.enableMetricCalculation = enableMetricCalculation;
   }

   public String getHostname() {
      return hostname;
   }

   public void setHostname(String hostname) {
      this.hostname = hostname;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public Boolean getPasswordSet() {
      return passwordSet;
   }

   public void setPasswordSet(Boolean passwordSet) {
      this.passwordSet = passwordSet;
   }

   public Boolean getEnableAlertsIntegration() {
      return enableAlertsIntegration;
   }

   public void setEnableAlertsIntegration(Boolean enbleAlertsIntegration) {
      this.enableAlertsIntegration = enbleAlertsIntegration;
   }

   public Boolean getEnableLaunchInContext() {
      return enableLaunchInContext;
   }

   public void setEnableLaunchInContext(Boolean enableLauchInContext) {
      this.enableLaunchInContext = enableLauchInContext;
   }

   public String showPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   /**
    * @return the method
    */
   public String getMethod() {
      return method;
   }

   /**
    * @param method the method to set
    */
   public void setMethod(String method) {
      this.method = method;
   }

   /**
    * @return the target
    */
   public String getTarget() {
      return target;
   }

   /**
    * @param target the target to set
    */
   public void setTarget(String target) {
      this.target = target;
   }

   /**
    * Returns true only when location and username are both non-empty and the adapter reports a
    * registered resource. For example, an empty username returns false without building any
    * adapter. Any exception thrown while creating the adapter or running the check is swallowed
    * and also yields false.
    */
   public static boolean checkLaunchInContext(VropsConfig config) {
      if (StringUtils.notEmpty(config.getLocation()) && StringUtils.notEmpty(config.getUsername())) {
         try {
            // The adapter combines the given config with the current UI, auth, load balancer and
            // distributed settings read from the two singletons.
            VropsAdapter vropsAdapter = VropsAdapter.factory(config, APIConfigManager.getInstance().getLogUiConfig(),
                  DirectoryManager.getInstance().getAuthConfig(),
                  APIConfigManager.getInstance().getLoadBalancerConfig(),
                  APIConfigManager.getInstance().getDistributedConfig());
            return vropsAdapter.isThisRegisteredResource();
         } catch (Exception e) {
            return false;
         }
      }
      return false;
   }
}
