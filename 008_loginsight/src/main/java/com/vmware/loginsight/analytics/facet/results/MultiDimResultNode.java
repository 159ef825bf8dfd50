/*
 * Builds a facet result tree in memory. Each node's ordinal and label are fixed at construction,
 * while its value, field set and children are filled in afterwards through setValue, setFieldSet
 * and addSubResult. toString prints the tree depth-first, indenting each level by two more spaces.
 */
package com.vmware.loginsight.analytics.facet.results;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.facet.search.params.IFieldSet;
import org.apache.lucene.facet.search.results.FacetResultNode;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;

/**
 * A node of a facet result tree: one group-by value of one dimension, holding the nodes of the
 * next dimension, or the aggregated value and field set when it is a leaf.
 */
public class MultiDimResultNode implements FacetResultNode {

    private final int ordinal;
    private final CategoryPath label;
    private double value;
    private IFieldSet fieldSet;
    /**
     * Children in insertion order; getSubResults returns this live list, so a caller that changes
     * it changes the node.
     */
    private final List<MultiDimResultNode> subResults = new ArrayList<MultiDimResultNode>();

    public MultiDimResultNode(int ordinal, CategoryPath label) {
        this.ordinal = ordinal;
        this.label = label;
    }

    public void addSubResult(MultiDimResultNode node) {
        subResults.add(node);
    }

    public void setFieldSet(IFieldSet fieldSet) {
        this.fieldSet = fieldSet;
    }

    @Override
    public IFieldSet getFieldSet() {
        return fieldSet;
    }

    @Override
    public String toString(String prefix) {
        // Prints the prefix, the label and the value in parentheses on one line, then each child
        // on its own line with two more spaces, so a grandchild is indented four spaces.
        StringBuilder sb = new StringBuilder(prefix).append(label).append(" (").append(value).append(")");
        for (MultiDimResultNode sub : subResults) {
            sb.append('\n').append(sub.toString(prefix + "  "));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public CategoryPath getLabel() {
        return label;
    }

    @Override
    public CategoryPath getLabel(TaxonomyReader taxonomyReader) {
        // The taxonomy reader is not used, because the label is held directly.
        return label;
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public double getResidue() {
        // No residue is tracked, so this is always 0.
        return 0;
    }

    @Override
    public List<MultiDimResultNode> getSubResults() {
        return subResults;
    }

    @Override
    public int getNumSubResults() {
        return subResults.size();
    }

    @Override
    public void setValue(double value) {
        this.value = value;
    }
}
