/*
 * Builds a read-only page that lists the display names of the pack's extracted fields, with the
 * field errors and warnings from the shared validator below them. Errors and "Warning : "-prefixed
 * warnings share one list, errors first. The message above the list reads failing, passing with
 * warnings, or passing, depending on which lists are empty. All data is read once in
 * createControl.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;
import com.vmware.loginsight.commons.contentpack.ExtractedField;

import java.util.Iterator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class ValidateFieldsPage extends WizardPage {
	private ContentPackValidator validator;	

	public ValidateFieldsPage(ContentPackValidator _validator) {
		super("wizardPage");
		setTitle("Extracted Fields");
		setDescription("Validating Content Pack extracted fields");
		validator = _validator;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(1, false));
		
		List fieldList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// setBounds only gives an initial position and size. Because the container uses
		// GridLayout, the layout data set below decides the final geometry on the next layout.
		fieldList.setBounds(10, 10, 570, 151);
		GridData gd_fieldList = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_fieldList.heightHint = 110;
		gd_fieldList.widthHint = 550;
		gd_fieldList.horizontalAlignment = SWT.FILL;
		gd_fieldList.grabExcessHorizontalSpace = true;
		gd_fieldList.grabExcessVerticalSpace = true;
		fieldList.setLayoutData(gd_fieldList);
		
		Label lblMessage = new Label(container, SWT.NONE);
		// This label gets no GridData, so GridLayout treats it with default layout data and does
		// not keep these bounds.
		lblMessage.setBounds(10, 176, 570, 20);
		lblMessage.setText("The Content Pack extracted fields do not meet submission guidelines : ");
		
		List errorList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd_errorList = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			gd_errorList.heightHint = 110;
			gd_errorList.widthHint = 550;
			gd_errorList.horizontalAlignment = SWT.FILL;
			gd_errorList.grabExcessHorizontalSpace = true;
			gd_errorList.grabExcessVerticalSpace = true;
			errorList.setLayoutData(gd_errorList);
		
		java.util.List<String> errors = validator.getExtractedFieldErrors(); 
		java.util.List<String> warns = validator.getExtractedFieldWarnings(); 
		
		// There are three outcomes. Empty errors and warnings hides the list and passes. Warnings
		// alone give the passing-with-warnings text. Any error keeps the failing text. For
		// example, 1 error and 1 warning keeps the failing text and lists the error, then 'Warning
		// : ' plus the warning.
		if(errors.isEmpty() && warns.isEmpty()) {
			lblMessage.setText("The Content Pack extracted fields meet submission guidelines");
			errorList.setVisible(false);
		} else {
			
			Iterator<String> errorIter = errors.iterator();
			while(errorIter.hasNext()) {
				String error = errorIter.next();
				errorList.add(error);
			}
			
			// Inside this branch at least one list is non-empty, so this test picks out the
			// warnings-only case.
			if(errors.isEmpty() && !warns.isEmpty()) {
				lblMessage.setText("The Content Pack Extracted Fields meet submission guidelines but generated these warnings : ");
			}
			
			Iterator<String> warnIter = warns.iterator();
			while(warnIter.hasNext()) {
				String warn = warnIter.next();
				// The prefix marks warnings, since they share the list widget with errors.
				errorList.add("Warning : "+ warn);
			}
			
		}
		
		// Adds one line per field, in the pack's order, using its display name. getPack() is not
		// checked for null.
		java.util.List <ExtractedField> fields = validator.getPack().getFields();
		Iterator<ExtractedField> fieldIter = fields.iterator();
		while(fieldIter.hasNext()) {
			ExtractedField field = fieldIter.next();
			fieldList.add(field.getDisplayName());
		}
	}

}
