/*
 * Lets the user upload the content pack held by the shared validator, with a free-text reason when
 * the pack fails the guidelines. Pressing Publish copies the reason into the validator, builds a
 * ContentPackPublisher from it and tries an upload. If the upload fails, the handler offers to
 * save a submission file to a chosen path instead. The page starts incomplete and is set complete
 * at the end of the handler, unless the user declines saving or cancels the file dialog; both of
 * those return early and unlock the page.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;
import com.vmware.loginsight.cord.publisher.model.ContentPackPublisher;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class PublishContentPackPage extends WizardPage {

	/**
	 * Shared with the other pages; the handler writes the exception text into it and passes it to
	 * each new ContentPackPublisher.
	 */
	private ContentPackValidator validator;
	/**
	 * Holds the user's reason for an exception. For a valid pack it is hidden and preset instead.
	 */
	private Text text;
	private Button btnUpload;

	public PublishContentPackPage(ContentPackValidator _validator) {
		super("wizardPage");
		setTitle("Publish");
		setDescription("Publish Content Pack");
		validator = _validator;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(1, false));

		Label lblMessage = new Label(container, SWT.WRAP);
		GridData gd_lblMessage = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
		// With SWT.WRAP, this width hint makes the long message break into lines rather than widen
		// the dialog to fit it on one line.
		gd_lblMessage.widthHint = 500;

		lblMessage.setLayoutData(gd_lblMessage);
		lblMessage
				.setText("The Content Pack does not meet all submission guidelines.  You may still submit the content pack and ask for an exception.  Please use this form to briefly explain why the content pack should be accepted. Use the Publish button to upload the Content Pack for review.\n\nTo see the specific reasons, click \"Cancel\" and then \"Validate\" the Content Pack.");

		text = new Text(container, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		text.setLayoutData(gd_text);

		btnUpload = new Button(container, SWT.NONE);
		btnUpload.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 1));
		btnUpload.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				text.setText(text.getText() + " "); // append a space so the exception text is never empty
				// Locks the reason and the button while the submission runs; the branches that
				// return early unlock both again.
				text.setEnabled(false);
				btnUpload.setEnabled(false);
				validator.setExceptionText(text.getText());
	            // A new publisher is made on each click from the validator as it stands now,
	            // including the exception text set just above.
	            ContentPackPublisher publisher = new ContentPackPublisher(validator);
	            if (publisher.performUpload()) {
	                MessageBox message = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
	                message.setText("Publishing Complete");
	                message.setMessage("The Content Pack has been successfully submitted for review.");
	                message.open();
	            } else {
	                // YES/NO buttons so the user's answer can choose the fallback of saving the
	                // submission to a file.
	                MessageBox message = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.YES | SWT.NO);
	                message.setText("Publishing Failed");
	                message.setMessage("Failed to publish : " + publisher.getError() + "\n\nWould you like to save the file to manually send to the review team?");
	                if (message.open() == SWT.YES) {
	            		FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
	            		// Suggests a name built from the pack file name; for example, 'mypack'
	            		// gives 'mypack_submit.vlcs'.
	            		fileDialog.setFileName(validator.getPackFileName() + "_submit.vlcs");
	            		fileDialog.setText("Choose file path to publish");
	            		fileDialog.setFilterExtensions(new String[] { "*.vlcs" });
	            		// open returns null when the user cancels, which the else branch below
	            		// handles by unlocking the page and returning.
	            		final String location = fileDialog.open();
	            		if(location != null) {
	    	                if (publisher.performSave(location)) {
	    	                    message = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
	    	                    message.setText("Submission Saved");
	    	                    message.setMessage("The Content Pack Submission has been saved.  You can email the submission file to your contact on the Log Insight Content Pack review team.");
	    	                    message.open();
	    	                } else {
	    	                    message = new MessageBox(getShell(), SWT.ICON_ERROR);
	    	                    message.setText("Publishing Failed");
	    	                    message.setMessage("Failed to publish to file : " + publisher.getError());
	    	                    // Only the button is enabled again here, and execution then
	    	                    // continues to setPageComplete below.
	    	                    btnUpload.setEnabled(true);
	    	                    message.open();
	    	                }
	            		} else {
	            			text.setEnabled(true);
	            			btnUpload.setEnabled(true);
	            			return;
	            		}
	                } else {
	                	text.setEnabled(true);
	                	btnUpload.setEnabled(true);
	                	return;
	                }
	            }
	            // Reached after a successful upload or after the save branch has run; the early
	            // returns above leave the page incomplete.
	            setPageComplete(true);
			}
		});
		btnUpload.setText("Publish");		
		// A valid pack needs no reason. The text field is shrunk, hidden and given a placeholder
		// value, the button takes the spare vertical space, and the message is replaced with a
		// passing note.
		if(validator.isValid()) {
			btnUpload.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, true, 1, 1));
			text.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
			text.setVisible(false);
			text.setText("VALID");
			lblMessage.setText("The Content Pack meets submission guidelines.  Use the Publish button to upload the Content Pack.");
		}
		// Starts incomplete so the wizard cannot advance or finish until the handler above sets it
		// complete.
		setPageComplete(false);
	}
}
