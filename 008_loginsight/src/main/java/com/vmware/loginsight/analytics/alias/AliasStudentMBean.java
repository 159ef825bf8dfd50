/*
 * JMX operations for AliasStudent: learning and mutate toggles, the alias cap, and manual reload,
 * apply and study.
 */
package com.vmware.loginsight.analytics.alias;

public interface AliasStudentMBean {
    void setEnabledLearning(boolean enabledLearning);
    void setEnabledMutate(boolean mutateEnabled);
    void setMaxAliases(long maxAliases);
    void loadFromContentPacks();
    void applyLearningToMutatorFromDao();
    void study();
}
