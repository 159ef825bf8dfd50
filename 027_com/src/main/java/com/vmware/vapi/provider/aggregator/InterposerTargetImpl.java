/*
 * Keeps one list of interposer method identifiers for each InterposerType, with a list created for
 * every enum value up front. Registration rejects null arguments and a duplicate within the same
 * type, but one method may be registered under several types.
 */
package com.vmware.vapi.provider.aggregator;

import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.provider.interposer.InterposerTarget;
import com.vmware.vapi.provider.interposer.InterposerType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class InterposerTargetImpl implements InterposerTarget {

    /**
     * The map itself is filled only in the constructor; afterwards only the lists' contents
     * change.
     */
    private final Map<InterposerType, List<MethodIdentifier>> interposersPerType;

    public InterposerTargetImpl() {
        this.interposersPerType = new HashMap<>();
        /*
         * Use CopyOnWriteArrayList to reduce synchronization during iteration.
         */
        for (InterposerType type : InterposerType.values()) {
            // Copy-on-write lets ApiAggregator iterate a list while other calls register or
            // unregister interposers.
            this.interposersPerType.put(type, new CopyOnWriteArrayList<MethodIdentifier>());
        }
    }

    @Override
    public List<MethodIdentifier> getInterposers(InterposerType interposerType) {
        // Hands back the stored list itself, not a copy; a null type finds no entry and yields
        // null.
        return this.interposersPerType.get(interposerType);
    }

    @Override
    public void registerInterposer(MethodIdentifier methodId, InterposerType interposerType) {
        if (methodId == null) {
            throw new IllegalArgumentException(
                    "Interposer method identifier is required.");
        }
        if (interposerType == null) {
            throw new IllegalArgumentException("Interposer type is required.");
        }
        List<MethodIdentifier> interposers = this.interposersPerType.get(interposerType);
        // Duplicates are checked only within this type's list.
        if (interposers.contains(methodId)) {
            throw new IllegalArgumentException("Interposer " + methodId +
                                               " is already registered as " + interposerType);
        }

        interposers.add(methodId);
    }

    @Override
    public void unregisterInterposer(MethodIdentifier methodId, InterposerType interposerType) {
        List<MethodIdentifier> interposers = this.interposersPerType.get(interposerType);
        // Removing an identifier that is not registered leaves the list unchanged; the type must
        // be non-null, because the map holds no null key.
        interposers.remove(methodId);
    }

    /**
     * Checks all types; ApiAggregator uses this to skip interposer execution for interposer calls.
     */
    public boolean containsInterposer(MethodIdentifier methodId) {
        for (List<MethodIdentifier> interposers : this.interposersPerType.values()) {
            if (interposers.contains(methodId)) {
                return true;
            }
        }
        return false;
    }
}
