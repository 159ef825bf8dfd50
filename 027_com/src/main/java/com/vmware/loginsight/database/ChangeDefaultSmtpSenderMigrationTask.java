/*
 * Changes the default sender address in the SMTP configuration section, but only when the current
 * value is still the previous built-in default, so a custom sender is left alone. The updated
 * section is rendered to configuration XML and sent to the local daemon as a SetConfigRequest; no
 * database work is done. Any failure, including reading the section, is wrapped in
 * CustomChangeException.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.Reader;
import java.util.Arrays;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.logging.log4j.Logger;

/**
 * (re)write smtp-sender to operationsforlogs@example.com
 */
public class ChangeDefaultSmtpSenderMigrationTask extends BaseMigrationTask {

    /**
     * These are instance fields, not constants; both are compared and written as exact strings.
     */
    String DEFAULT_SENDER = "operationsforlogs@example.com";
    String DEFAULT_SENDER_OLD = "loginsight@example.com";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            SmtpConfig smtpConfig = ConfigReader.getConfigSection(SmtpConfig.class);
            // if the user had previously changed the smtp sender, ignore this migration.
            if (smtpConfig.getDefaultSender().equals(DEFAULT_SENDER_OLD)) {
                // write the config and send it to the local daemon
                smtpConfig.setDefaultSender(DEFAULT_SENDER);
                // Only the SMTP section goes into the blob; the fixed generation value is passed
                // through as given.
                SetConfigRequest setConfigRequest = new SetConfigRequest().setConfigBlob(
                        ConfigWriter.generateConfigXml(Arrays.<IConfigSectionHandler> asList(smtpConfig), (Reader) null, true))
                        .setConfigGeneration(-42);
                logger.info("Updating the default SMTP sender.");
                // The change takes effect only through this daemon call; the config object changed
                // above is not written anywhere else here.
                DaemonCommandsClientPools.getInstance().getLocalClientStub().setConfig(setConfigRequest);
            } else {
                logger.info("The default SMTP sender has not been changed, because it has been changed to a custom" +
                        " value.");
            }
        } catch (Exception ex) {
            throw new CustomChangeException(ex);
        }
    }

    private static final Logger logger = CustomLogger.getLogger(ChangeDefaultSmtpSenderMigrationTask.class);

}
