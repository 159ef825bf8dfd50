/*
 * Lists agent and agent group error codes. Jackson writes each one as its lowercased,
 * package-qualified name, and errorsMap pairs each code with a readable message.
 */
package com.vmware.loginsight.api.errors.agents;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

public enum AgentsError {
  CRITERIA_PARSING_ERROR,
  AGENT_CONFIG_PARSING_ERROR,
  AGENTS_GROUP_WITH_SPECIFIED_NAME_ALREADY_EXISTS,
  AGENTS_GROUP_WITH_SPECIFIED_NAME_DOES_NOT_EXISTS;

  /**
   * For example, CRITERIA_PARSING_ERROR becomes
   * "com.vmware.loginsight.api.errors.agents.criteria_parsing_error".
   */
  @JsonValue
  public String toValue() {
    return String.format("%s.%s", AgentsError.class.getPackage().getName(), this.toString()).toLowerCase();
  }

  /**
   * Filled once by the instance initializer of an anonymous EnumMap subclass, which is why it
   * carries a serialVersionUID; all four constants get a message here.
   */
  public static EnumMap<AgentsError, String> errorsMap = new EnumMap<AgentsError, String>(AgentsError.class) {
    private static final long serialVersionUID = -3174718264615332395L;

    {
      put(AgentsError.CRITERIA_PARSING_ERROR, "Passed criteria is not a valid expression.");
      put(AgentsError.AGENT_CONFIG_PARSING_ERROR, "Invalid agent's configuration text specified.");
      put(AgentsError.AGENTS_GROUP_WITH_SPECIFIED_NAME_ALREADY_EXISTS,
          "Agents group with specified name already exist.");
      put(AgentsError.AGENTS_GROUP_WITH_SPECIFIED_NAME_DOES_NOT_EXISTS,
          "Agents group with specified name does not exist.");
    };
  };
}
