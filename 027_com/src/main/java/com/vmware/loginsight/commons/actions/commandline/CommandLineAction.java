/*
 * Top-level command line action that keeps its own name and one-line help, and stores the
 * configuration and options database passed to process so callers can read them later.
 */
package com.vmware.loginsight.commons.actions.commandline;

import com.vmware.loginsight.commons.actions.FieldsDb;

/**
 * Unlike {@link AbstractCategorizableCommandLineAction},
 * this instantiation of the action is NOT registered with a parent.  This allows it to be the top-level
 * command.
 */
public class CommandLineAction<T> extends AbstractCommandLineAction<T> {
    protected T t;
    protected FieldsDb optionsDb;
    protected String name;
    protected String oneLineHelp;

    public CommandLineAction(Class<T> clazz, String commandName, String oneLineHelp) {
        super(clazz);
        this.name = commandName;
        this.oneLineHelp = oneLineHelp;
    }

    @Override
    public void process(T t, FieldsDb optionsDb) throws CommandLineOptionsException {
        this.t = t;
        this.optionsDb = optionsDb;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String oneLineHelp() {
        return oneLineHelp;
    }

    public T configuration() {
        return t;
    }

    public FieldsDb optionsDb() {
        return optionsDb;
    }

  /**
   * Help goes to standard output with exit status 0, so a help request counts as success.
   */
  @Override
  protected void handleHelp() {
    System.out.println(help());
    SystemExit.exit(0);    
  }
}
