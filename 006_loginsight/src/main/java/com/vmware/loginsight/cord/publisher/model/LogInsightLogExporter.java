/*
 * Streams a gzip-compressed export of a remote log store over SSH straight into an FTP upload,
 * without saving it locally. exportLogs runs a shell command on an SSH exec channel, reads its
 * stdout in chunks and writes each chunk to an FTP store stream named after the validator's id,
 * stopping at the byte cap, when the channel closes or when stop is called. The volatile fields
 * let a UI thread poll progress, errors and the running flag and request a stop while exportLogs
 * runs on another thread.
 */
package com.vmware.loginsight.cord.publisher.model;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.vmware.loginsight.commons.contentpack.ContentPackValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class LogInsightLogExporter {

    /**
     * Lists the store directories matching *-*-*, passes them to the exporter binary writing to
     * stdout, and gzips that output, so the channel's stdout carries the compressed export.
     */
    static String commandExport = "cd /storage/core/loginsight/cidata/store && ls -d *-*-* | xargs " +
                                  "/usr/lib/loginsight/application/sbin/repo-exporter - -b | gzip -c -f";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; it is checked only before each burst of reads, so the
     * final total can pass it by what one burst drains.
     */
    static Integer MAX_EXPORT_BYTES = 100 * 1024 * 1024;
    static Integer MAX_READ_BYTES = 2 * 1024 * 1024; // batch 2mb at a time

    /**
     * Written only by the thread running exportLogs; other threads only read it.
     */
    protected volatile Integer bytesExported = 0;
    protected volatile String errorString = "";
    protected volatile boolean running = false;
    /**
     * Never cleared once set, so after stop() every later exportLogs call on this object returns
     * false at once, and a new exporter is needed for each run.
     */
    protected volatile boolean shouldStop = false;


    public String getLastError() { return errorString; }
    public Integer getBytesExported() { return bytesExported; }
    public boolean isRunning() { return running; }
    public void stop() { shouldStop = true; }


    public boolean exportLogs(ContentPackValidator validator, LogInsightServer server, Runnable onComplete) {

        // stopped before the export began, e.g. its page was left at once
        if (shouldStop) {
            return false;
        }
        errorString = "";
        bytesExported = 0;
        running = true;

        JSch jsch = new JSch();
        Session session = null;
        try {
            session = jsch.getSession(server.getUser(), server.getHostname(), server.getSshPort());
            session.setPassword(server.getPassword());

            session.setConfig("StrictHostKeyChecking", "no");

            // Waits up to 30 seconds; a failed connect throws JSchException, which is caught
            // below.
            session.connect(30000);

            if (session.isConnected()) {
                Channel channel = session.openChannel("exec");
                ((ChannelExec)channel).setCommand(commandExport);
                channel.setInputStream(null);
                ((ChannelExec)channel).setErrStream(System.err);
                // The stdout stream is taken before channel.connect so no command output is lost.
                InputStream in = channel.getInputStream();

                channel.connect();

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
                    OutputStream ostream = ftp.storeFileStream(validator.getValidateId() + "_LOG.gz");
                    if (ostream == null) throw new IOException(ftp.getReplyString());

                    byte[] tmp = new byte[MAX_READ_BYTES];
                    // The inner loop drains whatever is buffered before the closed check, so
                    // output that arrived just before the channel closed is still written; when
                    // nothing is buffered the outer loop simply polls again.
                    while(!shouldStop && (bytesExported < MAX_EXPORT_BYTES)){
                        while(in.available()>0){
                            int i = in.read(tmp, 0, MAX_READ_BYTES);
                            if (i < 0) break;
                            ostream.write(tmp, 0, i);
                            bytesExported += i;
                        }
                        if(channel.isClosed()){
                            System.out.println("exit-status: "+channel.getExitStatus());
                            break;
                        }
                    }

                    // The data stream must be closed before completePendingCommand reads the
                    // transfer's final reply; a failed reply is stored as the error without
                    // throwing.
                    ostream.flush();
                    ostream.close();
                    if (!ftp.completePendingCommand()) errorString = ftp.getReplyString();
                    ftp.sendNoOp();

                }
                catch (SocketException e) { errorString = e.getMessage(); }
                catch (IOException e1) { errorString = e1.getMessage(); }
                finally { try { ftp.disconnect(); } catch (IOException e2) { errorString = e2.getMessage(); } }

                // Reached even after FTP failures, since those are caught inside the inner try.
                channel.disconnect();
            }
            else errorString = "Could not connect, check network connectivity and try again";

        } catch (JSchException e) {
            errorString = e.getMessage();
        } catch (IOException e) {
            errorString = e.getMessage();
        } finally {
            if (session != null) session.disconnect();
        }

        // Reached on every path past the early stop check, so onComplete runs after success and
        // failure alike, on the thread that called exportLogs.
        running = false;
        onComplete.run();

        return errorString.isEmpty();
    }
}
