/*
 * Removes log messages that match configured filter rules. configure builds LogFilterRule objects
 * from the LogFilterConfig section and publishes them as a new list through a volatile field, so
 * mutate sees either the old or the new complete list. mutate first keeps only the rules whose
 * processing stage lies in the given inclusive range. It then compacts the message list in place,
 * dropping each message for which an enabled rule's filter is true.
 */
package com.vmware.loginsight.ingestion.logFilter;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogFilterConfig;
import com.vmware.loginsight.config.LogFilterRuleDef;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.ingestion.forwarding.MessageFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LogFilterManager extends AbstractLogMessagesMutator implements Configurable {

  /**
   * section handlers this configurable want to listen for.
   */
  private final Set<Class<? extends IConfigSectionHandler>> configSections;


  {
    // The only section this manager listens for, returned by sectionsInterestedIn.
    Set<Class<? extends IConfigSectionHandler>> aSet = Stream.of(LogFilterConfig.class)
        .collect(Collectors.toSet());
    configSections = aSet;
  }

  /**
   * Copy on write. This is used to refresh the set of active log filter rules.
   */
  private volatile List<LogFilterRule> logFilterRules = new ArrayList<>();

  /**
   * @return the active log filter rules.
   */
  public List<LogFilterRule> getLogFilterRules() {
    return logFilterRules;
  }

  @Override
  public void configure(Collection<IConfigSectionHandler> configs)
      throws ConfigurationException {
    LogFilterConfig logFilterConfig =
        (LogFilterConfig) ConfigurationHolder.getConfiguration(configs, LogFilterConfig.class);
    // With no LogFilterConfig section the previously active rules stay in force.
    if (logFilterConfig == null) {
      return;
    }
    List<LogFilterRuleDef> logFilterRulesDef = logFilterConfig.getLogFilterRules();
    ArrayList<LogFilterRule> logFilterRules = new ArrayList<>(logFilterRulesDef.size());
    for (LogFilterRuleDef logFilterRuleDef : logFilterRulesDef) {
      logFilterRules.add(new LogFilterRule(logFilterRuleDef));
    }
    // The new list is filled completely before it is assigned, so readers never see it half built.
    this.logFilterRules = logFilterRules;
  }

  public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
      throws ConfigurationException {
    // A dry run changes nothing. Both branches return false.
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
  public List<LogMessage> mutate(List<LogMessage> messages,
      Pair<Integer, Integer> processingStageRange) {

    // Fast exit when there's no log filter to apply.
    if (logFilterRules.isEmpty()) {
      return messages;
    }

    // Both bounds are inclusive: for range (2, 5), rules at stage 2 and 5 run and a rule at stage
    // 6 does not. Disabled rules still pass here and are skipped in the loop below.
    List<LogFilterRule> observableRules =
        logFilterRules.stream()
            .filter(rule ->
                rule.getProcessingStage() >= processingStageRange.first &&
                    rule.getProcessingStage() <= processingStageRange.second)
            .collect(Collectors.toList());

    // Fast exit when all rules would be skipped.
    if (observableRules.isEmpty()) {
      return messages;
    }

    // One context is reused for every message and rule, because dropMessage sets the current
    // message on it before each evaluation.
    MessageFilter messageExecContext = new MessageFilter();

    int len = messages.size();
    int to = 0;
    // Two-index compaction that keeps order. For [a, b, c] with b dropped, the list becomes [a, c,
    // c] with to = 2, and the tail is cleared to give [a, c]. The list must support set and
    // clearing a subList.
    for (int from = 0; from < len; ++from) {
      boolean acceptMessage = true;
      for (LogFilterRule logFilterRule : observableRules) {
        // The first enabled rule that matches drops the message, and the remaining rules are not
        // evaluated for it.
        if (logFilterRule.getEnabled() && logFilterRule.dropMessage(messages.get(from),
            messageExecContext)) {
          acceptMessage = false;
          break;
        }
      }
      if (acceptMessage) {
        messages.set(to++, messages.get(from));
      }
    }
    // Remove the dangling reference beyond the new size.
    if (to < len) {
      messages.subList(to, len).clear();
    }
    return messages;
  }
}
