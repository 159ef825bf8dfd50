/*
 * Hands configuration sections to registered Configurable subcomponents and keeps the current set
 * of sections. configure checks that every section class the holder itself requires is present,
 * stores the whole collection and passes it to every subcomponent. reconfigure offers a changed
 * set only to subcomponents that subscribe to one of its sections and combines their restart
 * answers. Outside a dry run, it then swaps the new sections into the stored list. Sections are
 * matched by exact runtime class throughout, so a subclass never stands in for its parent.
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

import org.apache.log4j.Logger;

public class ConfigurationHolder {
    private static Logger logger = CustomLogger.getLogger(ConfigurationHolder.class);
	private final List<IConfigSectionHandler> configurations;
	/**
	 * Section classes the holder requires for itself; configure throws
	 * MissingConfigurationException if any is absent from its input.
	 */
	private final Set<Class<? extends IConfigSectionHandler>> sectionsInterestedByItself = new TinySet<>();
	private final List<Configurable> subcomponents;

	
	public ConfigurationHolder() {
		this.configurations = new ArrayList<>();
		this.subcomponents = new ArrayList<>();
	}
	public synchronized ConfigurationHolder addSectionInterestedByItself(Class<? extends IConfigSectionHandler> section) {
		sectionsInterestedByItself.add(section);
		return this;
	}

	public synchronized Set<Class<? extends IConfigSectionHandler>> sectionsInterestedByItself() {
		// Returns a copy, so callers cannot change the holder's required set.
		TinySet<Class<? extends IConfigSectionHandler>> ret = new TinySet<Class<? extends IConfigSectionHandler>>(sectionsInterestedByItself.size());
		sectionsInterestedByItself.forEach(s -> ret.add(s));		
		return ret;
	}
	
	/**
	 * Keeps the order of current and drops every section whose exact class the holder does not
	 * require.
	 */
	public List<IConfigSectionHandler> pickRelevantsToItself(Collection<IConfigSectionHandler> current) {
		List<IConfigSectionHandler> relevants = new ArrayList<IConfigSectionHandler>();
		for(IConfigSectionHandler cfg: current) {
			if (sectionsInterestedByItself.contains(cfg.getClass())) {
				relevants.add(cfg);
			}
		}
		return relevants;
	}
	
	public synchronized void register(Configurable subcomponent) {
		subcomponents.add(subcomponent);
	}
	
	/**
	 * Union of the holder's own classes and each subcomponent's classes, built fresh on every
	 * call.
	 */
	public synchronized Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {		
		TinySet<Class<? extends IConfigSectionHandler>> allSectionsInterested = new TinySet<Class<? extends IConfigSectionHandler>>();
		allSectionsInterested.addAll(sectionsInterestedByItself);
		for(Configurable c: subcomponents) {
			allSectionsInterested.addAll(c.sectionsInterestedIn());
		}
		return allSectionsInterested;
	}
	

	public synchronized void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
		List<IConfigSectionHandler> relevants = pickRelevantsToItself(configs);
		// The size comparison is a quick check; on a mismatch the loop finds the first required
		// class with no matching section and reports it.
		if (relevants.size() != sectionsInterestedByItself.size()) {
			
			for(Class<? extends IConfigSectionHandler> c: sectionsInterestedByItself) {
				boolean found = false;
				for(IConfigSectionHandler r: relevants) {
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
		configurations.clear();
		// Stores the whole collection, including sections the holder itself does not require.
		configurations.addAll(configs);
		for(Configurable c: subcomponents) {
			// Subcomponents receive the holder's own list rather than a copy, so later in-place
			// replacements by reconfigure show through any reference they keep.
			c.configure(configurations);
		}
	}
	
	
	public synchronized boolean reconfigure(Collection<IConfigSectionHandler> current, boolean dryRun) throws ConfigurationException {
	    logger.debug("reconfigure begin");  
	    boolean needRestart = false;
	    for(Configurable c: subcomponents) {
	            logger.debug("reconfigure step 1 (begin iteration)");
                // Both name strings are built before the skip check and serve only the log
                // messages.
                String subscrSections = sectionNames(c.sectionsInterestedIn(), section -> section.getSimpleName());
                logger.debug("reconfigure step 2");
                String changedSectionNames = sectionNames(current, s -> s.getConfigSectionName());
         logger.debug("reconfigure step 3");
                // A skipped subcomponent is not called and adds nothing to the restart flag.
                if (!configChangeApplicable(c, current)) {
                    logger.info(c.getClass().getSimpleName() + " does not subscribe to changed configuration sections and will be skipped, " +
                            "SubscribedConfigSections=" + subscrSections +
                            ", dryRun=" + dryRun + 
                            ", changedSections=" + changedSectionNames);   
                    logger.debug("reconfigure step 4 (end iteration)");
                    continue;             
                } else
                if (dryRun) {
                    logger.info(c.getClass().getSimpleName() + " subscribes to changed configuration sections, " +
                               "SubscribedConfigSections=" + subscrSections +
                               ", dryRun=" + dryRun + 
                               ", changedSections=" + changedSectionNames);                    
                }            
            long startTsComponent = System.nanoTime();
            logger.debug("reconfigure step 5");
            boolean componentNeedsRestart = c.reconfigure(current, dryRun);
            // The flags are OR-combined, so a single subcomponent needing a restart makes the
            // whole call return true.
            needRestart |= componentNeedsRestart;
            logger.debug("reconfigure step 6");
            long endTsComponent = System.nanoTime();
            // Elapsed time is logged only on real runs where the change was applied without a
            // restart.
            if (componentNeedsRestart) {
                logger.warn("Restart Needed - Configuration change cannot be applied live to " + c.getClass().getSimpleName());
            } else if (!dryRun) {
                long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTsComponent - startTsComponent);
                logger.info("Configuration change applied live to " +c.getClass().getSimpleName() + " in " + elapsedMillis + " ms");   
            }
            logger.debug("reconfigure step 7 (end iteration)");
        }           
	    
		// A dry run leaves the stored sections untouched.
		if (!dryRun) {
	           logger.debug("reconfigure step 8");
            replaceConfigurations(current);
		}
		
        logger.debug("reconfigure end");  
		return needRestart;
	}
	
	public synchronized <T extends IConfigSectionHandler> T getConfiguration(Class<? extends IConfigSectionHandler> section) throws MissingConfigurationException {
		// Unlike the static overload, a missing section throws here instead of returning null.
		T t = getConfiguration(configurations, section);
		if (t == null) {
			throw new MissingConfigurationException(section);
		}
		return t;
	}

	public synchronized List<IConfigSectionHandler> currentConfigurations() {
		// Returns a copy, so callers cannot alter the stored list.
		return new ArrayList<IConfigSectionHandler>(configurations);
	}
	
	public static <T extends IConfigSectionHandler> T getConfiguration(Collection<IConfigSectionHandler> configurations, Class<? extends IConfigSectionHandler> section) {
		// The cast is unchecked, so a T that does not match section fails with ClassCastException
		// at the caller; if several sections share a class, the first one wins.
		return (T) configurations.stream().filter(c->c.getClass().equals(section)).findFirst().orElse(null);		
	}
	
	
	public static boolean configChangeApplicable(Configurable configurable, Collection<IConfigSectionHandler> changedSections) {		
		Set<Class<? extends IConfigSectionHandler>> interestedSections = configurable.sectionsInterestedIn();
		// True when at least one changed section's exact class is in the subscriber's set; an
		// empty change set gives false.
		return changedSections.stream().anyMatch(s -> interestedSections.contains(s.getClass()));
	}
		
	public static <T> String sectionNames(Collection<T> sections, Function<T, String> function) {
	    return StringUtils.join(sections.stream().map(function).collect(Collectors.toList()));
	}
	    
	private void replaceConfigurations(Collection<IConfigSectionHandler> current) {
		// replace configs in place...
		for(IConfigSectionHandler newCfg: current) {
			// Only classes already stored are replaced, and a section whose class is not yet in
			// the list is never added: stored [A, B] with changes [B', C] becomes [A, B'].
			for (int i=0; i<configurations.size(); i++) {
				IConfigSectionHandler exist = configurations.get(i);
				if (newCfg.getClass().equals(exist.getClass())) {
					configurations.set(i, newCfg);
				}				
			}
		}
	}
}
