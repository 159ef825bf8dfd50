/*
 * Wizard page that collects SSH connection details for the log server and writes them into the
 * shared server object as they are typed. Each text field is filled from the object's current
 * value when the page is built and then copies every edit back through a modify listener, so the
 * export page later reads the latest values from the same object without any explicit save step.
 * Returning to the page shows the values entered before, since they live in that object.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.cord.publisher.model.LogInsightServer;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LogInsightServerPage extends WizardPage implements IPageChangedListener {

    /**
     * Shared with the export page, which reads what this page writes.
     */
    LogInsightServer server;

    private Text txtHostname;
    private Text txtSshPort;
    private Text txtUsername;
    private Text txtPassword;

    public LogInsightServerPage(LogInsightServer _server) {
        super("wizardPage");
        setTitle("Export Server Logs");
        setDescription("Enter server details");
        server = _server;
    }

    @Override
    public void createControl(Composite parent) {

        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);
        container.setLayout(new GridLayout(2, false));

        Label lblNewLabel = new Label(container, SWT.WRAP);
        lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true, 2, 1));
        lblNewLabel.setText("In order for Examplesoft to review your Content Pack, we need a sample of the logs used to create it.\n"+
                            "Enter the connection information for your Log Insight virtual appliance.");

        Label lblLogInsighServer = new Label(container, SWT.NONE);
        lblLogInsighServer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblLogInsighServer.setText("Log Insight Server");

        txtHostname = new Text(container, SWT.BORDER);
        txtHostname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtHostname.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                server.setHostname(txtHostname.getText());
            }
        });
        // Here the listener is added before the initial setText, and setText fires a modify event,
        // so filling the field also writes the same hostname back to the server; the other fields
        // set their text before adding listeners.
        if (server.getHostname() != null) txtHostname.setText(server.getHostname());

        Label lblSshPort = new Label(container, SWT.NONE);
        lblSshPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSshPort.setText("SSH Port");

        txtSshPort = new Text(container, SWT.BORDER);
        txtSshPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Unlike the other fields there is no null check, so the server object must already hold a
        // port value.
        txtSshPort.setText(server.getSshPort().toString());
        txtSshPort.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // Keep the last valid port while the field holds no number
                try {
                    // Each keystroke that leaves a number stores it, so typing 2222 into an empty
                    // field stores 2, 22, 222 and then 2222.
                    server.setSshPort(Integer.parseInt(txtSshPort.getText()));
                }
                catch (NumberFormatException e) { }
            }
        });

        Label lblUsername = new Label(container, SWT.NONE);
        lblUsername.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblUsername.setText("Username");

        txtUsername = new Text(container, SWT.BORDER);
        txtUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        if (server.getUser() != null) txtUsername.setText(server.getUser());
        txtUsername.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                server.setUser(txtUsername.getText());
            }
        });

        Label lblPassword = new Label(container, SWT.NONE);
        lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblPassword.setText("Password");

        // SWT.PASSWORD masks the characters shown; the listener still copies the typed text to the
        // server object on each edit.
        txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
        txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        if (server.getPassword() != null) txtPassword.setText(server.getPassword());
        txtPassword.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                server.setPassword(txtPassword.getText());
            }
        });

        Label lblNoteInOrder = new Label(container, SWT.WRAP);
        lblNoteInOrder.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 2, 1));
        lblNoteInOrder.setText("Note: Log Insight allows SSH connections only after the 'root' user password is set.  \n"+
                               "Use the Examplesoft console to log in as root with an empty password.  You will be prompted to \n"+
                               "create a password that can be used for exporting logs");
    }

    /**
     * Next stays enabled even with empty fields; connection problems surface only on the export
     * page, whose error text sends the user Back here.
     */
    @Override
    public boolean canFlipToNextPage() {
        return true;
    }

    @Override
    public void pageChanged(PageChangedEvent e) {

    }
}
