/*
 * Shows the final wizard page after a submission: one centered column of labels with a thank-you
 * text, a contact address and the submission id, which is read from the shared validator when the
 * controls are built. getPreviousPage returns null, so JFace gives the wizard no page to go back
 * to from here, and a finished submission cannot be reopened with Back.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PublishCompletePage extends WizardPage {
	/**
	 * Shared with the earlier wizard pages, which fill it before this page is shown.
	 */
	ContentPackValidator validator;	
	/**
	 * Create the wizard page.
	 */
	public PublishCompletePage(ContentPackValidator _validator) {
		super("wizardPage");
		setTitle("Complete");
		setDescription("Thank you");
		validator = _validator;
	}

	/**
	 * Create contents of the wizard page.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(1, false));
		
		Label lblYourUploadIs = new Label(container, SWT.NONE);
		lblYourUploadIs.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		lblYourUploadIs.setText("Your submission is complete and will be reviewed by ExampleCorp shortly.  \nIf  you have a question about your submission, email us at:\n");
		
		Label lblContactEmail = new Label(container, SWT.NONE);
		lblContactEmail.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		lblContactEmail.setText("submissions@examplecorp.example");
		
		Label lblToHelpUs = new Label(container, SWT.NONE);
		lblToHelpUs.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		lblToHelpUs.setText("To help us in answering your question, please include your submission id in any email:");
		
		Label lblSubmitid = new Label(container, SWT.NONE);
		lblSubmitid.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		// The id is read once, when the controls are built, so a later change on the validator
		// does not update this label. SWT's setText throws on a null argument, so the id must
		// exist by then.
		lblSubmitid.setText(validator.getValidateId());
		
	}

	public IWizardPage getPreviousPage() {
		return null;
	}

}
