package com.vmware.loginsight.commons.actions.commandline;

import com.vmware.loginsight.commons.actions.FieldsDb;

/**
 * A command line action which is registered with a parent so that it can be invoked from the command line
 * in the given category.
 */
public class CategorizableCommandLineAction<T> extends AbstractCategorizableCommandLineAction<T> {

  protected String oneLineHelp;
  protected String name;
  protected FieldsDb optionsDb;
  protected T t;

  public CategorizableCommandLineAction(Class<T> clazz, AbstractCommandLineCategory parent, String name,
      String oneLineHelp) {
    super(clazz, /* parent */ null); // name is not set yet, so registration with the parent happens below
    this.parent = parent;
    this.name = name;
    this.oneLineHelp = oneLineHelp;
    // Registration waits until name is assigned, because name() reads that field and would
    // otherwise return null during super().
    if (parent != null) {
      parent.register(this, name());
    }
  }

  @Override
  public void process(T t, FieldsDb optionsDb) throws CommandLineOptionsException {
    // Only stores the parsed configuration and options; configuration() and optionsDb() return
    // null until this has run.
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
}
