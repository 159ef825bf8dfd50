/*
 * Holds one log filter rule: its id, name, enabled flag, filter expression and processing stage,
 * taken from a LogFilterRuleDef or copied from another rule. dropMessage evaluates the filter
 * against a message. A true result tells LogFilterManager to remove that message.
 */
package com.vmware.loginsight.ingestion.logFilter;

import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.LogFilterRuleDef;
import com.vmware.loginsight.ingestion.forwarding.MessageFilter;

public class LogFilterRule {
  private String id;
  private String name;
  private boolean enabled;
  private ExprNode filter;
  private int processingStage;
  // Sets the log filter parameters.
  public LogFilterRule(LogFilterRuleDef logFilterDef) {
    id = logFilterDef.getId();
    name = logFilterDef.getName();
    enabled = logFilterDef.getEnabled();
    filter = logFilterDef.getFilter();
    processingStage = logFilterDef.getProcessingStage();
  }

  /**
   * The copy shares the same ExprNode object as the source rule, because only the reference is
   * assigned.
   */
  public LogFilterRule(LogFilterRule that) {
    this.id = that.id;
    this.name = that.name;
    this.filter = that.filter;
    this.enabled = that.enabled;
    this.processingStage = that.processingStage;
  }

  public boolean dropMessage(LogMessage message, MessageFilter messageExecContext) {
    // Points the shared context at this message first, otherwise the filter would read whichever
    // message was set last. The enabled flag is not checked here; the caller checks it.
    messageExecContext.setMessage(message);
    return filter.eval(messageExecContext);
  }

  public String getId() {
    return id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setFilter(ExprNode filter) {
    this.filter = filter;
  }

  public ExprNode getFilter() {
    return filter;
  }

  public void setProcessingStage(int processingStage) {
    this.processingStage = processingStage;
  }

  public int getProcessingStage() {
    return processingStage;
  }

}
