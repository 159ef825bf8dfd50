/*
 * Keeps the current configuration sections for a component and passes them on to registered
 * subcomponents. The holder has its own set of required section classes. configure checks that
 * those are present, stores the whole collection and hands it to every subcomponent in
 * registration order. reconfigure forwards changed sections only to subcomponents subscribed to at
 * least one of them, records whether any needs a restart, and, unless it is a dry run, swaps the
 * changed sections into the stored list. Most instance methods synchronize on the holder, so
 * registration, configuration and lookups do not interleave.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * ConfigurationHolder is responsible for holding current instances of configuration
 * sections and receiving notifications of configuration changes.
 */
public class ConfigurationHolder {
    private static Logger logger                          = CustomLogger.getLogger(ConfigurationHolder.class);
    private final List<IConfigSectionHandler> configurations;
    /**
     * Section classes this holder itself requires; configure fails if any of them is absent.
     */
    private final Set<Class<? extends IConfigSectionHandler>> sectionsInterestedByItself =
            new TinySet<>();
    private final List<Configurable> subcomponents;

    public ConfigurationHolder() {
        configurations = new ArrayList<>();
        subcomponents = new ArrayList<>();
    }

    public synchronized ConfigurationHolder addSectionInterestedByItself(Class<? extends IConfigSectionHandler> section) {
        sectionsInterestedByItself.add(section);
        return this;
    }

    public synchronized Set<Class<? extends IConfigSectionHandler>> sectionsInterestedByItself() {
        // Returns a copy, so callers cannot change the set held here.
        TinySet<Class<? extends IConfigSectionHandler>> ret = new TinySet<>(sectionsInterestedByItself.size());
        sectionsInterestedByItself.forEach(s->ret.add(s));
        return ret;
    }

    public List<IConfigSectionHandler> pickRelevantsToItself(Collection<IConfigSectionHandler> current) {
        List<IConfigSectionHandler> relevants = new ArrayList<>();
        for (IConfigSectionHandler cfg : current) {
            // Matches by exact class, so a subclass of an interested class is not picked.
            if (sectionsInterestedByItself.contains(cfg.getClass())) {
                relevants.add(cfg);
            }
        }
        return relevants;
    }

    public synchronized void register(Configurable subcomponent) {
        subcomponents.add(subcomponent);
    }

    public synchronized Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        TinySet<Class<? extends IConfigSectionHandler>> allSectionsInterested =
                new TinySet<Class<? extends IConfigSectionHandler>>();
        allSectionsInterested.addAll(sectionsInterestedByItself);
        for (Configurable c : subcomponents) {
            allSectionsInterested.addAll(c.sectionsInterestedIn());
        }
        return allSectionsInterested;
    }

    public synchronized void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        List<IConfigSectionHandler> relevants = pickRelevantsToItself(configs);
        // The per-class search runs only when the counts differ. It throws for the first required
        // class that has no matching section.
        if (relevants.size() != sectionsInterestedByItself.size()) {
            for (Class<? extends IConfigSectionHandler> c : sectionsInterestedByItself) {
                boolean found = false;
                for (IConfigSectionHandler r : relevants) {
                    if (r.getClass().equals(c)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new MissingConfigurationException(c);
                }
            }
        }
        // The whole collection is stored, including sections the holder itself does not need, and
        // subcomponents receive that stored list in registration order. If one of them throws,
        // later ones are not configured, but the stored list has already been replaced.
        configurations.clear();
        configurations.addAll(configs);
        for (Configurable c : subcomponents) {
            c.configure(configurations);
        }
    }

    public synchronized boolean reconfigure(Collection<IConfigSectionHandler> current, boolean dryRun) throws ConfigurationException {
        logger.debug("reconfigure begin");
        // Names of the changed sections, used only in the log lines.
        String changedSectionNames = sectionNames(current, s->s.getConfigSectionName());
        boolean needRestart = false;
        for (Configurable c : subcomponents) {
            logger.debug("reconfigure step 1 (begin iteration)");
            String subscrSections = sectionNames(c.sectionsInterestedIn(), section->section.getSimpleName());
            logger.debug("reconfigure step 2");
            // A subcomponent is skipped when none of the changed sections' classes is in its
            // interest set.
            if (!configChangeApplicable(c, current)) {
                logger.info(c.getClass().getSimpleName() + " does not subscribe to changed configuration sections and will be skipped, " +
                            "SubscribedConfigSections=" + subscrSections + ", " +
                            "dryRun=" + dryRun + ", " + "changedSections=" + changedSectionNames);
                logger.debug("reconfigure step 3 (end iteration)");
                continue;
            }
            else if (dryRun) {
                logger.info(c.getClass().getSimpleName() + " subscribes to changed configuration sections, " +
                            "SubscribedConfigSections=" + subscrSections + ", " +
                            "dryRun=" + dryRun + ", " + "changedSections=" + changedSectionNames);
            }
            long startTsComponent = System.nanoTime();
            logger.debug("reconfigure step 4");
            // needRestart accumulates: once one subcomponent needs a restart the result stays
            // true.
            boolean componentNeedsRestart = c.reconfigure(current, dryRun);
            // For three subscribed subcomponents that return false, true and false, the result is
            // true.
            needRestart |= componentNeedsRestart;
            logger.debug("reconfigure step 5");
            long endTsComponent = System.nanoTime();
            if (componentNeedsRestart) {
                logger.warn("Restart Needed - Configuration change cannot be applied live to "+
                            c.getClass().getSimpleName());
            } else if (!dryRun){
                long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTsComponent - startTsComponent);
                logger.info("Configuration change applied live to " + c.getClass().getSimpleName() + " in " + elapsedMillis + " ms");
            }
            logger.debug("reconfigure step 6 (end iteration)");
        }
        // The stored sections change only on a real run, after every subscribed subcomponent has
        // been called.
        if (!dryRun) {
            logger.debug("reconfigure step 7");
            replaceConfigurations(current);
        }
        logger.debug("reconfigure end");
        return needRestart;
    }

    public synchronized <T extends IConfigSectionHandler> T getConfiguration(Class<? extends IConfigSectionHandler> section)
            throws MissingConfigurationException {
        @SuppressWarnings("unchecked")
        T t = (T) getConfiguration(configurations, section);
        // A null lookup result becomes a MissingConfigurationException, so this method never
        // returns null.
        if (t == null) {
            throw new MissingConfigurationException(section);
        }
        return t;
    }

    public synchronized List<IConfigSectionHandler> currentConfigurations() {
        // Returns a copy, so later replacements do not show up in the caller's list.
        return new ArrayList<>(configurations);
    }

    public static <T extends IConfigSectionHandler> T getConfiguration(Collection<IConfigSectionHandler> configurations,
                                                                       Class<? extends IConfigSectionHandler> section) {
        @SuppressWarnings("unchecked")
        T t = (T) configurations.stream()
                                .filter(c -> c.getClass().equals(section))
                                .findFirst()
                                .orElse(null);
        return t;
    }

    public static boolean configChangeApplicable(Configurable configurable, Collection<IConfigSectionHandler> changedSections) {
        Set<Class<? extends IConfigSectionHandler>> interestedSections = configurable.sectionsInterestedIn();
        // An empty collection of changed sections gives false.
        return changedSections.stream().anyMatch(s->interestedSections.contains(s.getClass()));
    }

    public static<T> String sectionNames(Collection<T> sections, Function<T, String> function) {
        return StringUtils.join(sections.stream().map(function).collect(Collectors.toList()));
    }

    private void replaceConfigurations(Collection<IConfigSectionHandler> current) {
        // Only sections whose class is already held are replaced, in place. A changed section of a
        // class not yet held is not added.
        for (IConfigSectionHandler newCfg : current) {
            for (int i = 0; i < configurations.size(); ++i) {
                IConfigSectionHandler exist = configurations.get(i);
                if (newCfg.getClass().equals(exist.getClass())) {
                    configurations.set(i, newCfg);
                }
            }
        }
    }
}
