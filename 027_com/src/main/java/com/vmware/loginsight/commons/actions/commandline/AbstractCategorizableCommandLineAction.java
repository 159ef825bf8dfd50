/*
 * Command line action that registers itself by name with an optional parent category and prefixes
 * its command line with that parent's name.
 */
package com.vmware.loginsight.commons.actions.commandline;

public abstract class AbstractCategorizableCommandLineAction<T> extends AbstractCommandLineAction<T> {

  protected AbstractCommandLineCategory parent;

  public AbstractCategorizableCommandLineAction(Class<T> clazz, AbstractCommandLineCategory parent) {
    super(clazz);
    this.parent = parent;
    if (parent != null) {
      parent.register(this, name());
    }
  }

  @Override
  public String commandLine() {
    // Without a parent the result still starts with a space, so an action named list yields "
    // list".
    return (parent != null ? parent.name() : "") + " " + name();
  }

}
