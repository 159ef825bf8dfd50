package com.vmware.loginsight.commons.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ProcessExecutorTest {

    /**
     * A child that prints more than a pipe holds before it reads its input finishes: the input is
     * written while the readers drain the output.
     */
    @Test(timeout = 30000)
    public void largeInputToChildThatWritesFirstDoesNotBlock() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProcessExecutor pe = new ProcessExecutor(new PrintStream(out), new PrintStream(new ByteArrayOutputStream()),
                new MaskedCommand("sh", "-c", "seq 1 100000; wc -c"));
        pe.setStdIn(new String(new char[1000000]).replace('\0', 'x'));

        assertEquals(0, pe.startProcessAndWait());
        assertTrue(out.toString().trim().endsWith("1000000"));
    }
}
