/*
 * Sends account notification emails: an inactivity login reminder, an inactivity lock notice, a
 * password-expiry reminder, a password-expiry lock notice, and token links for password reset or
 * completing registration. Instance methods read SMTP, UI and load-balancer settings from the
 * shared configurationHolder, which the configure calls fill, while the two static token senders
 * take those settings as arguments. Every path first checks for a user with an email, then builds
 * an HTML-escaped link from the base URL, formats it into a fixed HTML template and sends it
 * through a new Mailer. Send and configuration failures are logged as warnings and never rethrown,
 * so callers cannot tell whether a mail went out.
 */
package com.vmware.loginsight.authservice;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.email.Mailer;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;

import org.apache.commons.mail.EmailException;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-user state, so one instance can serve every notification once it is configured.
 */
public class AuthNotificationSender implements Configurable {
   private static final Logger logger = CustomLogger.getLogger(AuthNotificationSender.class);

   /**
    * Registers the three sections that the instance methods later fetch through getConfiguration;
    * fetching a section not registered here has no source to come from.
    */
   public final ConfigurationHolder configurationHolder = (new ConfigurationHolder()).addSectionInterestedByItself(SmtpConfig.class).addSectionInterestedByItself(LogUiConfig.class).addSectionInterestedByItself(LoadBalancerConfig.class);
   private static final String PASSWORD_RESET_SUBJECT = "Password Reset Requested for %s";
   /**
    * The single %1$s appears twice, so one format argument fills both the href attribute and the
    * visible link text.
    */
   private static final String PASSWORD_RESET_MESSAGE = "Greetings from VMware Aria Operations for Logs,\n\nWe received a request to reset the password for the Operations for Logs account associated with this e-mail address. Click the link below to reset your password:\n\n<a href='%1$s'>%1$s</a>\n\nIf clicking the link doesn't work, you can copy and paste the link into your web browser's address bar. You will be able to create a new password for your Operations for Logs account after clicking the link above.\n\n—\nHappy Logging,\nThe Operations for Logs Team";
   private static final String COMPLETE_REGISTRATION_SUBJECT = "Complete Registration for %s";
   private static final String COMPLETE_REGISTRATION_MESSAGE = "Hello,\n\nYou now have access to VMware Aria Operations for Logs. Click the link below to activate your account:\n\n<a href='%1$s'>%1$s</a>\n\n—\nHappy Logging,\nThe Operations for Logs Team";
   private static final String LOGIN_REMINDER_SUBJECT = "Reminder: Your Operations for Logs account will be locked in 3 days.";
   /**
    * The plain %s takes the first argument (the user name), and the explicit %2$s takes the second
    * (the URL) for both its uses.
    */
   private static final String LOGIN_REMINDER_MESSAGE = "Dear %s,\n\nWe just saw that you were not active in past 32 days. For security reasons your account will be locked after 3 days. \n\nPlease click below link to sign in to your Operations for Logs account to keep it active.\n\n<a href='%2$s'>%2$s</a>\n\nIf clicking the link doesn't work, you can copy and paste the link into your web browser's address bar.\n\n—\nHappy Logging,\nThe VMware Aria Operations for Logs Team";
   private static final String LOGIN_LOCK_SUBJECT = "Your Operations for Logs account has been locked";
   private static final String LOGIN_LOCK_MESSAGE = "Dear %s,\n\nThis alert is about your VMware Aria Operations for Logs installation on <a href='%2$s'>%2$s</a>\n\nWe just saw that you were not active in past 35 days. For security reasons your account has been locked.\n\nPlease contact to your system administrator to unlock your account.\n\n—\nHappy Logging,\nThe Operations for Logs Team";
   private static final String PASSWORD_REMINDER_SUBJECT = "Reminder: Change your Operations for Logs Password";
   /**
    * The %d needs an integral argument, which is why sendPasswordReminder passes the day count as
    * a long; a floating value would make String.format throw.
    */
   private static final String PASSWORD_REMINDER_MESSAGE = "Dear %s,\n\nYour password will expire and your account will be locked in %d days.\n\nPlease click below link to change your Operations for Logs account password to keep it active.\n\n<a href='%3$s'>%3$s</a>\n\nIf clicking the link doesn't work, you can copy and paste the link into your web browser's address bar.\n\n—\nHappy Logging,\nThe VMware Aria Operations for Logs Team";
   private static final String PASSWORD_LOCK_SUBJECT = "Your Operations for Logs account has been locked";
   /**
    * Same argument layout as the inactivity lock message: the user name first, then the base URL
    * used twice.
    */
   private static final String PASSWORD_LOCK_MESSAGE = "Dear %s,\n\nThis alert is about your VMware Aria Operations for Logs installation on <a href='%2$s'>%2$s</a>\n\nPlease be informed that your account has been locked due to 60 days password restriction policy.\n\nPlease contact to your system administrator to unlock your account.\n\n—\nHappy Logging,\nThe Operations for Logs Team";

   @Override
   public void configure(Collection<IConfigSectionHandler> collection) throws ConfigurationException {
      // Must run before any instance send; until then, getConfiguration reports a missing section
      // through MissingConfigurationException, which the send methods catch and log.
      this.configurationHolder.configure(collection);
   }

   @Override
   public boolean reconfigure(Collection<IConfigSectionHandler> collection, boolean dryRun) throws ConfigurationException {
      // Passes dryRun through unchanged and returns the holder's answer about whether the new
      // sections were accepted.
      return configurationHolder.reconfigure(collection, dryRun);
   }

   @Override
   public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
      return this.configurationHolder.sectionsInterestedIn();
   }

   /**
    * Gets Operations for Logs URL as HTML escaped string
    */
   private String getLoginsightURLEscaped(String path) throws MissingConfigurationException, MalformedURLException {
      // Both sections are required; if either is absent, the exception propagates to the calling
      // send method before any mail is built.
      final LogUiConfig uiConfig = configurationHolder.getConfiguration(LogUiConfig.class);
      final LoadBalancerConfig lbConfig = configurationHolder.getConfiguration(LoadBalancerConfig.class);

      // The path is appended to the base URL as is and the whole result is escaped, because it is
      // placed inside an href attribute and as link text; for example, "usersettings" yields the
      // escaped form of the base URL followed by "usersettings".
      return StringUtils.escapeHtml(NetUtils.getLogInsightUrl(uiConfig, lbConfig, true, true) + path);
   }

   /**
    * Sends user a login reminder mail after X days of non activity
    */
   public void sendLoginReminder(User user) {
      // A null user or empty email returns before any configuration is read, so nothing is sent
      // and nothing is thrown.
      if (user == null || StringUtils.empty(user.getEmail())) {
         logger.warn("No user email found, when reminding user to login.");
         return;
      }

      try {
         // An empty path links to the base URL itself.
         String logInsightUrl = getLoginsightURLEscaped("");
         String message = String.format(LOGIN_REMINDER_MESSAGE, user.getUserName(), logInsightUrl);
         // The SMTP section is read on every call, so a reconfigured mail server takes effect on
         // the next send without rebuilding this object.
         final SmtpConfig smtpConfig = configurationHolder.getConfiguration(SmtpConfig.class);
         Mailer mailer = new Mailer(smtpConfig);
         mailer.sendHtmlMail(user.getEmail(), LOGIN_REMINDER_SUBJECT, message, false);
      } catch (MalformedURLException | MessagingException | EmailException | MissingConfigurationException e) {
         logger.warn("Failed to notify user about password reset: " + e);
      }
   }

   /**
    * Sends user about locking after X days for non activity
    */
   public void sendLoginLockedNotification(User user) {
      if (user == null || StringUtils.empty(user.getEmail())) {
         logger.warn("No user email found, when notifying user about account lock, due to no activity.");
         return;
      }

      try {
         // Here the Mailer is built before the URL; any failure in either step lands in the same
         // catch, so the order changes no outcome.
         final SmtpConfig smtpConfig = configurationHolder.getConfiguration(SmtpConfig.class);
         Mailer mailer = new Mailer(smtpConfig);
         String message = String.format(LOGIN_LOCK_MESSAGE, user.getUserName(), getLoginsightURLEscaped(""));
         mailer.sendHtmlMail(user.getEmail(), LOGIN_LOCK_SUBJECT, message, false);
      } catch (MalformedURLException | MessagingException | EmailException | MissingConfigurationException e) {
         logger.warn("Failed to notify user about password reset: " + e);
      }

   }

   /**
    * Sends user about password reset mail before X days of expiring
    */
   public void sendPasswordReminder(User user, long remainingTime) {
      if (user == null || StringUtils.empty(user.getEmail())) {
         logger.warn("No user email found, when reminding user to change password.");
         return;
      }
      try {
         // toDays truncates toward zero, so 259,200,000 ms gives 3 days but 250,000,000 ms (about
         // 2.9 days) gives 2, and anything under one day shows as 0.
         String message = String.format(PASSWORD_REMINDER_MESSAGE, user.getUserName(),
               TimeUnit.MILLISECONDS.toDays(remainingTime), getLoginsightURLEscaped("usersettings"));
         final SmtpConfig smtpConfig = configurationHolder.getConfiguration(SmtpConfig.class);
         Mailer mailer = new Mailer(smtpConfig);
         mailer.sendHtmlMail(user.getEmail(), PASSWORD_REMINDER_SUBJECT, message, false);
      } catch (MalformedURLException | MessagingException | EmailException | MissingConfigurationException e) {
         logger.warn("Failed to notify user about password reset: " + e);
      }
   }

   /**
    * Sends the password-policy lock notice with a link to the base URL; follows the same guard,
    * build, send and log steps as the inactivity lock notice.
    */
   public void sendPasswordLockedNotification(User user) {
      if (user == null || StringUtils.empty(user.getEmail())) {
         logger.warn("No user email found, when notifying user about account lock due to 60 days password restriction.");
         return;
      }
      try {
         final SmtpConfig smtpConfig = configurationHolder.getConfiguration(SmtpConfig.class);
         Mailer mailer = new Mailer(smtpConfig);
         String message = String.format(PASSWORD_LOCK_MESSAGE, user.getUserName(), getLoginsightURLEscaped(""));
         mailer.sendHtmlMail(user.getEmail(), PASSWORD_LOCK_SUBJECT, message, false);
      } catch (MalformedURLException | MessagingException | EmailException | MissingConfigurationException e) {
         logger.warn("Failed to notify user about password reset: " + e);
      }

   }

   /**
    * Static entry point that needs no configured instance; the subject is filled with the user
    * name here, and the body keeps its %1$s placeholder for sendTokenMessage to fill.
    */
   public static void sendPasswordResetMessage(User user, String token, LogUiConfig config,
                                               LoadBalancerConfig loadBalancerConfig, SmtpConfig smtpConfig) {
      sendTokenMessage(user, PASSWORD_RESET_MESSAGE, String.format(PASSWORD_RESET_SUBJECT, user.getUserName()), token,
            config, loadBalancerConfig, smtpConfig);
   }

   /**
    * Uses the same link path as the password reset; only the template and subject differ.
    */
   public static void sendCompleteRegistrationMessage(User user, String token, LogUiConfig config,
                                                      LoadBalancerConfig loadBalancerConfig, SmtpConfig smtpConfig) {
      sendTokenMessage(user, COMPLETE_REGISTRATION_MESSAGE, String.format(COMPLETE_REGISTRATION_SUBJECT, user.getUserName()), token,
            config, loadBalancerConfig, smtpConfig);
   }

   /**
    * The message parameter is a template with one %1$s slot, while the subject arrives already
    * formatted.
    */
   private static void sendTokenMessage(User user, String message, String subject, String token, LogUiConfig config,
                                        LoadBalancerConfig lbConfig, SmtpConfig smtpConfig) {
      if (user == null || StringUtils.empty(user.getEmail())) {
         logger.warn("No user email found, when sending password reset notification.");
         return;
      }

      String resetUrl = "";
      try {
         // Both reset and registration links point at "completeregistration?" followed by the raw
         // token, so the token must already be in query-string form.
         resetUrl = NetUtils.getLogInsightUrl(config, lbConfig, true, true) + "completeregistration?"
               + token;
         // Escaping comes after the token is appended, so characters such as & in the token become
         // HTML entities inside the href.
         resetUrl = StringUtils.escapeHtml(resetUrl);
         message = String.format(message, resetUrl);
         Mailer mailer = new Mailer(smtpConfig);
         mailer.sendHtmlMail(user.getEmail(), subject, message, false);
      } catch (MalformedURLException | MessagingException | EmailException e) {
         logger.warn("Failed to send password reset message: " + e);
      }
   }

}
