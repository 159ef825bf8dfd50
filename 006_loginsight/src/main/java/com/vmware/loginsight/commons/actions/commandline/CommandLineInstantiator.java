/*
 * Fills a new instance of an options class from a parsed commons-cli CommandLine using reflection.
 * Each public @CliOption field is set from its option's value when present or required. Each
 * public @CliArgument field takes the next leftover positional token, and a List field takes as
 * many tokens as convert. Text is converted to the field's primitive type or through a public
 * String constructor, and conversion failures become WrongTypeOfArgException. A FieldsDb records
 * which fields were actually supplied, so callers can tell defaults from given values.
 */
package com.vmware.loginsight.commons.actions.commandline;

import com.vmware.loginsight.commons.actions.FieldsDb;
import com.vmware.loginsight.commons.collections.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class CommandLineInstantiator<T> {

    /**
     * Options class to instantiate; it needs a no-argument constructor for `newInstance`.
     */
    private final Class<T> clazz;
    /**
     * Parsed command line, already checked by commons-cli against the declared options.
     */
    private final CommandLine cl;

    public CommandLineInstantiator(Class<T> clazz, CommandLine cl) {
        this.clazz = clazz;
        this.cl = cl;
    }

    /**
     * Returns the filled instance paired with its FieldsDb. Fields with no matching option or
     * token keep whatever value the options class's constructor or initializers gave them.
     */
    public Pair<T, FieldsDb> instantiate() throws InstantiationException, IllegalAccessException,
            CommandLineOptionsException.WrongNumberOfArgsException, com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException.WrongTypeOfArgException,
            CommandLineOptionsException.MissingOptionsException, com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException, Exception {
        T t = clazz.newInstance();

        FieldsDb optionsDb = new FieldsDb(); // see if a option field was initialized in the code. Default constructor counts as not initialized.

        // Positional tokens left after commons-cli removed the options and their values.
        String[] arguments = cl.getArgs();

        // Checks the token count before any field is touched, so a wrong count fails without
        // partial conversion.
        checkValidityOfNumberOfArgs(arguments, t);

        // Cursor into `arguments`, shared by all @CliArgument fields. A List field may advance it
        // several steps, and later fields continue from there.
        int nextArgument = 0;

        // Options and arguments are handled in the order `getFields` returns the public fields,
        // and positional tokens are matched to fields in that same order.
        for (Field field : t.getClass().getFields()) {
            Class<?> fType = field.getType();

            if (field.isAnnotationPresent(CliOption.class)) {
                CliOption piOption = field.getAnnotation(CliOption.class);

                String  shortOption = piOption.shortOption();
                // Presence is looked up by the short name only, which commons-cli also matches
                // when the long form was typed.
                boolean hasThisOption = cl.hasOption(shortOption);

                optionsDb.add(field.getName(), hasThisOption); // to know whether or not something was initialized in the first place (even if default constructor)

                // Repeats the required-option check here, so the instance is never built with a
                // required option left unset.
                if (piOption.isRequired() && (hasThisOption == false)) {
                    throw new CommandLineOptionsException.MissingOptionsException("-" + shortOption + " is required");
                }

                if (piOption.isRequired() || hasThisOption) {
                    // An option without a value acts as a flag: a boolean field becomes true when
                    // the option appears. Because of the enclosing condition, a required flag is
                    // always present at this point.
                    if (!piOption.hasArg()) {
                        assert fType.equals(boolean.class);
                        if (fType.equals(boolean.class)) {
                            if (cl.hasOption(shortOption))
                                field.set(t, true);
                            else
                                field.set(t, false);
                        }
                    } else {
                        // For an option declared with a value, a missing value is reported with
                        // the short name, e.g. "-p did not have an argument".
                        String clValue = cl.getOptionValue(shortOption);
                        if (clValue == null) {
                            throw new com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException("-" + shortOption + " did not have an argument");
                        }

                        if (fType.isPrimitive()) {
                            // Example: with short option "p" on an int field, "-p 8080" stores
                            // 8080, while "-p 80.5" throws "The value of -p must be an integer, it
                            // was: 80.5".
                            if (fType.equals(int.class)) {
                                int value;
                                try {
                                    value = Integer.valueOf(clValue);
                                } catch (NumberFormatException nfe) {
                                    throw constructException("-" + shortOption, clValue, "integer");
                                }
                                field.set(t, value);
                            } else if (fType.equals(long.class)) {
                                long value;
                                try {
                                    value = Long.valueOf(clValue);
                                } catch (NumberFormatException nfe) {
                                    throw constructException("-" + shortOption, clValue, "long");
                                }
                                field.set(t, value);
                            } else if (fType.equals(float.class)) {
                                float value;
                                try {
                                    value = Float.valueOf(clValue);
                                } catch (NumberFormatException nfe) {
                                    throw constructException("-" + shortOption, clValue, "float");
                                }
                                field.set(t, value);
                            } else if (fType.equals(double.class)) {
                                double value;
                                try {
                                    value = Double.valueOf(clValue);
                                } catch (NumberFormatException nfe) {
                                    throw constructException("-" + shortOption, clValue, "double");
                                }
                                field.set(t, value);
                            } else if (fType.equals(byte.class)) {
                                byte value = -1;
                                try {
                                    value = Byte.valueOf(clValue);
                                } catch (NumberFormatException nfe) {
                                    throw constructException("-" + shortOption, clValue, "byte");
                                }
                                field.set(t, value);
                            } else if (fType.equals(short.class)) {
                                short value = -1;
                                try {
                                    value = Short.valueOf(clValue);
                                } catch (NumberFormatException nfe) {
                                    throw constructException("-" + shortOption, clValue, "short");
                                }
                                field.set(t, value);
                            } else if (fType.equals(char.class)) {
                                // A char field takes only the first character, so "-c xyz" stores
                                // 'x'; an empty value is rejected.
                                if (clValue.length() <= 0)
                                    throw constructException("-" + shortOption, clValue, "single character");
                                char value = Character.valueOf(clValue.charAt(0));
                                field.set(t, value);
                            }
                        } else {
                            // Non-primitive fields are built through the field type's public
                            // single-String constructor, e.g. String or Integer, and receive the
                            // raw option value.
                            Constructor<?> c = field.getType().getConstructor(String.class);
                            assert c != null;
                            if (c == null) { //should never get here but just in case
                                optionsDb.add(field.getName(), false); // explicitly denote it wasn't added
                                field.set(t, null);
                            } else
                                field.set(t, c.newInstance(clValue));
                        }
                    }
                }

            } else if (field.isAnnotationPresent(CliArgument.class)) {
                // The annotation supplies the name used in conversion error messages.
                CliArgument piArg = field.getAnnotation(CliArgument.class);

                String currentArgument;
                try {
                    currentArgument = arguments[nextArgument++]; // no argument left for this field: skip it
                } catch (Exception e) {
                    continue;
                }

                // Primitive arguments follow the same conversion rules as option values, but their
                // error messages use the argument's name rather than an option flag.
                if (fType.isPrimitive()) {
                    if (fType.equals(int.class)) {
                        int value;
                        try {
                            value = Integer.valueOf(currentArgument);
                        } catch (NumberFormatException nfe) {
                            throw constructArgException(currentArgument, piArg.name(), "integer");
                        }
                        field.set(t, value);
                    } else if (fType.equals(long.class)) {
                        long value;
                        try {
                            value = Long.valueOf(currentArgument);
                        } catch (NumberFormatException nfe) {
                            throw constructArgException(currentArgument, piArg.name(), "long");
                        }
                        field.set(t, value);
                    } else if (fType.equals(float.class)) {
                        float value;
                        try {
                            value = Float.valueOf(currentArgument);
                        } catch (NumberFormatException nfe) {
                            throw constructArgException(currentArgument, piArg.name(), "float");
                        }
                        field.set(t, value);
                    } else if (fType.equals(double.class)) {
                        double value;
                        try {
                            value = Double.valueOf(currentArgument);
                        } catch (NumberFormatException nfe) {
                            throw constructArgException(currentArgument, piArg.name(), "double");
                        }
                        field.set(t, value);
                    } else if (fType.equals(byte.class)) {
                        byte value = -1;
                        try {
                            value = Byte.valueOf(currentArgument);
                        } catch (NumberFormatException nfe) {
                            throw constructArgException(currentArgument, piArg.name(), "byte");
                        }
                        field.set(t, value);
                    } else if (fType.equals(short.class)) {
                        short value = -1;
                        try {
                            value = Short.valueOf(currentArgument);
                        } catch (NumberFormatException nfe) {
                            throw constructArgException(currentArgument, piArg.name(), "short");
                        }
                        field.set(t, value);
                    } else if (fType.equals(char.class)) {
                        if (currentArgument.length() <= 0)
                            throw constructArgException(currentArgument, piArg.name(), "single character");
                        char value = Character.valueOf(currentArgument.charAt(0));
                        field.set(t, value);
                    }
                    // Marks the argument as supplied once a token was consumed for it, which
                    // FieldsDb otherwise could not know for positional fields.
                    optionsDb.add(field.getName(), true);
                } else {
                    // A field whose type can hold a List collects tokens greedily. Its element
                    // type comes from the field's generic parameter and must have a public String
                    // constructor.
                    if (fType.isAssignableFrom(List.class)) {
                        // Reads the element class from the declared generic type, e.g. Integer for
                        // List<Integer>; a raw List field has no such parameter.
                        Constructor<?> c = ((Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0]).getConstructor(String.class);
                        List<Object> list = new ArrayList<Object>();
                        //always consume first since we got here
                        list.add(c.newInstance(currentArgument));

                        //look if more values are present for this list
                        while (nextArgument < arguments.length) {
                            // Peeks at the token without advancing, so a token that fails to
                            // convert stays available to the next @CliArgument field.
                            currentArgument = arguments[nextArgument];
                            try {
                                list.add(c.newInstance(currentArgument));
                            } catch (Exception e) {
                                // The first token that the element constructor rejects ends the
                                // list. Example: for List<Integer> with tokens "1 2 x", the list
                                // gets [1, 2] and "x" is left for the next field.
                                break;
                            }
                            nextArgument++;
                        }
                        field.set(t, list);
                        optionsDb.add(field.getName(), true);
                    } else {
                        // Non-list objects are built from the single token through the type's
                        // public String constructor.
                        Constructor<?> c = fType.getConstructor(String.class);
                        assert c != null;
                        if (c == null) { //should never get here but just in case
                            field.set(t, null);
                            optionsDb.add(field.getName(), false); // explicitly denote it wasn't added
                        } else {
                            field.set(t, c.newInstance(currentArgument));
                            optionsDb.add(field.getName(), true);
                        }
                    }
                }
            }
        }
        // FieldsDb only has entries for annotated fields that were visited;
        // `isOptionPresentByField` reports false for any name it has no entry for.
        return new Pair<T, FieldsDb>(t, optionsDb);
    }

    private void checkValidityOfNumberOfArgs(String[] arguments, T t) throws CommandLineOptionsException.WrongNumberOfArgsException {
        int numberOfExpectedArgs = 0;
        boolean includesList = false;
        for (Field field : t.getClass().getFields()) {

            // `isAssignableFrom(List.class)` is true for List and for its supertypes, such as
            // Collection or Object, so those field types also count as lists here.
            if (field.getType().isAssignableFrom(List.class))
                includesList = true;

            if (field.isAnnotationPresent(CliArgument.class) && !field.getType().isAssignableFrom(List.class))
                numberOfExpectedArgs++;
        }
        // Example: with two String arguments and one List field, 1 token fails with "At least 2
        // were expected but 1 was provided.", while 4 tokens pass. Without a list field, exactly 2
        // tokens are needed, and 3 fails with "2 were expected but 3 were provided."
        if ((arguments.length >= numberOfExpectedArgs) && ((arguments.length <= numberOfExpectedArgs) || (includesList)))
            return;
        else
            throw new CommandLineOptionsException.WrongNumberOfArgsException("The number of arguments is wrong. " + (includesList ? "At least " : "") + numberOfExpectedArgs + (numberOfExpectedArgs == 1 ? " was" : " were") + " expected but " + arguments.length + (arguments.length == 1 ? " was" : " were") + " provided.");
    }

    private CommandLineOptionsException constructArgException(String argument, String name, String type) {
        return new com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException.WrongTypeOfArgException("The value of " + name + " must be an " + type + ", it was:" + argument);
    }

    /**
     * Builds the wrong-type error for an option, naming it by its dashed short form.
     */
    private CommandLineOptionsException constructException(String option, String clValue, String type) {
        return new com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException.WrongTypeOfArgException("The value of " + option + " must be an " + type + ", it was: " + clValue);
    }

}
