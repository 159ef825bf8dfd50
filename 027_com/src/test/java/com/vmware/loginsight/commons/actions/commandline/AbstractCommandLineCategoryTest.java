/*
 * Checks that handle returns normally when a category's own handling of its options reports
 * success.
 */
package com.vmware.loginsight.commons.actions.commandline;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.cli.CommandLine;
import org.junit.Test;

public class AbstractCommandLineCategoryTest {

    /** A category whose own handling of its options succeeds returns normally. */
    @Test
    public void handledOptionsAreNotReportedAsFailure() throws Exception {
        final AtomicBoolean handled = new AtomicBoolean();
        // An anonymous subclass that records the call to handleMyArgs and reports success.
        CommandLineCategory category = new CommandLineCategory("tool", "a tool") {
            @Override
            protected boolean handleMyArgs(CommandLine cl) {
                handled.set(true);
                return true;
            }
        };

        // An empty argument array; handle must not throw.
        category.handle(new String[0]);
        // Proves that handle actually reached handleMyArgs.
        assertTrue(handled.get());
    }
}
