/*
 * Builds the overview page of the pack's publishing information: name, namespace, version, author,
 * website, description, icon and checksum in a four-column grid, with the metadata errors and
 * warnings listed below. Each value starts as MISSING and is replaced only by a non-null,
 * non-empty value from the pack. The description is HTML-unescaped and stripped of tags before
 * display. The icon is decoded from Base64 into an SWT Image. If decoding or loading fails, the
 * page records a metadata error on the shared validator before reading the error list, so the
 * problem shows up on this same page.
 */
package com.vmware.loginsight.cord.publisher.wizardpage;

import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackValidator;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class ValidateMetadataPage extends WizardPage {
	private ContentPackValidator validator;	

	public ValidateMetadataPage(ContentPackValidator _validator) {
		super("wizardPage");
		setTitle("Overview");
		setDescription("Validating Content Pack publishing information");
		validator = _validator;
	}

	public void createControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		// The four columns are label, value, icon label and icon. The icon label spans five rows
		// and the icon six, so the next label/value pairs fill only the first two columns of those
		// rows.
		container.setLayout(new GridLayout(4, false));
		
		Label lblNameLabel = new Label(container, SWT.NONE);
		lblNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNameLabel.setText("Name : ");
		
		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblName.setText("MISSING");
		
		Label lblIconLabel = new Label(container, SWT.NONE);
		lblIconLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 5));
		lblIconLabel.setText("Icon : ");
		
		Label lblIcon = new Label(container, SWT.NONE);
		// Six rows, one more than the icon label, so the icon also sits beside the description
		// row; 144 by 144 pixels is its preferred size.
		GridData gd_Icon = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 6);
		gd_Icon.heightHint = 144;
		gd_Icon.widthHint = 144;
		lblIcon.setLayoutData(gd_Icon);
		lblIcon.setText("MISSING");
		
		Label lblNamespaceLabel = new Label(container, SWT.NONE);
		lblNamespaceLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNamespaceLabel.setText("Namespace : ");
		
		Label lblNamespace = new Label(container, SWT.NONE);
		lblNamespace.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblNamespace.setText("MISSING");
		
		Label lblVersionLabel = new Label(container, SWT.NONE);
		lblVersionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblVersionLabel.setText("Version : ");
		
		Label lblVersion = new Label(container, SWT.NONE);
		lblVersion.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblVersion.setText("MISSING");
		
		Label lblAuthorLabel = new Label(container, SWT.NONE);
		lblAuthorLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAuthorLabel.setText("Author : ");
		
		Label lblAuthor = new Label(container, SWT.NONE);
		lblAuthor.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblAuthor.setText("MISSING");
		
		
		Label lblWebsiteLabel = new Label(container, SWT.NONE);
		lblWebsiteLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblWebsiteLabel.setText("Website : ");
		
		Label lblWebsite = new Label(container, SWT.NONE);
		lblWebsite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblWebsite.setText("MISSING");
		
		Label lblInfoLabel = new Label(container, SWT.WRAP);
		lblInfoLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblInfoLabel.setText("Description : ");
		
		Text txtInfo = new Text(container, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
		// Spans the second and third columns, since the fourth column of this row is still taken
		// by the icon.
		GridData gd_Info = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_Info.widthHint = 300;
		gd_Info.heightHint = 64;
		txtInfo.setLayoutData(gd_Info);
		txtInfo.setText("MISSING");
		
		Label lblChecksumLabel = new Label(container, SWT.NONE);
		lblChecksumLabel.setText("Checksum :");
		
		Label lblChecksum = new Label(container, SWT.NONE);
		// Unlike the other values, the checksum comes from the validator, not the pack, and has no
		// MISSING fallback.
		lblChecksum.setText(validator.getChecksum());		
		
		// Two empty labels fill the rest of the checksum row so the message starts on a fresh row.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblMessage = new Label(container, SWT.NONE);
		lblMessage.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		lblMessage.setText("The Content Pack Metadata does not meet submission guidelines : ");
		
		List errorList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd_errorList = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		errorList.setLayoutData(gd_errorList);		
		
		// Everything starts as null, so a null pack leaves every value at MISSING.
		String name = null;
		String namespace = null;
		String version = null;
		String info = null;
		String author = null;
		String website = null;
		String iconString = null;
		ContentPack pack = validator.getPack();
		if(pack != null) {
			name = pack.getName();
			namespace = pack.getNamespace();
			version = pack.getContentVersion();
			info = pack.getInfo();
			if(info != null) {
				// Unescaped twice so that doubly escaped text is fully decoded. For example,
				// '&amp;lt;br&amp;gt;' becomes '&lt;br&gt;' and then '<br>', which the next step
				// turns into a newline.
				info = StringEscapeUtils.unescapeHtml(info);		
				info = StringEscapeUtils.unescapeHtml(info);
				// Line breaks are converted before tags are stripped. Only the exact '<br>' form
				// matches, so '<br/>' is left to the tag-stripping step.
				info = info.replaceAll("\\<br\\>", "\n");
				// The non-greedy match removes each tag on its own; for example, '<b>Hi</b> there'
				// becomes 'Hi there' instead of losing everything from the first '<' to the last
				// '>'.
				info = info.replaceAll("\\<.*?\\>", "");
			}
			author = pack.getAuthor();
			website = pack.getUrl();
			iconString = pack.getIconData();
		}
		if (name != null && !name.isEmpty())
			lblName.setText(name);
		
		if (namespace != null && !namespace.isEmpty())
			lblNamespace.setText(namespace);
		
		if (version != null && !version.isEmpty())
			lblVersion.setText(version);
		
		if (author != null && !author.isEmpty())
			lblAuthor.setText(author);
		
		if (info != null && !info.isEmpty())
			txtInfo.setText(info);
		
		if(website != null && !website.isEmpty())
			lblWebsite.setText(website);
		
		// Decoding, image creation and the listener share one try block. Any exception, such as
		// one for bytes SWT cannot load as an image, records an error and leaves the icon text at
		// MISSING, because setText("") runs only after the Image is built.
		if(iconString != null && !iconString.isEmpty()) {
			try {
				byte[] iconData = Base64.decodeBase64(iconString);
				ByteArrayInputStream bis = new ByteArrayInputStream(iconData);
				// Display.getCurrent() returns the display of the calling UI thread, which is the
				// thread createControl runs on.
				final Image img = new Image(Display.getCurrent(), bis);
				lblIcon.setText("");
				lblIcon.setImage(img);
				// An SWT Image holds a native resource that is not freed with the label, so it is
				// disposed when the label is.
				lblIcon.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						img.dispose();
					}
				});
			} catch (Exception ex) {
				// This runs before the errors are fetched below, so the icon problem is listed on
				// this page.
				validator.addMetadataError("Icon image format is invalid");
			}
		}	
				
		java.util.List<String> errors = validator.getMetadataErrors(); 
		java.util.List<String> warns = validator.getMetadataWarnings(); 
		
		// There are three outcomes. No errors and no warnings hides the list and passes. Warnings
		// alone give the passing-with-warnings text. Any error keeps the failing text. For
		// example, a bad icon alone yields the failing text with 'Icon image format is invalid'
		// listed.
		if(errors.isEmpty() && warns.isEmpty()) {
			lblMessage.setText("The Content Pack publishing information meets submission guidelines");
			errorList.setVisible(false);
		} else {
			
			Iterator<String> errorIter = errors.iterator();
			while(errorIter.hasNext()) {
				String error = errorIter.next();
				errorList.add(error);
			}
			
			if(errors.isEmpty() && !warns.isEmpty()) {
				lblMessage.setText("The Content Pack publishing information meet submission guidelines but generated these warnings : ");
			}
			
			Iterator<String> warnIter = warns.iterator();
			while(warnIter.hasNext()) {
				String warn = warnIter.next();
				// The prefix marks warnings, since they share the list widget with errors.
				errorList.add("Warning : "+ warn);
			}
			
		}
	}
}
