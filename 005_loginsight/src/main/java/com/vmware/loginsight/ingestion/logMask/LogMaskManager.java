/*
 * Applies the configured mask rules to every message of a batch, editing the messages in place.
 * configure builds LogMaskRule objects from the LogMaskConfig section and publishes the new list
 * through a volatile field. A missing section keeps the previous rules. Rules are not selected by
 * processing stage; the range only decides whether the whole batch is skipped.
 */
package com.vmware.loginsight.ingestion.logMask;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogMaskConfig;
import com.vmware.loginsight.config.LogMaskRuleDef;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.ingestion.forwarding.MessageFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LogMaskManager extends AbstractLogMessagesMutator implements Configurable {

  /**
   * section handlers this configurable want to listen for.
   */
  private final Set<Class<? extends IConfigSectionHandler>> configSections;

  {
    // The only section this manager listens for, returned by sectionsInterestedIn.
    Set<Class<? extends IConfigSectionHandler>> aSet = Stream.of(LogMaskConfig.class)
        .collect(Collectors.toSet());
    configSections = aSet;
  }

  /**
   * Copy on write. This is used to refresh the set of active log mask rules.
   */
  private volatile List<LogMaskRule> logMaskRules = new ArrayList<>();

  /**
   * @return the active log mask rules.
   */
  public List<LogMaskRule> getLogMaskRules() {
    return logMaskRules;
  }

  @Override
  public void configure(Collection<IConfigSectionHandler> configs)
      throws ConfigurationException {
    LogMaskConfig logMaskConfig =
        (LogMaskConfig) ConfigurationHolder.getConfiguration(configs, LogMaskConfig.class);
    if (logMaskConfig == null) {
      return;
    }
    List<LogMaskRuleDef> logMaskRulesDef = logMaskConfig.getMaskRules();
    ArrayList<LogMaskRule> logMaskRules = new ArrayList<>(logMaskRulesDef.size());
    for (LogMaskRuleDef logMaskRuleDef : logMaskRulesDef) {
      logMaskRules.add(new LogMaskRule(logMaskRuleDef));
    }
    // The list is fully built before it is published, so mutate never iterates a partly filled
    // list.
    this.logMaskRules = logMaskRules;
  }

  public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
      throws ConfigurationException {
    // A dry run applies nothing. Both branches return false.
    if (dryRun) {
      return false;
    } else {
      configure(configs);
      return false;
    }
  }


  public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
    return configSections;
  }

  @Override
  public List<LogMessage> mutate(List<LogMessage> messages, Pair<Integer, Integer> processingStageRange) {

    // Batches whose stage range starts above 10000 are returned unmasked.
    if (processingStageRange.first > 10000) {
      return messages;
    }
    
    // Fast exit - no rules are configured.
    if (logMaskRules.isEmpty()) {
      return messages;
    }

    // One context is shared by all rules and messages, because maskLogMessage sets the current
    // message on it before evaluating.
    MessageFilter messageExecContext = new MessageFilter();
    for (LogMessage message : messages) {
      // Rules run in configured order, and each one sees the text and field positions left by the
      // previous rule. A later selector therefore matches text that may already be masked.
      for (LogMaskRule logMaskRule : logMaskRules) {
        // Disabled rules are skipped but keep their place in the list.
        if (!logMaskRule.getEnabled()) {
          continue;
        }
        logMaskRule.maskLogMessage(message, messageExecContext);
      }
    }
    return messages;
  }
}
