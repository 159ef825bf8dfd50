/*
 * Entry point that wraps examples, a timeout in seconds and any listeners into a new RexLearner;
 * learning starts only when the caller runs its worker.
 */
package com.vmware.loginsight.spock.rex;

import com.vmware.loginsight.spock.util.Listener;

import java.util.Arrays;
import java.util.regex.Pattern;

public class Rex<C> {

    public Learner<C> learn(Examples<C> examples, int learnerTimeout,
            @SuppressWarnings("unchecked") Listener<Examples<C>, Pattern, RexException> ...listeners) {
        return new RexLearner<>(examples, learnerTimeout, Arrays.asList(listeners));
    }

}
