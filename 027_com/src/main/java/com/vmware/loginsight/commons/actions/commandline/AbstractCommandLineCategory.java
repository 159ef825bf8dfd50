/*
 * Routes command line arguments down a tree of categories. Each category maps a word to a child
 * handler and forwards the remaining arguments to the first word it recognizes; otherwise it
 * handles help or parses its own options. Children add themselves through register, and
 * commandLine walks up the parent chain to build the full command.
 */
package com.vmware.loginsight.commons.actions.commandline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public abstract class AbstractCommandLineCategory extends AbstractCommandLine {
  protected Map<String, ICommandLine> argumentToHandler;
  protected AbstractCommandLineCategory parent = null;

  public AbstractCommandLineCategory(AbstractCommandLineCategory parent) {
    argumentToHandler = new HashMap<>();
    if (parent != null) {
      this.parent = parent;
      parent.register(this, name());
    }
  }

  /**
   * Keys are the words typed on the command line, so registering the same word again replaces the
   * earlier handler.
   */
  public void register(ICommandLine handler, String argumentToHandle) {
    argumentToHandler.put(argumentToHandle, handler);
  }

  @Override
  public String commandLine() {
    StringBuilder command = new StringBuilder();
    if (parent != null) {
      // Recurses through ancestors, so a category b under a yields "a b".
      command.append(parent.commandLine()).append(' ');
    }
    command.append(name());
    return command.toString();
  }

  @Override
  public void handleOwnArgs(String[] args) throws CommandLineOptionsException, Exception {
    // Is any argument one we want to handle?
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      // The first argument, scanning left to right, that names a child wins, even if other
      // arguments come before it.
      ICommandLine action = argumentToHandler.get(arg);
      if (action != null) {
        // drop the handled argument and pass the rest on
        String[] newArgs = new String[args.length - 1];
        // Copies the arguments before and after the match; for args [x, sub, y] with sub at index
        // 1, the child receives [x, y].
        System.arraycopy(args, 0, newArgs, 0, i);
        System.arraycopy(args, i + 1, newArgs, i, args.length - (i + 1));

        action.handle(newArgs);
        return;
      }
    }

    // Help is checked only when no argument names a child, so a help flag after a subcommand word
    // goes to that child instead.
    if (helpOptionDefined(args)) {
      handleHelp();
      return;
    }

    PosixParser parser = new PosixParser();
    CommandLine cl = null;
    try {
      cl = parser.parse(validOptions(), args);
    } catch (ParseException e) {
      throw new CommandLineOptionsException(e.getMessage());
    }
    // The base handleMyArgs never returns true, so unless a subclass overrides it, parsing ends
    // here with the help text printed and SystemExit.exit(1) called.
    if (!handleMyArgs(cl)) {
      System.out.println(help());
      SystemExit.exit(1);
      throw new CommandLineOptionsException("Could not handle the provided command line options");
    }
  }

  @Override
  public Options validOptions() {
    Options options = new Options();
    options.addOption(helpOption());
    return options;
  }

  protected boolean handleMyArgs(CommandLine cl) throws CommandLineOptionsException {
    if (cl.hasOption("h")) {
      System.out.println(help());
      SystemExit.exit(0);
    }
    return false;
  }

  @Override
  public List<Argument> arguments() {
    return new ArrayList<>();
  }

  @Override
  public List<Argument> optionalArguments() {
    List<Argument> arguments = new ArrayList<>();
    // Lists each registered child word with its one-line help; HashMap iteration gives no fixed
    // order.
    for (Map.Entry<String, ICommandLine> sToCl : argumentToHandler.entrySet()) {
      arguments.add(new Argument(sToCl.getKey(), sToCl.getValue().oneLineHelp()));
    }
    return arguments;
  }

}
