/*
 * Runs the AES tool's main with the key fed on standard input and captures what it prints.
 * Encrypting, then decrypting the printed result, must give back the original text.
 */
package com.vmware.loginsight.commons.security;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The AES tool reads a key, then encrypts; given the same key it decrypts back.
 */
public class AESTest {
    /**
     * Read by the tool as one line; the trailing newline ends that line.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef\n";

    @Test
    public void encryptsThenDecrypts() throws Exception {
        String encrypted = run("encrypt", "secret text");
        assertEquals("secret text", run("decrypt", encrypted));
    }

    private static String run(String operation, String text) throws Exception {
        // The real streams are saved so that the finally block can put them back for later tests.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(KEY.getBytes(StandardCharsets.UTF_8)));
            // Autoflush, so everything main prints reaches the buffer.
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            AES.main(new String[] {operation, text});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Only the last printed line is the result, and any earlier lines are dropped.
        String[] lines = captured.toString("UTF-8").split("\n");
        return lines[lines.length - 1];
    }
}
