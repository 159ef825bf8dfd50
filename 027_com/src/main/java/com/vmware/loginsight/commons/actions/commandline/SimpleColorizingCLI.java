package com.vmware.loginsight.commons.actions.commandline;

import com.vmware.loginsight.commons.text.Color;

/**
 * SimpleCLI but colored output. Quick and dirty command line arguments with color. Just say something like:
 * <pre>
 * public static void main(String[] args) {
 *   new CLI<CLI>().run(CLI.sClass, "Description of our MAIN", args);
 * }
 *
 * static final Class<CLI> sClass = CLI.class;
 * public class CLI extends SimpleColorizingCLI<CLI> {
 *
 * @CliOption(shortOption = "d", longOption = "dir", hasArg = true, description = "apache logging directory", isRequired = false)
 * private File dir = Paths.get("/var", "log", "apache2").toFile();
 *
 * \@Override
 * protected CLI validate() {
 *   return this;
 * }
 *
 * \@Override
 * public void run() {
 *   System.out.println(highlight( ".. looking at dir=" + dir.getPath()));
 * }
 * }
 * </pre>
 */
public class SimpleColorizingCLI<T extends SimpleCLI<T>> extends SimpleCLI<T> {

  /**
   * So we wouldn't have to redefine nocolor in all the
   * derived subclasses!
   */
  @CliOption(
      shortOption = "b",
      longOption = "nocolor",
      description = "don't colorize output (default: colorize output)",
      hasArg = false,
      isRequired = false)
  public boolean nocolor = false;

  /** Alert messages - red */
  protected String alert(String s) {
    return color(Color.red, s);
  }

  /** Highlighting - green */
  protected String highlight(String s) {
    return color(Color.green, s);
  }

  /** Status messages, config, etc - yellow */
  protected String note(String s) {
    return color(Color.yellow, s);
  }

  /** Subdued - blue */
  protected String subdued(String s) {
    return color(Color.blue, s);
  }

  /** Reports errors in the alert color. */
  @Override
  protected void reportError(String error) {
    // The message is colored before the "ERROR: " prefix is added, so the prefix itself stays
    // uncolored.
    super.reportError(alert(error));
  }

  /** Colorized or not, based on {@link #nocolor}. */
  private String color(Color c, String s) {
    // Output is plain only when -b/--nocolor was given. The field defaults to false, so everything
    // is colored otherwise, including errors reported before options are parsed.
    return nocolor ? s : c.color(s);
  }

}
