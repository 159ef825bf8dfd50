/*
 * Builds the validation wizard around one shared validator. The metadata page is always added; the
 * field, dashboard and alert pages are added only when the validator holds a pack, and the query
 * page only when that pack also has queries.
 */
package com.vmware.loginsight.cord.publisher.wizard;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;
import com.vmware.loginsight.cord.publisher.wizardpage.ValidateAlertsPage;
import com.vmware.loginsight.cord.publisher.wizardpage.ValidateDashboardsPage;
import com.vmware.loginsight.cord.publisher.wizardpage.ValidateFieldsPage;
import com.vmware.loginsight.cord.publisher.wizardpage.ValidateMetadataPage;
import com.vmware.loginsight.cord.publisher.wizardpage.ValidateQueriesPage;

import org.eclipse.jface.wizard.Wizard;

public class ValidateWizard extends Wizard {

    ContentPackValidator validator;

    public ValidateWizard(ContentPackValidator _validator) {
        setWindowTitle("Content Pack Validation");
        validator = _validator;
    }


    @Override
    public void addPages() {
        addPage(new ValidateMetadataPage(validator));
        if (validator.getPack() != null) {
            addPage(new ValidateFieldsPage(validator));
            addPage(new ValidateDashboardsPage(validator));
            addPage(new ValidateAlertsPage(validator));
            // Only add query page when queries exist
            if (!validator.getPack().getQueries().isEmpty()) addPage(new ValidateQueriesPage(validator));
        }
    }


    @Override
    public boolean canFinish() {
        // Finish is enabled only for a loaded pack whose namespace passes the validator's static
        // namespace check; performFinish adds no further work.
        return validator.getPack() != null && ContentPackValidator.isValidNamespace(validator.getPack().getNamespace());
    }


    @Override
    public boolean performFinish() {
        return true;
    }
}
