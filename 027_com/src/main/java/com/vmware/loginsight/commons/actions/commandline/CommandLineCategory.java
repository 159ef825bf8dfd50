/*
 * Named command line category with fixed one-line help, optionally registered under a parent
 * category.
 */
package com.vmware.loginsight.commons.actions.commandline;

public class CommandLineCategory extends AbstractCommandLineCategory {

  protected String name;
  protected String oneLineHelp;

  public CommandLineCategory(String name, String oneLineHelp) {
    this(null, name, oneLineHelp);
  }

  public CommandLineCategory(AbstractCommandLineCategory parent, String name, String oneLineHelp) {
    // Passes null to the base constructor because it would register using name(), which is still
    // null at that point; registration happens below once name is set.
    super(null);
    this.parent = parent;
    this.name = name;
    this.oneLineHelp = oneLineHelp;
    if (parent != null) {
      parent.register(this, name);
    }
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String oneLineHelp() {
    return oneLineHelp;
  }
}
