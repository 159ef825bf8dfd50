/*
 * Splits a vcli command line into three ordered parts: leading dispatcher options, a command path
 * of plain words, and trailing command options. Anything left over is recorded as a parse error.
 * Input may come as an argument array, a raw line tokenised with double-quote grouping and '#'
 * comments, or a list. Each form is turned into a stack with the first token on top and handled by
 * parse(Stack). Every parse resets the results first, so one parser can be reused, and the getters
 * return the live lists built by the last parse.
 */
package com.vmware.vapi.clients.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Option parser
 */
public class OptionParser {

    /**
     * Set only after a non-empty token stack has been fully processed; empty input leaves it
     * false.
     */
    private boolean parsed = false;
    private List<String> errors;
    private List<String> path;
    private List<Option> dispOptions;
    private List<Option> options;
    private Pattern allOptTypes;
    private Pattern simpleArg;
    private Pattern longArg;
    private Pattern longArgWithParam;
    private Pattern quote;

    /**
     * A parsed option name and its value. The value stays null when neither '=value' nor a
     * following non-option token supplied one.
     */
    public class Option {

        private String name;
        private String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean hasValue() {
            return this.value != null;
        }

        @Override
        public String toString() {
            return this.name + ":'" + this.value + "'";
        }
    }

    public OptionParser() {
        this.reset();

        // An option is a single '-' plus one letter, or '--' plus a letter and at least one more
        // letter, digit or hyphen, optionally followed by '=value'. So '-h' and '--ssl=true' are
        // options, while '--h', '-5' and 'h:1' are not and can be taken as values or path words.
        this.allOptTypes = Pattern.compile(
                "^(-[a-zA-Z]|--([a-zA-Z][a-zA-Z0-9-]+)(=.+)?)$");
        this.simpleArg = Pattern.compile("^-([a-zA-Z])");
        this.longArg = Pattern.compile("^--([a-zA-Z][a-zA-Z0-9-]+)$");
        this.longArgWithParam = Pattern.compile("^--([a-zA-Z][a-zA-Z0-9-]+)=(.+)$");
        this.quote = Pattern.compile("\"");
    }

    /**
     * Replaces every result list with a fresh one and clears the parsed flag; lists handed out
     * earlier keep their old contents.
     */
    private void reset() {
        this.parsed = false;
        this.errors = new ArrayList<String>(5);
        this.path = new ArrayList<String>(5);
        this.dispOptions = new ArrayList<Option>(5);
        this.options = new ArrayList<Option>(5);
    }

    public boolean isParsed() {
        return this.parsed;
    }

    public List<String> getParseErrors() {
        return this.errors;
    }

    public List<String> getCommandPath() {
        return this.path;
    }

    /**
     * Joins the path with dots: [com, vmware, vcenter] gives 'com.vmware.vcenter', and an empty
     * path gives an empty string.
     */
    public String getCommandPathString() {
        String pathStr = "";
        Iterator<String> itr = this.path.iterator();
        while (itr.hasNext()) {
            pathStr += itr.next();
            if (itr.hasNext()) {
                pathStr += ".";
            }
        }
        return pathStr;
    }

    public List<Option> getDispatcherOptions() {
        return this.dispOptions;
    }

    public List<Option> getCommandOptions() {
        return this.options;
    }

    /**
     * Returns every option with exactly this name, in input order, so callers taking get(0) use
     * the first occurrence. An empty list means none matched.
     */
    private List<Option> getOption(List<Option> input, String name) {
        List<Option> out = new ArrayList<Option>(input.size());

        for (Option o : input) {
            if (o.getName().equals(name)) {
                out.add(o);
            }
        }
        return out;
    }

    private boolean hasOption(List<Option> input, String name) {
        for (Option o : input) {
            if (o.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public List<Option> getDispatcherOption(String name) {
        return this.getOption(this.dispOptions, name);
    }

    public boolean hasDispatcherOption(String name) {
        return this.hasOption(this.dispOptions, name);
    }


    public List<Option> getCommandOption(String name) {
        return this.getOption(this.options, name);
    }

    public boolean hasCommandOption(String name) {
        return this.hasOption(this.options, name);
    }

    /**
     * Adds a command option after parsing. It is not checked against the option patterns and is
     * lost on the next parse.
     */
    public void injectOption(String name, String value) {
        this.options.add(new Option(name, value));
    }

    /**
     * Pushes from the last argument down, so args[0] ends on top of the stack and is read first.
     */
    public void parse(String[] args) {
        Stack<String> input = new Stack<String>();
        for (int i = args.length - 1; i >= 0; --i) {
            input.push(args[i]);
        }

        this.parse(input);
    }

    /**
     * This method removes all quote characters from an input string.
     * @param input The input string.
     * @return The input string with all quote characters removed.
     */
    private String removeQuotes(String input) {
        Matcher m = this.quote.matcher(input);
        return m.replaceAll("");
    }

    private boolean isBlank(char c) {
        return (c == ' ' || c == '\t');
    }

    /**
     * Tokenises a line on spaces and tabs, keeping blanks inside double quotes and then deleting
     * every quote character from each token; the line a "b c" yields the tokens a and b c. A line
     * whose first non-blank character is '#' produces no tokens, while a '#' later in the line is
     * kept as text. An empty line just resets the parser.
     */
    public void parse(String line) {
        List<String> values = new LinkedList<String>();
        int size = line.length();

        if (size == 0) {
            this.reset();
            return;
        }

        int start = 0;
        int end = 0;
        boolean inQuote = false;
        boolean gotText = false;
        char[] chars = line.toCharArray();

        for (int i = 0; i < size; i++) {
            // toggle inQuote when we hit a quote
            if (chars[i] == '"') {
                inQuote = !inQuote;
            } else if (this.isBlank(chars[i]) && !gotText) {
                // strip leading blanks
                ++start;
            } else if (!this.isBlank(chars[i])) {
                // keep going, we have text
                if (!gotText && chars[i] == '#') {
                    break;	// if line starts with '#' then ignore the rest of line
                }
                // gotText stays true from here on, so only blanks before the first token go
                // through the leading-blank branch.
                gotText = true;
            } else if (this.isBlank(chars[i]) && !inQuote) {
                // dump at first blank and we are not in quotes
                end = i;
                String curr = line.substring(start, end);
                curr = removeQuotes(curr);
                values.add(curr);
                // Skipping the whole run of blanks here means repeated separators never yield
                // empty tokens.
                while (i < size && this.isBlank(chars[i])) {
                    ++i;
                }
                start = i;
                i--; // don't miss the last letter since we incremented in the
                // while loop to find the next non-blank character
            }

            // after the inside checks have happened, check if we are at the
            // end of the data and dump what is left
            if (i == (size - 1)) {
                // no matter what, just dump to the end of input if we receive
                // an unbalanced quotes
                end = size;
                // With trailing blanks, as in 'a  ', the skip loop leaves start past the last
                // character, so this remainder is empty and is dropped below.
                String curr = line.substring(start, end);
                curr = removeQuotes(curr);
                // don't add empty values
                if (!curr.isEmpty()) {
                    values.add(curr);
                }
            }
        }

        this.parse(values);
    }

    /**
     * Reverses the caller's list in place before stacking it, so the first element ends on top;
     * the list is left reversed afterwards.
     */
    public void parse(List<String> args) {
        Collections.reverse(args);
        Stack<String> out = new Stack<String>();
        out.addAll(args);
        this.parse(out);
    }

    /**
     * Consumes the stack in order: dispatcher options, then path words up to the next option, then
     * command options. For --endpoint h:1 com vmware foo --name x extra, this gives dispatcher
     * option endpoint='h:1', path [com, vmware, foo], command option name='x' and an error for
     * 'extra'.
     */
    public void parse(Stack<String> args) {
        this.reset();

        if (args.size() == 0) {
            return;
        }

        // Parse the dispatcher options
        this.dispOptions = parseOptions(args);

        // Parse the command path
        this.path = parsePath(args);

        this.options = parseOptions(args);

        // Anything left, such as a plain word after the command options, is popped into a single
        // error message, and the parse still counts as done.
        if (args.size() != 0) {
            String error = "Found Extra non-option arguments at the end of input: ";
            while (args.size() > 0) {
                error += "'" + args.pop() + "' ";
            }
            this.errors.add(error);
        }
        this.parsed = true;
    }

    private List<String> parsePath(Stack<String> args) {
        List<String> path = new ArrayList<String>(args.size());
        while (args.size() > 0 && !this.isOption(args.peek())) {
            path.add(args.pop());
        }
        return path;
    }

    /**
     * Reads consecutive options. An option without '=value' takes the next token as its value when
     * that token is not an option. So '--help com' makes com the value of help rather than a path
     * word, while '--verbose --ssl=true' leaves verbose with a null value.
     */
    private List<Option> parseOptions(Stack<String> args) {
        List<Option> opts = new ArrayList<Option>(args.size());
        while (args.size() > 0 && this.isOption(args.peek())) {
            String front = args.pop();
            Option option = this.parseOption(front);
            if (!option.hasValue() && args.size() > 0) {
                // Look before popping next value
                String next = args.peek();
                if (!this.isOption(next)) {
                    // If we don't find an option flag, then pop it and grab the
                    // value
                    option.setValue(next);
                    // Pop it off the list!
                    args.pop();
                }
            }
            opts.add(option);
        }
        return opts;
    }

    private boolean isOption(String test) {
        Matcher m = this.allOptTypes.matcher(test);
        return m.matches();
    }

    /**
     * Tries the token as '-x', '--name' and '--name=value', in that order. Names cannot contain
     * '=', so '--filter=a=b' gives name filter and value 'a=b'. A token matching none of them
     * gives an option with an empty name and records an error.
     */
    private Option parseOption(String data) {
        Matcher simple = this.simpleArg.matcher(data);
        Matcher longer = this.longArg.matcher(data);
        Matcher longerWithParam = this.longArgWithParam.matcher(data);

        String option = "";
        String value = null;
        if (simple.matches()) {
            option = simple.group(1);
        } else if (longer.matches()) {
            option = longer.group(1);
        } else if (longerWithParam.matches()) {
            option = longerWithParam.group(1);
            value = longerWithParam.group(2);
        } else {
            this.errors.add("Unable to parse option.  Input was : " + data);
        }
        return new Option(option, value);
    }

    @Override
    public String toString() {
        String out = "";
        out += "Parsed: " + this.parsed + "\n";
        out += "Errors: " + this.errors + "\n";
        out += "Path: " + getCommandPath() + "\n";
        out += "Dispatcher Options: " + this.getDispatcherOptions() + "\n";
        out += "Command Options: " + this.getCommandOptions() + "\n";
        return out;
    }
}
