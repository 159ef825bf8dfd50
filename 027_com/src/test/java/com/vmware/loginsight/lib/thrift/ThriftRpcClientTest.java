/*
 * Runs the rpc command-line client twice against the test receiver that TestService serves on
 * loopback port 17879, and captures System.out to check what each call prints.
 */
package com.vmware.loginsight.lib.thrift;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The rpc tool calls the test receiver that TestService serves on loopback.
 */
public class ThriftRpcClientTest {

    @Test
    public void callsTestReceiver() throws Exception {
        // The receiver is started with 42, which the assertion expects as the printed result of
        // add 1 2 in place of the sum 3.
        TestService.main(new String[] {"17879", "42"});
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            ThriftRpcClient.main(new String[] {"127.0.0.1", "17879", "TestReceiver", "add", "1", "2"});
            ThriftRpcClient.main(new String[] {"127.0.0.1", "17879", "TestReceiver", "length", "hello"});
        } finally {
            // System.out is restored before the assertion, so a failure report goes to the real
            // console.
            System.setOut(out);
        }
        assertEquals("42\n5\n", captured.toString("UTF-8"));
    }
}
