/*
 * Command-line tool that parses a receiver, a subject and options, loads SMTP settings through
 * ConfigReader, checks both addresses and sends a plain, HTML or attachment mail through Mailer.
 * Control runs strictly in order: parse the arguments, load the configuration, validate the
 * addresses, build the title, then send. Every failure that the code handles prints a message and
 * exits with status 1.
 */
package com.vmware.loginsight.web.utilities;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.actions.commandline.CliArgument;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.email.Mailer;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SmtpConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.commons.mail.EmailException;

public class SendEmail {
    /**
     * CommandLineAction fills these fields from their annotations: receiver and subject are
     * arguments, and the rest are optional flags whose field initialisers act as defaults.
     */
    public static class sendEmailConfiguration {
        @CliArgument(description = "Receiver", name = "receiver")
        public String receiver;

        @CliArgument(description = "Email subject", name = "subject")
        public String subject;

        @CliOption(shortOption = "m", longOption = "msgText", description = "Email content. Default: blank", hasArg = true, isRequired = false)
        public String msgText = "blank";

        @CliOption(shortOption = "f", longOption = "filePath", description = "File location. Default: null", hasArg = true, isRequired = false)
        public String filePath = null;

        /**
         * When set, the title gets the current host's IP appended.
         */
        @CliOption(shortOption = "H", longOption = "hostId", description = "Turn on/off send back with Strata host identifier. Default: false ", hasArg = false, isRequired = false)
        public boolean hostId = false;

        /**
         * This flag is only read when no filePath is given; attachment mail ignores it.
         */
        @CliOption(shortOption = "s", longOption = "simple", description = "Send simple email messages without attachment. Default: false ", hasArg = false, isRequired = false)
        public boolean isSimple = false;
    }

    public static void main(String[] args) throws IOException {
        CommandLineAction<sendEmailConfiguration> configurator = new CommandLineAction<>(sendEmailConfiguration.class, "send-email",
                "This utility helps you send email with or without attachment to a receiver using the VMware Aria Operations for Logs SMTP server settings.");

        try {
            // A parse failure exits here, before any configuration is read.
            configurator.handle(args);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }

        sendEmailConfiguration emailConfiguration = configurator.configuration();

        // If loading fails, the error is printed and the tool exits with status 1, so this
        // default instance is never used to send.
        SmtpConfig smtpConfig = new SmtpConfig();
        try {
            List<IConfigSectionHandler> sections = ConfigReader.getConfigSections(
                    new ConfigReader.ConfigSections().add(SmtpConfig.class));
            // Only SmtpConfig was requested, so the first section is taken to be it.
            smtpConfig = (SmtpConfig) sections.get(0);
        } catch (Exception e) {
            System.out.println("Failed to load configurations: " + e);
            System.exit(1);
        }
        String sender = smtpConfig.getDefaultSender();

        // The receiver is checked before the sender, so a bad receiver is reported even when the
        // sender is also invalid.
        if (!Mailer.isValidEmail(emailConfiguration.receiver)) {
            System.out.println("The provided receiver e-mail is not valid.");
            System.exit(1);
        }
        if (!Mailer.isValidEmail(sender)) {
            System.out.println("The provided sender e-mail is not valid.");
            System.exit(1);
        }

        Mailer mailer = new Mailer(smtpConfig);
        String title = emailConfiguration.subject;
        if (emailConfiguration.hostId) {
            // For example, subject "Report" becomes "Report from IP: " followed by the host's
            // address.
            title = title + " from IP: " + NetUtils.getIPForCurrentHost();
        }
        try {
            // With no path, isSimple chooses plain over HTML mail; with a path, the file is sent
            // as an attachment.
            if (emailConfiguration.filePath == null) {
                if (emailConfiguration.isSimple) {
                    mailer.sendSimpleMail(sender, emailConfiguration.receiver, title, emailConfiguration.msgText, false);
                } else {
                    mailer.sendHtmlMail(sender, emailConfiguration.receiver, title, emailConfiguration.msgText, false);
                }
            } else {
                File file = new File(emailConfiguration.filePath);
                // isFile() is false for a directory or a missing path, and both lead to exit
                // status 1.
                if (file.isFile()) {
                    String fileName = file.getName();
                    // The attachment name is the last path component, while the full path is
                    // passed separately for reading.
                    mailer.sendWithAttachment(sender, emailConfiguration.receiver, title, emailConfiguration.msgText, fileName,
                            emailConfiguration.filePath, false);
                } else {
                    System.out.println("The provided attachment file path is not valid.");
                    System.exit(1);
                }
            }
        } catch (MessagingException | EmailException e) {
            System.out.println(e.getMessage());
            System.out.println("Fail to send Email!");
            System.exit(1);
        }
    }
}
