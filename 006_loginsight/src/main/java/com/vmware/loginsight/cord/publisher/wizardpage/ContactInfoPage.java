/*
 * Wizard page that asks for a contact email and stores it on the shared validator as it is typed.
 * A modify listener copies the whole field text to the validator on every edit, so the validator
 * holds the latest text, including an empty string once the field is cleared.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ContactInfoPage extends WizardPage {

    private ContentPackValidator validator;

    private Text text;

    public ContactInfoPage(ContentPackValidator _validator) {
        super("wizardPage");
        setTitle("Contact");
        setDescription("Submission Contact Information");
        validator = _validator;
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);
        // Two columns: the intro label spans both, then the caption and the email field share one
        // row.
        container.setLayout(new GridLayout(2, false));

        Label lblOnceYourContent = new Label(container, SWT.WRAP);
        lblOnceYourContent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 2, 1));
        lblOnceYourContent.setText("Once your Content Pack has been reviewed, Examplesoft will contact you.  \n"+
                                   "\nPlease provide a valid contact email address for your submission.");

        Label lblNewLabel = new Label(container, SWT.NONE);
        lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
        lblNewLabel.setText("Email Address");

        text = new Text(container, SWT.BORDER);
        text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // Nothing is written until the text changes, so the validator keeps any earlier
                // email until the first edit.
                validator.setContactEmail(text.getText());
            }
        });
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // Four empty labels fill two more rows of the two-column grid, as spacing below the field.
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
    }
}
