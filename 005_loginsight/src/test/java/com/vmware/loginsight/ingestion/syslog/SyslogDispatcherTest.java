package com.vmware.loginsight.ingestion.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.importer.ILogMessagesImporter;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * The first stop() waits for the processing thread, so nothing is dispatched after it returns.
 */
public class SyslogDispatcherTest {

    @Test
    public void firstStopEndsTheProcessingThread() throws Exception {
        BlockingQueue<String> imported = new LinkedBlockingQueue<>();
        ILogMessagesImporter importer = new ILogMessagesImporter() {
            @Override
            public boolean importMessages(List<UnparsedMessage> messages, String sourceId, long timeStamp) {
                for (UnparsedMessage m : messages) {
                    imported.add(m.getText());
                }
                return true;
            }

            @Override
            public boolean importMessages(List<LogMessage> messages) {
                return false;
            }
        };
        SyslogDispatcher dispatcher = new SyslogDispatcher(1 << 20, false, importer, 0, 100);
        dispatcher.start();
        dispatcher.enqueue(new SyslogMessage(new UnparsedMessage().setText("before stop"), false, 11));
        assertEquals("before stop", imported.poll(10, TimeUnit.SECONDS));

        dispatcher.stop();
        dispatcher.enqueue(new SyslogMessage(new UnparsedMessage().setText("after stop"), false, 10));
        assertNull(imported.poll(2, TimeUnit.SECONDS));
    }
}
