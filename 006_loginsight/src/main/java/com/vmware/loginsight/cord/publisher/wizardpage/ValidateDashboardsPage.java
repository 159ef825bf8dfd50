/*
 * Builds a read-only page that lists the pack's dashboard names, with the dashboard errors and
 * warnings from the shared validator below them. Errors come first, then warnings prefixed
 * "Warning : ", all in one list. The message above the list reads failing, passing with warnings,
 * or passing, depending on which of the two lists are empty. All data is read once when
 * createControl builds the controls.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;
import com.vmware.loginsight.commons.contentpack.Dashboard;

import java.util.Iterator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class ValidateDashboardsPage extends WizardPage {
	private ContentPackValidator validator;	

	public ValidateDashboardsPage(ContentPackValidator _validator) {
		super("wizardPage");
		setTitle("Dashboards");
		setDescription("Validating Content Pack dashboards");
		validator = _validator;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(1, false));
		
		List dashboardList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			// Same preferred 550 by 110 size and fill/grab settings as the error list, so the two
			// lists share the column's spare space.
			GridData gd_dashboardList = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			gd_dashboardList.heightHint = 110;
			gd_dashboardList.widthHint = 550;
			gd_dashboardList.horizontalAlignment = SWT.FILL;
			gd_dashboardList.grabExcessHorizontalSpace = true;
			gd_dashboardList.grabExcessVerticalSpace = true;
			dashboardList.setLayoutData(gd_dashboardList);		

		Label lblMessage = new Label(container, SWT.NONE);
		lblMessage.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		// The default failing text; it is kept whenever at least one error exists, even if there
		// are warnings too.
		lblMessage.setText("The Content Pack dashboards do not meet submission guidelines : ");
		
		List errorList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd_errorList = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			gd_errorList.heightHint = 110;
			gd_errorList.widthHint = 550;
			gd_errorList.horizontalAlignment = SWT.FILL;
			gd_errorList.grabExcessHorizontalSpace = true;
			gd_errorList.grabExcessVerticalSpace = true;
			errorList.setLayoutData(gd_errorList);
		
		java.util.List<String> errors = validator.getDashboardErrors(); 
		java.util.List<String> warns = validator.getDashboardWarnings(); 
		
		// There are three outcomes. No errors and no warnings hides the list and shows a pass.
		// Warnings alone switch the message to passing with warnings. Any error keeps the failing
		// message. For example, 0 errors and 2 warnings gives the warning message and two 'Warning
		// : ' lines.
		if(errors.isEmpty() && warns.isEmpty()) {
			lblMessage.setText("The Content Pack dashboards meet submission guidelines");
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
				lblMessage.setText("The Content Pack dashboards meet submission guidelines but generated these warnings : ");
			}
			
			Iterator<String> warnIter = warns.iterator();
			while(warnIter.hasNext()) {
				String warn = warnIter.next();
				// The prefix tells warnings apart from errors, since both share one list widget.
				errorList.add("Warning : "+ warn);
			}
			
		}
		
		// The dashboards are reached through the pack's dashboard group. Neither the pack nor the
		// group is checked for null, so both must exist when the page is built.
		java.util.List <Dashboard> dashboards = validator.getPack().getDashboardGroup().getDashboards();
		Iterator<Dashboard> dashIter = dashboards.iterator();
		while(dashIter.hasNext()) {
			Dashboard dash = dashIter.next();
			dashboardList.add(dash.getName());
		}
	}

}
