/*
 * Each send method builds a fresh Commons Email message, either HtmlEmail or SimpleEmail, and
 * fills in its body and any attachment. It then hands the message to send, which applies the
 * shared SMTP settings, the sender, recipients and subject, and delivers it. Overloads without a
 * sender pass the configured default sender down the same path. Between calls the only state kept
 * is the SMTP configuration, so one instance can send many messages.
 */
package com.vmware.loginsight.commons.email;

import com.vmware.loginsight.config.SmtpConfig;

import java.io.File;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;

/**
 * Sends mail through the SMTP server of an {@link SmtpConfig}: its server, port, SSL or STARTTLS,
 * login and password. Recipients are one address or a list separated by commas or semicolons.
 * Without an explicit sender the configured default sender is used. With newLinesToBreaks each
 * line break of an HTML body becomes a "<br/>".
 */
public class Mailer {

    private static final Pattern RECIPIENT_SEPARATOR = Pattern.compile("\\s*[,;]\\s*");

    private final SmtpConfig smtpConfig;

    public Mailer(SmtpConfig smtpConfig) {
        this.smtpConfig = smtpConfig;
    }

    /**
     * True for one well-formed address such as "user@example.com".
     */
    public static boolean isValidEmail(String address) {
        if (address == null || address.trim().isEmpty()) {
            return false;
        }
        try {
            // The second argument asks for strict parsing, and validate checks the address again;
            // either failure lands in the catch and gives false.
            InternetAddress internetAddress = new InternetAddress(address.trim(), true);
            internetAddress.validate();
            // The at sign must be present and must not be the first character, so an address with
            // an empty local part gives false.
            return internetAddress.getAddress().indexOf('@') > 0;
        } catch (AddressException e) {
            return false;
        }
    }

    public void sendSimpleMail(String sender, String recipients, String subject, String text, boolean newLinesToBreaks)
            throws MessagingException, EmailException {
        SimpleEmail email = new SimpleEmail();
        email.setMsg(text);
        send(email, sender, recipients, subject);
    }

    public void sendHtmlMail(String recipients, String subject, String html, boolean newLinesToBreaks)
            throws MessagingException, EmailException {
        sendHtmlMail(smtpConfig.getDefaultSender(), recipients, subject, html, newLinesToBreaks);
    }

    public void sendHtmlMail(String sender, String recipients, String subject, String html, boolean newLinesToBreaks)
            throws MessagingException, EmailException {
        HtmlEmail email = new HtmlEmail();
        email.setHtmlMsg(htmlBody(html, newLinesToBreaks));
        send(email, sender, recipients, subject);
    }

    /**
     * An HTML mail that carries the image file as an inline part.
     */
    public void sendHtmlMailWithInlineAttachment(String recipients, String subject, String html, String imageFilePath,
                                                 boolean newLinesToBreaks) throws MessagingException, EmailException {
        HtmlEmail email = new HtmlEmail();
        File image = new File(imageFilePath);
        // Adds the file as an inline part named after the file itself, for example chart.png for
        // /tmp/chart.png, before the body is set.
        email.embed(image, image.getName());
        email.setHtmlMsg(htmlBody(html, newLinesToBreaks));
        send(email, smtpConfig.getDefaultSender(), recipients, subject);
    }

    public void sendWithAttachment(String recipients, String subject, String html, String fileName, String filePath,
                                   boolean newLinesToBreaks) throws MessagingException, EmailException {
        sendWithAttachment(smtpConfig.getDefaultSender(), recipients, subject, html, fileName, filePath, newLinesToBreaks);
    }

    /**
     * An HTML mail with the file at filePath attached under the name fileName.
     */
    public void sendWithAttachment(String sender, String recipients, String subject, String html, String fileName,
                                   String filePath, boolean newLinesToBreaks) throws MessagingException, EmailException {
        HtmlEmail email = new HtmlEmail();
        email.setHtmlMsg(htmlBody(html, newLinesToBreaks));
        EmailAttachment attachment = new EmailAttachment();
        attachment.setPath(filePath);
        attachment.setName(fileName);
        attachment.setDisposition(EmailAttachment.ATTACHMENT);
        email.attach(attachment);
        send(email, sender, recipients, subject);
    }

    private static String htmlBody(String html, boolean newLinesToBreaks) {
        // Windows line endings are replaced before single ones, because the other order would turn
        // "a\r\nb" into "a\r<br/>b" and leave a stray carriage return. For example, "a\r\nb\nc"
        // becomes "a<br/>b<br/>c".
        return newLinesToBreaks ? html.replace("\r\n", "<br/>").replace("\n", "<br/>") : html;
    }

    private void send(Email email, String sender, String recipients, String subject) throws EmailException {
        email.setHostName(smtpConfig.getServer());
        email.setCharset("UTF-8");
        // With SSL on, the connection is encrypted from the start and the port goes to the SSL
        // port setting as text; otherwise it goes to the plain SMTP port.
        if (smtpConfig.getSslAuth()) {
            email.setSSLOnConnect(true);
            email.setSslSmtpPort(String.valueOf(smtpConfig.getPort()));
        } else {
            email.setSmtpPort(smtpConfig.getPort());
        }
        // STARTTLS is set independently of the SSL flag, and checking of the server identity is
        // turned on for every message.
        email.setStartTLSEnabled(smtpConfig.getTls());
        email.setSSLCheckServerIdentity(true);
        // A null or empty login sends the mail without SMTP authentication.
        if (smtpConfig.getLogin() != null && !smtpConfig.getLogin().isEmpty()) {
            email.setAuthentication(smtpConfig.getLogin(), smtpConfig.unencryptedPassword());
        }
        email.setFrom(sender);
        for (String recipient : RECIPIENT_SEPARATOR.split(recipients.trim())) {
            if (!recipient.isEmpty()) {
                email.addTo(recipient);
            }
        }
        email.setSubject(subject);
        email.send();
    }
}
