/*
 * Command-line entry point that reads one value per line from a file or from stdin, gunzipping it
 * first if asked. It runs Tip detection over all lines as a single set and prints the highlighted
 * name of the detected type. Options are bound to the CliOption-annotated public fields, and
 * validate checks them before run is invoked.
 */
package com.vmware.loginsight.spock.tip;

import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.SimpleColorizingCLI;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.FieldType;
import com.vmware.loginsight.spock.util.ListStream;
import com.vmware.loginsight.spock.util.Stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

/**
 * CLI for {@link Tip}.
 */
public class CLI extends SimpleColorizingCLI<CLI> {

    public static void main(final String[] args) throws Exception {
        final CLI cli = new CLI();
        cli.run(CLI.class, "A utility to invoke the Tip, the data-type recognition algorithm", args);
    }

    @CliOption(shortOption = "v", longOption = "values", description = "file containing values (default: read from stdin)", hasArg = true, isRequired = false)
    public File values = null;

    @CliOption(shortOption = "z", longOption = "compressed", description = "files are gzip'ed (default: false)", hasArg = false, isRequired = false)
    public boolean compressed = false;

    @Override
    protected CLI validate() {
        // A null file means stdin, so existence is only checked when a path was given.
        if (values != null && !values.exists()) {
            throw new RuntimeException("Values file " + values + " does not exist");
        }
        return this;
    }

    protected void run() throws Exception {
        final Tip tip = new Tip();
        // All lines go in as one stream, so the output is a single type for the whole input rather
        // than one per line.
        final FieldType type = tip.detect(load(values));
        System.out.println(highlight(type.getName()));
    }

    private Stream<AnnotatedSubstring> load(final File file) throws IOException {
        // Try-with-resources closes the reader chain, and with it System.in when no file is given;
        // all lines are read into memory before it closes.
        try (final InputStream is = (file == null ? System.in : new FileInputStream(file));
                final Reader r = new InputStreamReader(compressed ? new GZIPInputStream(is) : is);
                final BufferedReader br = new BufferedReader(r)) {
            final Stream<AnnotatedSubstring> strings = new ListStream<>();
            String line = null;
            while ((line = br.readLine()) != null) {
                // Each line becomes its own AnnotatedString with a substring covering the whole
                // line, so an empty line becomes a zero-length value.
                strings.add(new AnnotatedSubstring(new AnnotatedString(line), 0, line.length()));
            }
            return strings;
        }
    }

}
