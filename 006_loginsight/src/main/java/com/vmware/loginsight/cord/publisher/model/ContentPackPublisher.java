/*
 * Packs a content pack and its validation report into a zip archive and writes it either to an FTP
 * upload or to a local file. performUpload and performSave each open a destination stream and hand
 * it to publishToStream, which writes two UTF-8 entries: the pack JSON under the validator's pack
 * file name, then the validator's results as ValidationResult.txt. All three methods store any
 * failure message in the shared errorString, which getError returns and which nothing clears after
 * construction.
 */
package com.vmware.loginsight.cord.publisher.model;

import com.vmware.loginsight.commons.contentpack.ContentPackValidator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class ContentPackPublisher {

    ContentPackValidator validator;
    String errorString;


    public ContentPackPublisher(ContentPackValidator _validator) {
        this.validator = _validator;
        errorString = "";
    }


    public Boolean performUpload() {
        FTPClient ftp = new FTPClient();
        try {
            ftp.setConnectTimeout(20000);
            ftp.connect("ftp.submissions.example");
            ftp.login("FTP_USER", "FTP_PASSWORD");
            ftp.enterLocalPassiveMode();
            ftp.changeWorkingDirectory("loginsight");
            ftp.changeWorkingDirectory("submissions");
            ftp.setFileType(FTP.BINARY_FILE_TYPE);

            ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
            // storeFileStream starts the upload of the named file and returns null when the server
            // refuses it; that case becomes an IOException carrying the server's reply.
            OutputStream os = ftp.storeFileStream(validator.getValidateId() +"_CONTENTPACK.zip");
            if (os == null) {
                throw new IOException("Server refused upload: " + ftp.getReplyString());
            }

            Boolean published = publishToStream(os);
            // completePendingCommand reads the server's final reply for the transfer, so it runs
            // only after the data stream is closed; the upload fails if either that reply or the
            // zip writing reports failure.
            os.close();
            if (!ftp.completePendingCommand() || !published) {
                throw new IOException("Upload was not completed: " + ftp.getReplyString());
            }
            ftp.sendNoOp();
        }
        catch (SocketException e) { errorString = e.getMessage(); }
        catch (IOException e1) { errorString = e1.getMessage(); }
        finally { try { ftp.disconnect(); } catch (IOException e2) { errorString = e2.getMessage(); } }

        // Success means no step stored a message, including the disconnect in the finally block.
        return errorString.isEmpty();
    }


    public Boolean performSave(String filePath) {
        try {
            FileOutputStream fileStream = new FileOutputStream(filePath);
            Boolean result = publishToStream(fileStream);
            fileStream.close();
            return result;
        }
        catch (Exception ex) {
            errorString = ex.getMessage();
        }

        return false;
    }


    /**
     * Closing the ZipOutputStream writes the archive's central directory and also closes ostream,
     * so on success the caller gets a finished archive in an already closed stream.
     */
    public Boolean publishToStream(OutputStream ostream) {
        ZipOutputStream zout = new ZipOutputStream(ostream);
        try {
            zout.putNextEntry(new ZipEntry(validator.getPackFileName()));
            zout.write(validator.getPackJSONString().getBytes(Charset.forName("UTF-8")));
            zout.closeEntry();

            zout.putNextEntry(new ZipEntry("ValidationResult.txt"));
            String validationResult = validator.getResults();
            zout.write(validationResult.getBytes(Charset.forName("UTF-8")));
            zout.closeEntry();

            zout.flush();
            zout.close();
        }
        catch (Exception e) {
            errorString = e.getMessage();
            return false;
        }

        return true;
    }

    public String getError() { return errorString; }

}
