/*
 * Builds three load balancer system alerts and sends them through the supplied alert notifier.
 * Each method formats an alert id and an explanatory message that uses a fixed tool name, builds a
 * SystemAlert from the notifier's current configuration, and sends it at once. The cluster name
 * passed at construction is used only to build the admin page link in the takeover alert.
 */
package com.vmware.loginsight.loadbalancer;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.notifications.IAlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;

import java.util.Set;

public class LoadBalancerSystemAlertSender implements ILoadBalancerSystemAlertSender {
   /**
    * The id pattern embeds the VIP, so each address gets its own alert id.
    */
   private static final String UNABLE_TO_TAKEOVER_IP_ALERT =
         SystemAlertsEnum.UNABLE_TO_TAKEOVER_IP_ALERT_PATTERN.getSystemAlertName() + "%s as it is already held by another machine";

   //formatted with the migrated IP and the application name
   private static final String TOO_MANY_IP_MIGRATIONS_ALERT =
         SystemAlertsEnum.TOO_MANY_IP_MIGRATIONS_ALERT_PATTERN.getSystemAlertName() + "%s between %s nodes";
   private final IAlertNotifier alertNotifier;
   private final String clusterName;

   public LoadBalancerSystemAlertSender(IAlertNotifier alertNotifier, String clusterName) {
      this.alertNotifier = alertNotifier;
      this.clusterName = clusterName;
   }

   @Override
   public void raiseUnableToTakeOverIPAlert(String vip) {

      // The alert id is the configured alert name followed by the VIP and the fixed suffix.
      String alertId = String.format(UNABLE_TO_TAKEOVER_IP_ALERT, vip);

      //string used in system alert to describe the application.
      final String toolName = "Log Insight";
      // Seven %s placeholders, filled in order: tool name, VIP, VIP, tool name, tool name, admin
      // page link and VIP again for the arping command.
      String alertMsg = String.format("%s is unable to acquire the High Availability IP address %s because " +
                                            "another host within the same physical network is holding the " +
                                            "IP address." +
                                            "\n\n" +
                                            "Log data sent by the clients to the High Availability IP address " +
                                            "%s will not be received by %s until either the IP address is " +
                                            "free to be acquired by %s, or the " +
                                            "administrator changes the High Availability IP by visiting the " +
                                            "%s page." +
                                            "\n\n"
                                            + "To get more information about the current status of the IP address, " +
                                            "the administrator can ping it, or run the following command from " +
                                            "any machine within the same physical network:" +
                                            "\n<i> /sbin/arping -c 4 -I eth0 %s </i>\n" +
                                            "If another host within the network still holds the IP address, " +
                                            "this command will return the hardware address of that machine.",
                                      toolName, vip,
                                      vip, toolName, toolName, clusterAdminPageUrl(), vip);
      // Built with true for the last argument, like the no-owner alert; the migrations alert
      // passes false.
      SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(), alertId, alertMsg, true);
      alertNotifier.sendAlertNotification(alert);

   }

   @Override
   public void raiseNoOwnerOfIPAlert(Set<String> vips) {

      // The id is one fixed name, not per VIP, so a single alert covers every listed address.
      String alertId = SystemAlertsEnum.NO_OWNER_OF_IP_ALERT.getSystemAlertName();

      final String toolName = "Log Insight";

      String alertMsg = String.format("%s is unable to acquire the following High Availability IP addresses - %s because too" +
                                            " many %s nodes are unavailable." +
                                            " %s relies upon achieving quorum between nodes to decide which node " +
                                            "acquires the High Availability IP address, and if too many nodes fail, " +
                                            "this cannot be achieved. The administrator should work to bring some of " +
                                            "the nodes back online. \n",
                                      toolName, String.join(",", vips), toolName, toolName);
      SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(), alertId, alertMsg, true);
      alertNotifier.sendAlertNotification(alert);

   }

   @Override
   public void raiseTooManyIPMigrationsAlert(int migrations, int elapsedMinutes, String vip) {

      // The id includes both the VIP and the tool name, keeping migration alerts separate for each
      // address.
      String alertId = String.format(TOO_MANY_IP_MIGRATIONS_ALERT, vip, "Log Insight");

      //string used in system alert to describe the application.
      final String toolName = "Log Insight";

      // Alert Specific strings
      String alertMsg = String.format("This is a notification that the High Availability IP address %s has " +
                                            "migrated between %s nodes %d times within the last %d " +
                                            "minutes. %s will migrate the high availability IP address from a " +
                                            "node if it is upgraded, put in maintenance, offline, or removed from " +
                                            "the %s cluster. " +
                                            "Each time the High Availability IP address migrates between %s cluster " +
                                            "nodes, it is unavailable for a brief " +
                                            "period of time. This might lead to a loss of messages sent to the High " +
                                            "Availability IP address unless the client sending the " +
                                            "message will retry" +
                                            " for a period of time.",
                                      vip, toolName, migrations, elapsedMinutes, toolName, toolName, toolName);
      SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(), alertId, alertMsg, false);
      alertNotifier.sendAlertNotification(alert);
   }

   private String clusterAdminPageUrl() {
      // The cluster name is HTML-escaped before it becomes both the link host and the link text,
      // because the alert message is rendered as HTML.
      String escapedServer = StringUtils.escapeHtml(clusterName);
      return "<a href='http://" + escapedServer + "/admin/cluster'>" + escapedServer + "</a>";
   }
}
