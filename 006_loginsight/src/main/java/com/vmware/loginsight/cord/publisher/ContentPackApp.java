/*
 * Runs a desktop SWT window that lets a user pick a content pack file, run it through a
 * ContentPackValidator and then open either a validation wizard or a submission wizard on that
 * same validator. main builds the window, and open runs the event loop until the shell is
 * disposed. The validator field is the shared state: the Load handler replaces it on each
 * successful file choice and enables the Validate and Submit buttons, which start disabled, so
 * neither wizard can be opened before a load. Cancelling the file dialog disables both buttons
 * again.
 */
package com.vmware.loginsight.cord.publisher;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;
import com.vmware.loginsight.cord.publisher.wizard.SubmitWizard;
import com.vmware.loginsight.cord.publisher.wizard.ValidateWizard;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class ContentPackApp {
    
    /**
     * Null until the first successful Load; each Load replaces it, and it is handed to whichever
     * wizard is opened next.
     */
    ContentPackValidator validator;

    /**
     * Created by createContents, which open calls before it uses the shell; the event loop keeps
     * running while this shell is undisposed.
     */
    protected Shell shell;
    
    Button btnLoad;
    Button btnValidate;
    Button btnSubmit;
    
    /**
     * Guidance text that the Load handler rewrites once a file has been chosen.
     */
    Label lblHelp;

    public static void main(String[] args) {
        try {
            // Called before open creates the default Display, so the application name is in place
            // when the display comes up.
            Display.setAppName("Content Pack Publisher");
            ContentPackApp window = new ContentPackApp();
            window.open();
        } catch (Exception e) {
            // Any exception from window setup or from the event loop is only printed, after which
            // main returns.
            e.printStackTrace();
        }
    }
    
    /**
     * Open the window.
     */
    public void open() {
        final Display display = Display.getDefault();
        // The widgets must exist before the shell is opened and laid out.
        createContents();
        shell.open();
        shell.layout();
        
        // Dispatches pending events and sleeps when none are queued, until the shell is disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
    
    Image getImage(InputStream stream) throws IOException {
        try {
            Display display = Display.getCurrent();
            ImageData data = new ImageData(stream);
            // A transparentPixel above zero names a pixel value to treat as transparent, so a mask
            // is built from it; otherwise the image is created exactly as decoded.
            if (data.transparentPixel > 0) {
                
                return new Image(display, data, data.getTransparencyMask());
            }
            return new Image(display, data);
        } finally {
            // The stream is closed even when decoding throws, so callers never close it
            // themselves.
            stream.close();
        }
    }
    
    /**
     * Create contents of the window.
     */
    protected void createContents() {
        final Display display = Display.getDefault();
        
        // One grey is shared by the shell and the labels; INHERIT_DEFAULT below lets other child
        // widgets take on the shell background as well.
        final Color colorGrey = new Color(display, new RGB(228, 228, 228));
        
        shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.TITLE);
        shell.setBackground(colorGrey);
        
        shell.setMinimumSize(new Point(450, 300));
        shell.setTouchEnabled(true);
        shell.setSize(633, 457);
        shell.setText("VMware Log Insight Content Pack Publisher");
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        
        Monitor primary = display.getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = shell.getBounds();
 
        // Centres the window on the primary monitor; for example, a monitor 1920 wide at x 0 with
        // this 633-wide shell gives x = (1920 - 633) / 2 = 643 under integer division.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
 
        shell.setLocation(x, y);
        
        // Four columns, one for each button in the bottom row; the logo, title and help labels
        // each span all four.
        shell.setLayout(new GridLayout(4, false));
        
        Label lblLogo = new Label(shell, SWT.NONE);
        GridData lblLogoGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1);
        lblLogoGridData.widthHint = 621;
        lblLogoGridData.heightHint = 286;
        lblLogo.setLayoutData(lblLogoGridData);
        
        Label lblTitle = new Label(shell, SWT.CENTER);
        GridData gd_lblTitle = new GridData(SWT.CENTER, SWT.CENTER, false, false, 4, 1);
        gd_lblTitle.heightHint = 31;
        lblTitle.setLayoutData(gd_lblTitle);
        lblTitle.setBackground(colorGrey);
        lblTitle.setText("Log Insight Content Pack Publisher v3.1\n");
        
        lblHelp = new Label(shell, SWT.CENTER | SWT.WRAP | SWT.BORDER);
        GridData gd_lblHelp = new GridData(SWT.CENTER, SWT.TOP, false, true, 4, 1);
        gd_lblHelp.heightHint = 52;
        lblHelp.setLayoutData(gd_lblHelp);
        lblHelp.setBackground(colorGrey);
        lblHelp.setText("To begin, export your Content Pack from Log Insight\n\nClick the \"Load\" button and choose the exported .vlcp file\n");
        
        Button btnLoad = new Button(shell, SWT.NONE);
        btnLoad.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        btnLoad.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                                
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setText("Choose a Content Pack");
                dialog.setFilterExtensions(new String [] {"*.vlcp"});
                String contentPackPath = dialog.open();
                
                if (contentPackPath != null)
                {
                    
                    // A fresh validator for each chosen file, so nothing from a previously loaded
                    // pack's validator reaches the wizards.
                    validator = new ContentPackValidator();
                    
                    // Validation runs here, before either wizard opens, and both wizards then
                    // receive this same validator instance.
                    validator.validateFromPath(contentPackPath);
                    
                    btnValidate.setEnabled(true);
                    btnSubmit.setEnabled(true);
                    lblHelp.setText("Choose \"Validate\" to get feedback on your Content Pack\n\nChoose \"Submit\" to send to VMware for review");
                    
                }
                else
                {
                    // A null path means the dialog was cancelled; both actions are disabled, even
                    // though the validator field still holds any earlier pack.
                    btnValidate.setEnabled(false);
                    btnSubmit.setEnabled(false);
                }
                
            }
        });
        btnLoad.setText("Load");
        
        btnValidate = new Button(shell, SWT.NONE);
        btnValidate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        btnValidate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                
                // This button can only be clicked after Load has enabled it, so validator has
                // already been set at this point.
                WizardDialog wizard = new WizardDialog(shell, new ValidateWizard(validator));
                wizard.open();
                
            }
        });
        btnValidate.setText("Validate");
        btnValidate.setEnabled(false);
        
        btnSubmit = new Button(shell, SWT.NONE);
        btnSubmit.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        btnSubmit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                
                WizardDialog wizard = new WizardDialog(shell, new SubmitWizard(validator));
                wizard.open();
                
            }
        });
        btnSubmit.setText("Submit to VMware");
        btnSubmit.setEnabled(false);
        
        Button btnQuit = new Button(shell, SWT.NONE);
        btnQuit.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        btnQuit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                
                // Closing the display disposes the shell, which ends the loop in open and so lets
                // the application exit.
                display.close();
                
            }
        });
        btnQuit.setText("Quit");
        
        try {
            // The logo is loaded from the classpath, and getImage closes the stream; if reading
            // fails with an IOException, the logo label is left without an image.
            lblLogo.setImage(getImage(ContentPackApp.class.getResourceAsStream("/com/vmware/loginsight/cord/LogInsightLogo.png")));
        } catch (IOException e1) {

        }
    }
}
