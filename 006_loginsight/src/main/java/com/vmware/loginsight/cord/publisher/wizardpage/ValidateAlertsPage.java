/*
 * Builds a read-only page that lists the names of the pack's alerts and, below them, the alert
 * guideline errors collected by the shared validator. All data is read once in createControl. When
 * there are no errors, the error list is hidden and the message switches to a passing note.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.ContentPackValidator;

import java.util.Iterator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class ValidateAlertsPage extends WizardPage {
	private ContentPackValidator validator;	

	public ValidateAlertsPage(ContentPackValidator _validator) {
		super("wizardPage");
		setTitle("Alerts");
		setDescription("Validating Content Pack alerts");
		validator = _validator;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(1, false));
		
		// Lists every alert name. This list and the error list use the same hints: a preferred
		// size of 550 by 110 pixels, filling and grabbing spare room both ways.
		List alertList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd_alertList = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			gd_alertList.heightHint = 110;
			gd_alertList.widthHint = 550;
			// Overrides the LEFT alignment given to the constructor so that, together with
			// grabExcessHorizontalSpace, the list stretches across the column.
			gd_alertList.horizontalAlignment = SWT.FILL;
			gd_alertList.grabExcessHorizontalSpace = true;
			gd_alertList.grabExcessVerticalSpace = true;
			alertList.setLayoutData(gd_alertList);		

		Label lblMessage = new Label(container, SWT.NONE);
		lblMessage.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		// The failing text is the default; it is replaced below only when there are no errors.
		lblMessage.setText("The Content Pack alerts do not meet submission guidelines : ");
		
		List errorList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd_errorList = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			gd_errorList.heightHint = 110;
			gd_errorList.widthHint = 550;
			gd_errorList.horizontalAlignment = SWT.FILL;
			gd_errorList.grabExcessHorizontalSpace = true;
			gd_errorList.grabExcessVerticalSpace = true;
			errorList.setLayoutData(gd_errorList);
		
		// The errors are taken as the validator holds them when this page is built, one list line
		// per error, in order.
		java.util.List<String> errors = validator.getAlertErrors(); 
		
		if(errors.isEmpty()) {
			lblMessage.setText("The Content Pack alerts meet submission guidelines");
			// Hidden, not removed, so GridLayout still reserves its cell.
			errorList.setVisible(false);
		} else {
			
			Iterator<String> errorIter = errors.iterator();
			while(errorIter.hasNext()) {
				String error = errorIter.next();
				errorList.add(error);
			}
		}
		
		// getPack() is used without a null check, so this page relies on the validator already
		// holding a pack.
		java.util.List <Alert> alerts = validator.getPack().getAlerts();
		Iterator<Alert> alertIter = alerts.iterator();
		while(alertIter.hasNext()) {
			Alert alert = alertIter.next();
			alertList.add(alert.getName());
		}
	}

}
