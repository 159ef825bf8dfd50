/*
 * Lucene drives the collector by calling setNextReader for each segment and then collect for each
 * hit in it. setNextReader checks for cancellation and positions the category iterator. collect
 * reads the hit's ordinals into one shared buffer and walks them once per request, growing that
 * request's tree of Group nodes. Paths are resolved to taxonomy ordinals once, when the Select
 * entries are built in the constructor. Parsed numbers are cached per ordinal across all requests
 * and segments. After the search, consumeFacetResults turns each tree into result nodes.
 */
package com.vmware.loginsight.analytics.facet;

import com.vmware.loginsight.analytics.QueryCancelledRuntimeException;
import com.vmware.loginsight.analytics.facet.results.MultiDimResultNode;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;
import com.vmware.loginsight.indexing.Fields;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.facet.index.params.FacetIndexingParams;
import org.apache.lucene.facet.search.CategoryListIterator;
import org.apache.lucene.facet.search.params.FacetRequest;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.IntsRef;

/**
 * Collects several {@link AggregationFacetRequest}s in one pass. For each hit the facet ordinals
 * of every group-by dimension are looked up, and the select field's values are aggregated into the
 * group they form; a hit lacking a group-by value falls in no group. The results are trees: the
 * root holds the first dimension's values, each of those the next dimension's, and the last
 * dimension's nodes hold the aggregated value.
 */
public abstract class MultiSelectFacetsCollector extends Collector {

    /**
     * Marks a select on message text, which has no facet dimension; ordinalsUnder returns an empty
     * list for it.
     */
    private static final int NO_ORDINAL = TaxonomyReader.INVALID_ORDINAL;

    /**
     * One node of a result tree. Children are keyed by the ordinal of the next dimension's value,
     * and leaves hold the aggregate in value or fieldSet.
     */
    private static class Group {
        final Map<Integer, Group> children = new HashMap<Integer, Group>();
        double value;
        BooleanSparseArray fieldSet;
    }

    /**
     * State kept for each request: the group-by dimensions resolved to ordinals, and the tree that
     * collect fills.
     */
    private static class Select {
        final AggregationFacetRequest request;
        final int[] dimensions;
        final int selectDimension;
        final boolean selectText;
        final Group root = new Group();

        Select(AggregationFacetRequest request, TaxonomyReader taxo) throws IOException {
            this.request = request;
            List<CategoryPath> paths = request.getGroupByPaths();
            this.dimensions = new int[paths.size()];
            for (int i = 0; i < dimensions.length; i++) {
                // A group-by path missing from the taxonomy resolves to the invalid ordinal, so
                // ordinalsUnder finds nothing for it and the request groups no hits.
                dimensions[i] = taxo.getOrdinal(paths.get(i));
            }
            // Only the first path component is compared, so any select path under the message text
            // field counts as text.
            this.selectText = Fields.MESSAGE_TEXT.equals(request.getSelectPath().components[0]);
            // A select path missing from the taxonomy also gets NO_ORDINAL, which yields an empty
            // value list, so contributes rejects every hit.
            this.selectDimension = selectText ? NO_ORDINAL : taxo.getOrdinal(request.getSelectPath());
        }
    }

    private final List<Select> selects = new ArrayList<Select>();
    private final TaxonomyReader taxo;
    private final CategoryListIterator categories;
    private final int[] parents;
    private final String requestToken;
    /**
     * Holds the current hit's ordinals, is shared by all requests, and is overwritten at the next
     * hit.
     */
    private final IntsRef ordinals = new IntsRef(32);
    /**
     * Caches parsed numbers by ordinal, with NaN for labels that are not numbers; it grows with
     * the distinct ordinals looked up and is never cleared.
     */
    private final Map<Integer, Double> numbers = new HashMap<Integer, Double>();
    private final ByteArrayAllocator fieldSetAllocator =
            new ByteArrayAllocator(SparseArray.DEFAULT_SUB_ARRAY_SIZE, Integer.MAX_VALUE);
    private boolean segmentHasCategories;
    private int docBase;

    protected MultiSelectFacetsCollector(List<FacetRequest> requests, FacetIndexingParams params, IndexReader reader,
            TaxonomyReader taxo, String requestToken) throws IOException {
        this.taxo = taxo;
        this.requestToken = requestToken;
        // Parent ordinal of each taxonomy ordinal, read once here; any ordinal past its end fails
        // the bounds check in ordinalsUnder.
        this.parents = taxo.getParallelTaxonomyArrays().parents();
        for (FacetRequest request : requests) {
            selects.add(new Select((AggregationFacetRequest) request, taxo));
        }
        CategoryPath anyPath = requests.isEmpty() ? null : requests.get(0).getCategoryPath();
        // Every request is read from the one category list chosen by the first request's path.
        this.categories = params.getCategoryListParams(anyPath).createCategoryListIterator(0);
    }

    @Override
    public void setScorer(Scorer scorer) {
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
        // Checked once per segment, so a cancellation takes effect at the next segment boundary.
        if (LogSearchWorkerCancellationManager.getInstance().isCancelled(requestToken)) {
            throw new QueryCancelledRuntimeException();
        }
        docBase = context.docBase;
        // False when the segment has no category data, which makes collect skip all of its hits.
        segmentHasCategories = categories.setNextReader(context);
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        // Groups are keyed by ordinal, so visit order matters only to SAMPLE, which keeps the last
        // value seen.
        return true;
    }

    @Override
    public void collect(int doc) throws IOException {
        // Global document 0 only carries the prefilled timestamp facets.
        if (!segmentHasCategories || doc + docBase == 0) {
            return;
        }
        categories.getOrdinals(doc, ordinals);
        // Every request is evaluated on its own against the same ordinals.
        for (Select select : selects) {
            List<Integer> values = select.selectText ? null : ordinalsUnder(select.selectDimension);
            // The hit is skipped for this request when it has no select value, or, for SUM,
            // SQ_SUM, MIN and MAX, no numeric one; text selects skip this check.
            if (values != null && !contributes(select.request.getAggregation(), values)) {
                continue;
            }
            // Builds one list of value ordinals per dimension. A hit is added to every
            // combination: with host {h1} and app {a1, a2}, both h1/a1 and h1/a2 receive it.
            List<List<Integer>> groups = new ArrayList<List<Integer>>(select.dimensions.length);
            for (int dimension : select.dimensions) {
                List<Integer> groupOrdinals = ordinalsUnder(dimension);
                if (groupOrdinals.isEmpty()) {
                    groups = null;
                    break;
                }
                groups.add(groupOrdinals);
            }
            if (groups != null) {
                // The global document id is passed so a message-text SAMPLE can store it.
                aggregate(select, select.root, groups, 0, values, docBase + doc);
            }
        }
    }

    /**
     * Returns the hit's ordinals whose direct parent is the dimension, so deeper descendants are
     * not matched.
     */
    private List<Integer> ordinalsUnder(int dimension) {
        List<Integer> result = new ArrayList<Integer>(1);
        if (dimension == NO_ORDINAL) {
            return result;
        }
        for (int i = ordinals.offset; i < ordinals.offset + ordinals.length; i++) {
            int ordinal = ordinals.ints[i];
            if (ordinal < parents.length && parents[ordinal] == dimension) {
                result.add(ordinal);
            }
        }
        return result;
    }

    private boolean contributes(AggregationFacetRequest.Aggregation aggregation, List<Integer> values)
            throws IOException {
        // COUNT, SAMPLE and FIELD_SET only need some value; the numeric aggregations need at least
        // one value that parses.
        switch (aggregation) {
        case SUM:
        case SQ_SUM:
        case MIN:
        case MAX:
            for (int ordinal : values) {
                if (!Double.isNaN(number(ordinal))) {
                    return true;
                }
            }
            return false;
        default:
            return !values.isEmpty();
        }
    }

    /**
     * Parses the last path component: a label "250" gives 250.0 and "abc" gives NaN. Both results
     * are cached, so each ordinal is parsed at most once.
     */
    private double number(int ordinal) throws IOException {
        Double n = numbers.get(ordinal);
        if (n == null) {
            CategoryPath path = taxo.getPath(ordinal);
            try {
                n = Double.parseDouble(path.components[path.length - 1]);
            } catch (NumberFormatException e) {
                n = Double.NaN;
            }
            numbers.put(ordinal, n);
        }
        return n;
    }

    /**
     * Descends one dimension per call, creating nodes the first time an ordinal is seen, and
     * aggregates into the node at the last dimension.
     */
    private void aggregate(Select select, Group parent, List<List<Integer>> groups, int dimension,
            List<Integer> values, int doc) throws IOException {
        for (int ordinal : groups.get(dimension)) {
            Group group = parent.children.get(ordinal);
            boolean created = group == null;
            if (created) {
                group = new Group();
                parent.children.put(ordinal, group);
            }
            if (dimension + 1 < groups.size()) {
                aggregate(select, group, groups, dimension + 1, values, doc);
            } else {
                aggregate(select.request.getAggregation(), group, created, values, doc);
            }
        }
    }

    /**
     * first is true only when this hit created the leaf, which seeds MIN and MAX.
     */
    private void aggregate(AggregationFacetRequest.Aggregation aggregation, Group group, boolean first,
            List<Integer> values, int doc) throws IOException {
        switch (aggregation) {
        case COUNT:
            // COUNT ignores the values and adds one per hit to each leaf the hit reaches.
            group.value += 1;
            break;
        case SAMPLE:
            // The message sample is a document id, any other sample a value ordinal; the last one
            // seen is kept.
            group.value = values == null ? doc : values.get(values.size() - 1);
            break;
        case FIELD_SET:
            if (group.fieldSet == null) {
                // Sized to the taxonomy so that any value ordinal can be set, and created only for
                // groups that use it.
                group.fieldSet = new BooleanSparseArray(taxo.getSize(), false, fieldSetAllocator);
            }
            for (int ordinal : values) {
                group.fieldSet.set(ordinal, true);
            }
            break;
        default:
            // NaN values are skipped. MIN and MAX take the first number as the seed because value
            // starts at 0: with values 5 then 3 on a new MIN group, value becomes 5 and then
            // min(5, 3) = 3, whereas min(0, 5) would give 0.
            for (int ordinal : values) {
                double n = number(ordinal);
                if (Double.isNaN(n)) {
                    continue;
                }
                if (aggregation == AggregationFacetRequest.Aggregation.SUM) {
                    group.value += n;
                } else if (aggregation == AggregationFacetRequest.Aggregation.SQ_SUM) {
                    group.value += n * n;
                } else if (first) {
                    group.value = n;
                    first = false;
                } else if (aggregation == AggregationFacetRequest.Aggregation.MIN) {
                    group.value = Math.min(group.value, n);
                } else {
                    group.value = Math.max(group.value, n);
                }
            }
        }
    }

    /**
     * Hands the result tree of each request, in request order, to the consumer.
     */
    public void consumeFacetResults(FacetResultsConsumer consumer) throws IOException {
        // The index passed to the consumer is the request's position in the constructor's list.
        for (int i = 0; i < selects.size(); i++) {
            Select select = selects.get(i);
            // The root gets the first dimension's ordinal and the request's category path, which
            // is its first group-by path.
            MultiDimResultNode root = new MultiDimResultNode(select.dimensions[0], select.request.getCategoryPath());
            addSubResults(root, select.root);
            consumer.consume(i, root);
        }
    }

    private void addSubResults(MultiDimResultNode node, Group group) throws IOException {
        // Children come out in HashMap order, not sorted by ordinal or by value.
        for (Map.Entry<Integer, Group> e : group.children.entrySet()) {
            Group child = e.getValue();
            // Each child is labeled with its full taxonomy path, and leaves also carry the
            // aggregated value or field set.
            MultiDimResultNode childNode = new MultiDimResultNode(e.getKey(), taxo.getPath(e.getKey()));
            childNode.setValue(child.value);
            childNode.setFieldSet(child.fieldSet);
            addSubResults(childNode, child);
            node.addSubResult(childNode);
        }
    }
}
