/*
 * Builds the submission wizard, whose pages share one validator and one server object created
 * here, so details entered on one page are read by later pages. Pages appear in the order added:
 * contact, content pack publishing, server details, log export, completion. performFinish returns
 * true without further work, so finishing only closes the wizard.
 */
package com.vmware.loginsight.cord.publisher.wizard;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;
import com.vmware.loginsight.cord.publisher.model.LogInsightServer;
import com.vmware.loginsight.cord.publisher.wizardpage.ContactInfoPage;
import com.vmware.loginsight.cord.publisher.wizardpage.LogExportPage;
import com.vmware.loginsight.cord.publisher.wizardpage.LogInsightServerPage;
import com.vmware.loginsight.cord.publisher.wizardpage.PublishCompletePage;
import com.vmware.loginsight.cord.publisher.wizardpage.PublishContentPackPage;

import org.eclipse.jface.wizard.Wizard;

public class SubmitWizard extends Wizard {

    LogInsightServer server;
    ContentPackValidator validator;

    public SubmitWizard(ContentPackValidator _validator) {
        setWindowTitle("Log Export");
        validator = _validator;
        server = new LogInsightServer();
    }


    @Override
    public void addPages() {
        addPage(new ContactInfoPage(validator));
        addPage(new PublishContentPackPage(validator));
        addPage(new LogInsightServerPage(server));
        addPage(new LogExportPage(server, validator));
        addPage(new PublishCompletePage(validator));
    }


    @Override
    public boolean performFinish() {
        return true;
    }
}
