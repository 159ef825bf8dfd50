package com.vmware.loginsight.spock.tip;

import com.google.common.base.Function;
import com.google.common.collect.Sets;
import com.vmware.loginsight.commons.cache.Memoizer;
import com.vmware.loginsight.commons.collections.BinaryRelation;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.FieldType;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Holds two relations. supertypes maps each supertype class to its direct subtypes. subsumers
 * holds subsumption pairs plus every subtyping pair, transitively closed.
 */
public class FieldTypeRegistry {

    /**
     * Returns an Iterable over registered FieldTypes that are subtypes of the given FieldType.
     *
     * @param fieldType The FieldType to get the subtypes of
     *
     * @return An Iterable over FieldTypes that are subtypes of fieldType
     */
    public Iterable<FieldType> getSubtypes(FieldType fieldType) {
        // Cached by runtime class, so later calls return the same list and the same FieldType
        // instances. Registering later does not change the result until clearSubtypeMemoization()
        // runs.
        return subtypesMemoizer.retrieve(fieldType.getClass());
    }

    /**
     * Returns true if the first FieldType is a direct subtype of the second.
     *
     * @param type           The FieldType member
     * @param supertypeClass The FieldType representing the purported supertype of type
     *
     * @return true if the first FieldType is a subtype of the second
     */
    public boolean isImmediateSubtype(FieldType type, Class<? extends FieldType> supertypeClass) {
        // Checks only direct registrations and ignores the transitive closure. The lookup uses the
        // runtime class of type.
        return supertypes.contains(supertypeClass, type.getClass());
    }

    /**
     * Clears only the subtype cache. Nothing here clears the type-by-name cache.
     */
    void clearSubtypeMemoization() {
        subtypesMemoizer.clear();
    }

    private Memoizer<Class<? extends FieldType>, Iterable<FieldType>> subtypesMemoizer = new Memoizer<>(
            new Function<Class<? extends FieldType>, Iterable<FieldType>>() {
                @Override
                public Iterable<FieldType> apply(Class<? extends FieldType> fieldTypeClass) {
                    return getSubtypes(fieldTypeClass);
                }
            }
    );

    /**
     * Builds new instances of the direct subtypes, ordered by subsumption. Classes that cannot be
     * instantiated without arguments are logged and left out. An unregistered class gives an empty
     * list.
     */
    private Iterable<FieldType> getSubtypes(Class<? extends FieldType> fieldTypeClass) {
        List<FieldType> subtypes = new LinkedList<>();
        final Set<Class<? extends FieldType>> subtypeClasses = supertypes.get(fieldTypeClass);
        if (subtypeClasses != null) {
            List<Class<? extends FieldType>> sortedSubtypeClasses = subsumers.topologicalSort(subtypeClasses);
            // The sorted list is copied into a HashSet first. Because of that, the addAll below
            // does not change this difference view while it is being read.
            Collection<Class<? extends FieldType>> moreSubtypeClasses = Sets.difference(subtypeClasses, Sets.newHashSet(sortedSubtypeClasses));
            // Subtypes missing from the sort go last, in set iteration order.
            sortedSubtypeClasses.addAll(moreSubtypeClasses);
            for (Class<? extends FieldType> c : sortedSubtypeClasses) {
                try {
                    subtypes.add(c.newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    logger.error("Error while instantiating " + c + ": " + e.getMessage());
                }
            }
        }
        return subtypes;
    }

    /**
     * Returns true if the first FieldType subsumes the second.
     *
     * @param subsumer the FieldType supertype
     * @param subsumed the FieldType subtype
     *
     * @return true if the first FieldType subsumes the second.
     */
    public boolean subsumes(FieldType subsumer, FieldType subsumed) {
        // True for registered subsumptions and for subtyping, both transitively. For example, if A
        // is a supertype of B and B subsumes C, then A subsumes C.
        return subsumers.contains(subsumer.getClass(), subsumed.getClass());
    }

    /**
     * Returns the FieldType with the given name.
     *
     * @param name The name of the FieldType
     *
     * @return The FieldType with the given name
     */
    public FieldType getType(String name) {
        return typeMemoizer.retrieve(name);
    }

    /**
     * Registers the given FieldType
     *
     * @param subtypeClass the field type to register
     */
    public void register(Class<? extends FieldType> subtypeClass) {
        // Uses the direct Java superclass as the supertype.
        register((Class<? extends FieldType>) subtypeClass.getSuperclass(), subtypeClass);
    }

    /**
     * Establishes and registers a subtyping relation between the given FieldTypes.
     *
     * @param supertypeClass The FieldType serving as the supertype
     * @param subtypeClass   The FieldType serving as the subtype
     */
    public void register(Class<? extends FieldType> supertypeClass, Class<? extends FieldType> subtypeClass) {
        // Every registration recomputes the full closure.
        supertypes.add(supertypeClass, subtypeClass);
        addImpliedRelations();
    }

    /**
     * Registers a subsumption relation between the first FieldType and the second FieldTypes.  Registering a subsumption relation is
     * an alternative to establishing a subtyping relation, and signals that members of the given subtypes should be understood as members
     * of the supertype, but that there may be available more descriptive types.
     *
     * @param subsumerClass the supertype
     * @param subsumedClasses one or more subtypes
     */
    @SafeVarargs
    public final void subsumes(Class<? extends FieldType> subsumerClass, Class<? extends FieldType>... subsumedClasses) {
        subsumers.addAll(subsumerClass, subsumedClasses);
        addImpliedRelations();
    }

    private BinaryRelation<Class<? extends FieldType>> supertypes = new BinaryRelation<>();

    private BinaryRelation<Class<? extends FieldType>> subsumers  = new BinaryRelation<>();

    /**
     * Add subsumption relations implied by the subtyping relations.
     */
    private void addImpliedRelations() {
        // Subtyping pairs are merged in before the closure is taken, so chains that mix both kinds
        // of relation are closed. The relation object is replaced, not mutated.
        subsumers = subsumers.extend(supertypes).transitiveClosure();
    }

    private Memoizer<String, FieldType> typeMemoizer = new Memoizer<>(
            new Function<String, FieldType>() {
                @Override
                public FieldType apply(String name) {
                    // Only classes that appear in supertypes are searched, so a class known only
                    // through subsumes() is never found. If two types share a name, entrySet order
                    // decides which one is returned.
                    for (Map.Entry<Class<? extends FieldType>, Set<Class<? extends FieldType>>> entry : supertypes.entrySet()) {
                        FieldType type = check(name, entry);
                        if (type != null) {
                            return type;
                        }
                    }
                    return null;
                }

                private FieldType check(String name, Map.Entry<Class<? extends FieldType>, Set<Class<? extends FieldType>>> entry) {
                    // Tests the supertype key and its direct subtypes. A new instance is created
                    // for every class checked.
                    for (Class<? extends FieldType> c : Sets.union(Sets.newHashSet(entry.getKey()), entry.getValue())) {
                        try {
                            FieldType type = c.newInstance();
                            if (type.getName().equals(name)) {
                                return type;
                            }
                        } catch (InstantiationException | IllegalAccessException e) {
                            logger.error("Error while instantiating " + c + ": " + e.getMessage());
                        }
                    }
                    return null;
                }
            }
    );

    private static final Logger logger = CustomLogger.getLogger(FieldTypeRegistry.class);
}
