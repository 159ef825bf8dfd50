package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

/**
 * This class instantiate and provide access to available checks for this
 * product.
 * 
 * A normal check is a non-abstract subclass of {@link AbstractCheck} found in
 * the jar file of this package, or a shell based check.
 */
public class AvailableChecks {
    private static final Logger logger = CustomLogger.getLogger(AvailableChecks.class);

    /**
     * Iteration order of this HashSet is unspecified, so names and stream order do not follow
     * discovery order.
     */
    private final Set<Check> theChecks;
    private final List<String> names;

    public AvailableChecks() {
        this.theChecks = new HashSet<>();

        // Java checks are added before shell checks; both share one set.
        loadJavaChecks();

        // Instantiate shell based checks for this
        ShellBasedCheck.instantiateShellBasedChecks().forEach(theChecks::add);

        // Names are captured once here; getNames returns this same list, not a copy.
        names = new ArrayList<>(theChecks.size());
        theChecks.forEach(c -> {
            String name = c.getName();
            logger.info("Available check: " + name);
            names.add(name);
        });

    }

    /**
     * All available checks.
     * 
     * @return A stream constructed from the underlying checks.
     */
    public Stream<Check> stream() {
        return theChecks.stream();
    }

    /**
     * Number of Checks available through this object.
     * 
     * @return The number of check objects.
     */
    public int getNumberOfChecks() {
        return theChecks.size();
    }

    /**
     * Display purposes only.
     * 
     * @return A list of the available check names.
     */
    public List<String> getNames() {
        return names;
    }

    /**
     * Find a {@link Check} by its name.
     * 
     * @param name
     *            Name of the {@code Check} to search for.
     * @return The {@code Optional} containing the desired {@code Check} or
     *         {@code Optional.empty} if such a check was not found.
     */
    public Optional<Check> getByName(String name) {
        Objects.requireNonNull(name, "Check name cannot be null");
        // The argument is trimmed but stored names are not; the match is case-sensitive.
        return theChecks.stream().filter(c -> c.getName().equals(name.trim())).findFirst();
    }

    /**
     * Load all java checks found in the jar file containing this class
     */
    private void loadJavaChecks() {
        Enumeration<URL> resources = null;
        try {
            // Enumerate resources in the package in which this class is defined
            resources = this.getClass().getClassLoader().getResources("com/vmware/loginsight/prodcheck/lib");
        } catch (IOException e) {
            logger.error("Failed to load java based checks", e);
            return;
        }

        // Only deal with Jarfile resources
        Collections.list(resources).forEach(url -> {
            // Any URL whose text contains "jar" is treated as a jar; directory entries are
            // skipped, so checks there are not loaded.
            if (url.toString().contains("jar")) {
                JarFile jarFile = null;
                try {
                    String filename = url.getFile().trim();

                    // Strip trailing '!' from the file protocol string
                    // "file:/opt.../prodCheckLib.jar!/com/vmware..."
                    filename = filename.substring(0, filename.lastIndexOf("!"));
                    String prefix = "file:";
                    if (filename.contains(prefix)) {
                        // Keeps the text after the last colon, e.g. "file:/opt/x/prodCheckLib.jar"
                        // becomes "/opt/x/prodCheckLib.jar".
                        filename = filename.substring(filename.lastIndexOf(':') + 1);
                    }

                    jarFile = new JarFile(filename);
                    instantiateAndAdd(jarFile, url);

                } catch (IOException e1) {
                    logger.error(e1);
                } finally {
                    if (jarFile != null) {
                        try {
                            jarFile.close();
                        } catch (IOException e2) {
                            logger.error(e2);
                        }
                    }
                }

            }
        });

    }

    /**
     * For every entry in this jar file containing possible checks
     * (non-abstract) sub class, add that sub class to the check list.
     * 
     * @param jar
     *            The jar file where to search for other checks
     * @param url
     *            The location of this jar file (for the class loader)
     */
    private void instantiateAndAdd(JarFile jar, URL url) {
        final String abstractCheckClassSimpleName = AbstractCheck.class.getSimpleName();
        final String abstractFreeSpaceCheckClassSimpleName = AbstractFreeSpaceCheck.class.getSimpleName();
        final String shellBasedCheckClassSimpleName = ShellBasedCheck.class.getSimpleName();

        // This class is used to find entities within this jar (to verify) and
        // also to instantiate potential Checks (not abstract class).
        URLClassLoader loader = new URLClassLoader(new URL[] { url });

        Collections.list(jar.entries()).forEach(entry -> {
            if (entry.getName().contains(".class")) {
                try {
                    // Every class in the jar is loaded, not only this package:
                    // "com/vmware/loginsight/prodcheck/lib/Foo.class" becomes
                    // "com.vmware.loginsight.prodcheck.lib.Foo".
                    String className = entry.getName().replace('/', '.');
                    className = className.substring(0, className.lastIndexOf(".class"));
                    Class<?> cl = loader.loadClass(className);

                    // Interfaces also carry the abstract modifier, so they are skipped here.
                    if (!Modifier.isAbstract(cl.getModifiers()) && cl.getSuperclass() != null) {
                        /*
                         * We are looking for a Check (class) which is not
                         * abstract but has either 'AbstractCheck' as its parent
                         * or 'AbstractFreeSpaceCheck'; whether or not the check
                         * in the final package jar is final has no importance
                         * here.
                         */
                        String superClassName = cl.getSuperclass().getName();
                        // Only direct subclasses qualify, matched by substring of the superclass
                        // name; a subclass of a concrete check is not found.
                        if (superClassName.contains(abstractCheckClassSimpleName)
                                || superClassName.contains(abstractFreeSpaceCheckClassSimpleName)) {
                            // Shell based checks are excluded here because the constructor adds
                            // them separately.
                            if (!cl.getName().contains(shellBasedCheckClassSimpleName)) {
                                try {
                                    // Needs an accessible no-argument constructor; otherwise the
                                    // class is skipped with a warning.
                                    Check check = (Check) cl.newInstance();
                                    theChecks.add(check);
                                } catch (InstantiationException | IllegalAccessException e) {
                                    logger.warn("Didn't instantiate potential java check: " + cl.getName(), e);
                                }
                            }
                        }
                    }

                } catch (ClassNotFoundException e1) {
                    logger.warn("Didn't find class for: " + entry.getName(), e1);
                }
            }
        });
    }

}
