/*
 * Wizard page that shows a content pack's query names and the validator's query errors.
 * createControl lays out a one-column grid with three rows: a list of query names, a status label,
 * and an error list. It then fills them from the validator given to the constructor, which must
 * already be able to return its errors and its pack.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.contentpack.ContentPackValidator;

import java.util.Iterator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * This page of the creation wizard lists the names of the Queries and displays status upon Validation of the Queries
 */
public class ValidateQueriesPage extends WizardPage {

    ContentPackValidator validator;

    public ValidateQueriesPage(ContentPackValidator _validator) {
        super("wizardPage");
        setTitle("Queries");
        setDescription("Validating Content Pack Queries");

        validator = _validator;
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);

        // Registers the container as this page's control before any children are laid out in it.
        setControl(container);
        container.setLayout(new GridLayout(1, false));

        // Holds the query names even though it is called dashboardList.
        final org.eclipse.swt.widgets.List dashboardList = new org.eclipse.swt.widgets.List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        // The hints ask for about 550 by 110 pixels. FILL plus grabbing excess space lets the list
        // stretch with the dialog.
        GridData gd_dashboardList = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
        gd_dashboardList.heightHint = 110;
        gd_dashboardList.widthHint = 550;
        gd_dashboardList.horizontalAlignment = SWT.FILL;
        gd_dashboardList.grabExcessHorizontalSpace = true;
        gd_dashboardList.grabExcessVerticalSpace = true;
        dashboardList.setLayoutData(gd_dashboardList);

        final java.util.List<String> errors;
        final Label lblMessage = new Label(container, SWT.NONE);
        lblMessage.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
        // This failure text is the default and is replaced only when no errors are found.
        lblMessage.setText("The Content Pack Queries do not meet submission guidelines : ");

        final org.eclipse.swt.widgets.List errorList = new org.eclipse.swt.widgets.List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData gd_errorList = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
        gd_errorList.heightHint = 110;
        gd_errorList.widthHint = 550;
        gd_errorList.horizontalAlignment = SWT.FILL;
        gd_errorList.grabExcessHorizontalSpace = true;
        gd_errorList.grabExcessVerticalSpace = true;
        errorList.setLayoutData(gd_errorList);

        // The errors are read once, at the moment the control is built.
        errors = validator.getQueryErrors();
        if (errors.isEmpty()) {
            lblMessage.setText("The Content Pack Queries meet submission guidelines");
            // The hidden list still takes up its grid cell, because its GridData is not marked
            // exclude.
            errorList.setVisible(false);
        } else {
            Iterator<String> errorIter = errors.iterator();
            while (errorIter.hasNext()) {
                String error = errorIter.next();
                errorList.add(error);
            }
        }

        // Names are added in the pack's own list order.
        java.util.List<BookmarkedQuery> queries = validator.getPack().getQueries();
        Iterator<BookmarkedQuery> dashIter = queries.iterator();
        while (dashIter.hasNext()) {
            BookmarkedQuery dash = dashIter.next();
            dashboardList.add(dash.getName());
        }

    }

}
