/*
 * Lets group-by queries that call plugin functions run on workers that only group by plain fields.
 * On construction the query is parsed, and if it groups by any plugin call, rewriteForWorker
 * builds a worker query. In that query each plugin call is replaced by plain group fields for its
 * field arguments. It also builds a TranslateMap that maps each original group position either to
 * an index in the worker's key or to a PluginContext. transform is then applied to each key that
 * workers return, rebuilding it in the original field order. Each PluginContext's field positions
 * are set during the rewrite, before invoke can use them. Its argument array and plugin instance
 * persist and are reused across calls.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.GroupByExpr.GroupField;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.Plugin;
import com.vmware.loginsight.piql.parser.PIQLParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites group-by queries for workers so that plugin function calls are
 * replaced with the fields they take as arguments, and afterwards transforms
 * the resulting group keys by calling the plugin functions on those field values.
 *
 * This keeps the workers' results mergeable by the master and keeps the
 * workers' output format unchanged.
 */
public class GroupKeyTransformer {

    /**
     * Wraps any failure of the reflective plugin call, including a null result.
     */
    public static class PluginException extends Exception {
        private static final long serialVersionUID = 1L;

        public PluginException(Throwable t) {
            super(t);
        }
    }

    /**
     * Holds what is needed to evaluate one plugin group field against a worker key: the method,
     * its argument array with constants filled in, and where each field argument comes from.
     */
    protected static class PluginContext {
        final Plugin plugin;
        final Method method;
        Object pluginObject; // to invoke non static method (just in case).
        final Object[] args;
        /**
         * Indices into args that hold field arguments, in argument order.
         */
        final int[] fieldPositions;
        /**
         * Set by rewriteForWorker: fieldPosInRewritten[i] is the index in the worker key whose
         * value goes into args[fieldPositions[i]].
         */
        int[] fieldPosInRewritten;
        PluginContext(Plugin plugin) {
            this.plugin = plugin;
            this.method = plugin.getMethod();
            this.pluginObject = null;
            // Constant arguments are known up front; field arguments are filled in per key.
            GroupByExpr.Argument[] pluginArguments = plugin.getArguments();
            this.args = new Object[pluginArguments.length];
            List<Integer> pos = new ArrayList<Integer>();
            // For arguments (field a, "x", field b), this gives fieldPositions [0, 2] and args
            // [null, "x", null]. An argument of neither kind stays null.
            for (int i = 0; i < pluginArguments.length; i++) {
                GroupByExpr.Argument a = pluginArguments[i];
                if (a instanceof GroupByExpr.FieldArgument) {
                    pos.add(i);
                    this.args[i] = null;
                } else if (a instanceof GroupByExpr.ValueArgument) {
                    this.args[i] = ((GroupByExpr.ValueArgument) a).getValue();
                }
            }
            this.fieldPositions = CollectionUtils.toIntArray(pos);
        }
        void setFieldPosInRewritten(int[] pos) {
            // invoke pairs the two arrays by index, so their lengths must be equal.
            if (this.fieldPositions.length != pos.length) {
                throw new IllegalArgumentException("Mismatching fields positions in rewritten query");
            }
            fieldPosInRewritten = pos;
        }
        public String invoke(List<String> key) throws PluginException {
            Object r;
            try {
                if (this.pluginObject == null) {
                    // Created once through the declaring class's no-argument constructor and
                    // reused. Method.invoke ignores the instance when the method is static.
                    this.pluginObject = this.method.getDeclaringClass().newInstance();
                }
                for (int i = 0; i < this.fieldPositions.length; i++) {
                    // Only the field slots are overwritten on each call. The constant slots set in
                    // the constructor stay as they are.
                    this.args[this.fieldPositions[i]] = key.get(this.fieldPosInRewritten[i]);
                }
                r = this.method.invoke(this.pluginObject, this.args);
            } catch (Exception e) {
                throw new PluginException(e);
            }
            // A null result is rejected because the key value is built from the result's toString.
            if (r == null) {
                throw new PluginException(new NullPointerException());
            }
            return r.toString();
        }
    }

    protected static class TranslateMap {
        /**
         * regular[i] is the worker-key index for original group field i, or -1 when plugins[i]
         * must compute it. The two arrays are always the same length.
         */
        final int[] regular;
        final PluginContext[] plugins;
        TranslateMap(int[] regular, PluginContext[] plugins) {
            if (regular.length != plugins.length) {
                throw new IllegalArgumentException("Mismatching regular and plugin fields positions");
            }
            this.regular = regular;
            this.plugins = plugins;
        }
    }

    public final PIQLQuery originalQuery;
    protected final String rewrittenQuery;
    protected final TranslateMap translateMap;

    public GroupKeyTransformer(String query) {
        PIQLQuery original = PIQLParser.mustParse(query);
        this.originalQuery = original;
        // Without a group-by, the query is sent unchanged and needsTransform is false. It is also
        // false when rewriteForWorker finds only plain fields.
        if (original.groupByClause == null) {
            this.translateMap = null;
            this.rewrittenQuery = query;
        } else {
            Pair<String, TranslateMap> r = rewriteForWorker(query);
            this.rewrittenQuery = r.first;
            this.translateMap = r.second;
        }
    }

    public boolean needsTransform() {
        return this.translateMap != null;
    }

    /**
     * For original GROUP BY a, f(b, c), the worker query groups by a, b, c and regular is [0, -1].
     * A worker key [va, vb, vc] then becomes [va, f(vb, vc)].
     */
    public List<String> transform(List<String> key) throws PluginException {
        if (!needsTransform()) {
            return key;
        }
        List<String> r = new ArrayList<String>(this.translateMap.regular.length);
        for (int i = 0; i < this.translateMap.regular.length; i++) {
            int p = this.translateMap.regular[i];
            if (p >= 0) {
                r.add(key.get(p));
            } else {
                r.add(this.translateMap.plugins[i].invoke(key));
            }
        }
        return r;
    }

    protected Pair<String, TranslateMap> rewriteForWorker(String query) {
        // Works on its own parse, so changeGroupBy below is applied to this object and not to
        // originalQuery.
        PIQLQuery piql = PIQLParser.mustParse(query);
        if (piql.groupByClause == null) {
            // Nothing to rewrite.
            return new Pair<String, GroupKeyTransformer.TranslateMap>(query, null);
        }
        // Classify regular and plugin fields.
        List<GroupField> regularFields = new ArrayList<GroupField>();
        int[] regular = new int[piql.groupByClause.fields.length];
        PluginContext[] plugins = new PluginContext[regular.length];
        for (int i = 0; i < piql.groupByClause.fields.length; i++) {
            regular[i] = -1;
            GroupField f = piql.groupByClause.fields[i];
            if (f.plugin == null) {
                // Plain fields keep their relative order and take the first positions of the
                // rewritten group-by.
                regular[i] = regularFields.size();
                regularFields.add(f);
            } else {
                plugins[i] = new PluginContext(f.plugin);
            }
        }
        if (regularFields.size() == piql.groupByClause.fields.length) {
            // All fields are regular, nothing to rewrite.
            return new Pair<String, GroupKeyTransformer.TranslateMap>(query, null);
        }
        // The rewritten group-by lists the plain fields first, then any extra fields needed by
        // plugins, in plugin order.
        List<GroupField> rewrittenFields = new ArrayList<GroupField>();
        rewrittenFields.addAll(regularFields);
        for (PluginContext c : plugins) {
            if (c == null) {
                continue;
            }
            List<Pair<String, String>> needed = extractPluginFields(c.plugin);
            List<Integer> posInRewritten = new ArrayList<Integer>();
            for (Pair<String, String> p : needed) {
                // Try to find the given field in rewritten fields (reusing it if found).
                boolean covered = false;
                int j = 0;
                for (GroupField f : rewrittenFields) {
                    // A field is reused only if it has no bucketSize or customBuckets and has the
                    // same message and field. Bucketed group fields never supply plugin arguments.
                    if (f.bucketSize == null && f.customBuckets == null
                            && f.message.equals(p.first) && f.field.equals(p.second)) {
                        covered = true;
                        posInRewritten.add(j);
                        break;
                    }
                    j++;
                }
                if (!covered) {
                    // Have to add a new GROUP BY field.
                    rewrittenFields.add(new GroupField(p.first, p.second));
                    // When no match is found, the loop has run to the end, so j equals the old
                    // list size and is the index of the field just appended. A field repeated
                    // later, in this plugin or another, matches this entry and reuses it.
                    posInRewritten.add(j);
                }
            }
            // Both arrays come from the plugin's field arguments in the same order, so the length
            // check passes.
            c.setFieldPosInRewritten(CollectionUtils.toIntArray(posInRewritten));
        }
        piql.changeGroupBy(new GroupByExpr(rewrittenFields));
        // The serialized, rewritten query is the text sent to the workers.
        return new Pair<String, GroupKeyTransformer.TranslateMap>(piql.toString(), new TranslateMap(regular, plugins));
    }

    /**
     * Returns the plugins in original group-by order, or an empty list when no transform is
     * needed.
     */
    protected List<Plugin> getPlugins() {
        List<Plugin> plugins = new ArrayList<Plugin>();
        if (this.translateMap != null) {
            for (PluginContext p : this.translateMap.plugins) {
                // Regular fields have no plugin context.
                if (p != null) {
                    plugins.add(p.plugin);
                }
            }
        }
        return plugins;
    }

    /**
     * Returns the message and field pairs of the field arguments in declaration order, the same
     * order as PluginContext.fieldPositions.
     */
    private List<Pair<String, String>> extractPluginFields(Plugin p) {
        List<Pair<String, String>> fields = new ArrayList<Pair<String,String>>();
        for (GroupByExpr.Argument a : p.getArguments()) {
            if (a instanceof GroupByExpr.FieldArgument) {
                GroupByExpr.FieldArgument f = (GroupByExpr.FieldArgument) a;
                fields.add(new Pair<String, String>(f.getMessage(), f.getField()));
            }
        }
        return fields;
    }
}
