/*
 * Wizard page that, each time it becomes the selected page, starts a log export on a background
 * thread and shows its progress until it ends. pageChanged creates a new exporter, runs exportLogs
 * on a new thread and starts a one-second SWT timer that refreshes the labels through
 * updateProgress; the exporter's completion callback is posted to the UI thread and reaches
 * onComplete only if that exporter is still the current one. Leaving or disposing the page stops
 * the current exporter and clears the field, which is how stale runs get ignored.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;
import com.vmware.loginsight.cord.publisher.model.LogInsightLogExporter;
import com.vmware.loginsight.cord.publisher.model.LogInsightServer;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class LogExportPage extends WizardPage implements IPageChangedListener {

    LogInsightServer server;
    Thread exportThread = null;
    LogInsightLogExporter exporter = null;
    Runnable onComplete;
    Label lblState;
    Label lblBytesTransferred;
    ProgressBar progressBar;
    /**
     * Hides Back through getPreviousPage when false; set true whenever the page is shown and false
     * only after a successful export.
     */
    boolean canBack;
    /**
     * Once true, the progress timer stops rescheduling itself.
     */
    boolean isComplete;
    ContentPackValidator validator;
    Display display;

    public LogExportPage(LogInsightServer _server, ContentPackValidator _validator) {
        super("wizardPage");
        setTitle("Exporting");
        setDescription("Uploading a sample of logs from Log Insight to Examplesoft");
        server = _server;
        validator = _validator;
        // Captured at construction and used to post callbacks from the export thread onto the UI
        // thread.
        display = Display.getDefault();
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);
        container.setLayout(new GridLayout(1, false));

        lblInfo = new Label(container, SWT.NONE);
        lblInfo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        lblInfo.setText("Uploading 100MB (if available) sample of logs from Log Insight");

        lblState = new Label(container, SWT.NONE);
        lblState.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
        lblState.setText("Starting...");

        progressBar = new ProgressBar(container, SWT.INDETERMINATE);
        GridData gd_progressBar = new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1);
        gd_progressBar.widthHint = 260;
        progressBar.setLayoutData(gd_progressBar);

        lblBytesTransferred = new Label(container, SWT.NONE);
        lblBytesTransferred.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
        lblBytesTransferred.setText("0 bytes");

        // The page listens for page changes to start and stop exports; without a container that
        // provides them, no export ever starts.
        IWizardContainer wContainer = getContainer();
        if (wContainer instanceof IPageChangeProvider) {
            ((IPageChangeProvider) wContainer).addPageChangedListener(this);
        }

        // The page cannot advance until an export succeeds.
        setPageComplete(false);
        canBack = true;
    }

    /**
     * Must run on the UI thread with a non-null exporter. Sizes above 1 MiB show in MB and above 1
     * KiB in KB with US number format; e.g. 3,670,016 bytes gives 3670016 / 1048576 = 3.5, shown
     * as "3.5 MB".
     */
    public void updateProgress() {
        progressBar.setVisible(true);
        if (exporter.getBytesExported() > 0) {
            lblState.setText("Transferring...");
            lblBytesTransferred.setVisible(true);
        }
        else lblBytesTransferred.setVisible(false);

        if (exporter.getBytesExported() > 1024 * 1024)
            lblBytesTransferred.setText(""+NumberFormat.getNumberInstance(Locale.US).format((double)exporter.getBytesExported() / (1024.0 * 1024.0)) + " MB");
        else if (exporter.getBytesExported() > 1024 )
            lblBytesTransferred.setText(""+NumberFormat.getNumberInstance(Locale.US).format((double)exporter.getBytesExported() / 1024.0) + " KB");
        else lblBytesTransferred.setText(""+NumberFormat.getNumberInstance(Locale.US).format(exporter.getBytesExported()) + " bytes");

        getShell().layout(true, true);
    }

    /**
     * Runs on the UI thread through the posted callback. An error leaves Back enabled and the page
     * incomplete; success marks the page complete, refreshes the buttons and shows the next page.
     * Either way the references are dropped, so the timer stops and a later return to the page
     * starts fresh.
     */
    public void onComplete() {
        // The export was abandoned when the page was left
        if (exporter == null) return;

        isComplete = true;
        updateProgress();
        // Stripping the package prefix turns e.g. "java.net.UnknownHostException" into
        // "UnknownHostException".
        if (!exporter.getLastError().isEmpty()) lblState.setText("Error : "+exporter.getLastError().replace("java.net.", "") +"\n\nClick \"Back\" to modify the settings and try again");
        else {
            lblState.setText("Complete");
            canBack = false;
            setPageComplete(true);
            getWizard().getContainer().updateButtons();
            getContainer().showPage(getNextPage());
        }

        exporter = null;
        exportThread = null;
        progressBar.setVisible(false);
        getShell().layout(true, true);
    }


    @Override
    public IWizardPage getPreviousPage() {
        // Don't allow back when this has completed successfully
        if (!canBack) return null;

        return super.getPreviousPage();
    }

    private Label lblInfo;

    @Override
    public void dispose() {
        // Stops a running export if the wizard closes while this page is active.
        if (exporter != null) {
            exporter.stop();
            exporter = null;
        }
        super.dispose();
    }


    @Override
    public void pageChanged(PageChangedEvent e) {
        if (e.getSelectedPage()==this) {
            // page is shown
            canBack = true;
            isComplete = false;

            // A new exporter for each showing, since a stopped one never runs again.
            exporter = new LogInsightLogExporter();
            // The thread and the callback use this final copy, while the field may be cleared or
            // replaced once the page is left.
            final LogInsightLogExporter threadExporter = exporter;

            onComplete = new Runnable() {
                @Override
                public void run() {
                    // exportLogs calls this on the export thread, so the work is posted to the UI
                    // thread, where widgets may be touched.
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            // a stopped export may end after the page was shown again
                            if (exporter == threadExporter) onComplete();
                        }
                    });
                }
            };

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    threadExporter.exportLogs(validator, server, onComplete);
                }
            };

            exportThread = new Thread(r);
            exportThread.start();
            // Reschedules itself each second until the exporter field is cleared or the run
            // completes; leaving the page clears the field and so ends the timer.
            Display.getDefault().timerExec(1000, new Runnable() {
                @Override
                public void run() {
                    if (exporter != null && !isComplete) {
                        updateProgress();
                        display.timerExec(1000, this);
                    }
                }
            });

            lblState.setText("Connecting...");
            lblBytesTransferred.setVisible(false);
            progressBar.setVisible(true);

            getShell().layout(true, true);
        }
        else {
            // This page is hidden
            progressBar.setVisible(false);
            if (exporter != null) {
                // the stopped export ends on its own; waiting here would hold the UI through its connect
                exporter.stop();
                exporter = null;
            }
        }
    }
}
