package com.vmware.loginsight.commons.actions.commandline;

/**
 * SimpleCLI - quick and dirty command line arguments. Just say something like:
 * <pre>
 * public static void main(String[] args) {
 *   new CLI<CLI>().run(CLI.sClass, "Description of our MAIN", args);
 * }
 *
 * static final Class<CLI> sClass = CLI.class;
 * public class CLI extends SimpleCLI<CLI> {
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
 *   System.out.println("Looking at dir=" + dir.getPath());
 * }
 * }
 * </pre>
 */
public abstract class SimpleCLI<T extends SimpleCLI<T>> {

  /**
   * Assigned in run(); usage() reads it to print help, so usage must not run before that.
   */
  private CommandLineAction<T> cla = null;

  public void run(Class<T> clazz, String description, String[] args) throws Exception {
    // Quick and dirty command name
    String cmdline = "java ... " + clazz.getName();
    cla = new CommandLineAction<T>(clazz, cmdline, description);
    try {
      // Option errors print the message and help, then exit with status 1; any other exception
      // propagates out of run().
      cla.handle(args);
    } catch (CommandLineOptionsException exception) {
      usage(exception);
      System.exit(1);
    }
    // validate() and run() are called on the object returned by configuration(), which holds the
    // parsed option values.
    cla.configuration().validate().run();
  }

  /** Override to check the values provided as command line options. */
  protected T validate() throws Exception {
    // Default accepts every value unchanged.
    return (T) this;
  }

  /** The real work of this class. */
  protected void run() throws Exception {}

  /** Reports the exception, prints the usage and exits. */
  private void usage(Exception exception) {
    usage(exception.getClass().getName() + " - " + exception.getMessage());
  }

  private void usage(String error) {
    reportError(error);
    System.err.println(cla.help());
    // Exits here, so callers of usage() never continue.
    System.exit(1);
  }

  /**
   * Prints an error message to stderr with the "ERROR: " prefix.
   * Subclasses may override it to format the message.
   */
  protected void reportError(String error) {
    System.err.println("ERROR: " + error);
  }

}
