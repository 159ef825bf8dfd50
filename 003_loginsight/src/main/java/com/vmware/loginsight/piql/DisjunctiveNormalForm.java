/*
 * Rewrites a PIQL message-item condition tree into disjunctive normal form: an OR of clauses,
 * where each clause is an AND of literals that may be negated. Each leaf expression gets a 1-based
 * id in a shared list. A LogicExpr tree is built from the expression by double dispatch, negations
 * are pushed down to the leaves, AND is distributed over OR, and every clause becomes a sorted set
 * of Items. Contradictory and absorbed clauses are dropped and literals found in every clause are
 * factored out as commons. The Item sets are then mapped back through the id list into BasicExpr
 * conjunctions, and FIELD_EXISTS on fields named as extractable by a compiled pattern is rewritten
 * as a MATCH.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.piql.Operations.BoolOp;
import com.vmware.loginsight.piql.Operations.CompOp;
import com.vmware.loginsight.piql.regex.RegexFieldExtractor;
import com.vmware.loginsight.piql.regex.RegexFieldExtractor.CompiledPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DisjunctiveNormalForm {
    
    /**
     * A literal: an item id plus whether it is negated. Items order by id and then put the
     * positive form before the negated one, so a TreeSet of Items lists both signs of one id side
     * by side.
     */
    public static class Item implements Comparable<Item> {
        public int id;
        public boolean negative;
        
        public Item(int id, boolean negative) {
            this.id = id;
            this.negative = negative;
        }
        
        /**
         * Flips the sign in place and returns the same object, so every holder of this Item sees
         * the change; distributeNegation relies on this to negate leaves.
         */
        public Item reverse() {
            negative = !negative;
            return this;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Item)) {
                return false;
            }
            Item other = (Item) obj;
            return (id == other.id) && (negative == other.negative);
        }
        
        @Override
        public int compareTo(Item that) {
            if (id < that.id) {
                return -1;
            } else
            if (id > that.id) {
                return 1;
            }

            if (negative != that.negative) {
                // Example: 3 sorts before -3 because the negated form compares greater.
                return negative ? 1 : -1;
            }
            
            return 0;
        }
        
        @Override
        public int hashCode() {
            // Positive items hash to their id and negated ones to minus it, so a negated 7 hashes
            // to -7. For a negated 0, minus zero would equal the positive hash 0, so
            // Integer.MIN_VALUE is used instead; negating it overflows back to Integer.MIN_VALUE.
            if (!negative) {
                return id;
            }
            return -(id == 0 ? Integer.MIN_VALUE : id);
        }
        
        @Override
        public String toString() {
            if (negative) {
                return "-" + id;
            } else {
                return String.valueOf(id);
            }
        }
    }

    /**
     * One literal of a Conjunction in expression form. Each constructor fills one of itemExpr and
     * function1Expr and sets the other to null, and negation says whether the literal is wrapped
     * in NOT.
     */
    public static class BasicExpr {

        public final boolean negation;
        public final ItemFieldExpr itemExpr;
        public final Function1Expr function1Expr;

        public BasicExpr(boolean negation, ItemFieldExpr expr) {
            this.negation = negation;
            this.itemExpr = expr;
            this.function1Expr = null;
        }

        public BasicExpr(boolean negation, Function1Expr f1expr) {
            this.negation = negation;
            this.itemExpr = null;
            this.function1Expr = f1expr;
        }
    }
    
    /**
     * An AND of BasicExprs; an empty list prints as an empty string.
     */
    public static class Conjunction {
        public List<BasicExpr> exprs;
        
        public Conjunction(List<BasicExpr> exprs) {
            this.exprs = exprs;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            // Parentheses are written only when there are at least two terms, so a single literal
            // prints bare.
            if (exprs.size() > 1) {
                result.append('(');
            }

            boolean first = true;
            for (BasicExpr e : exprs) {
                if (!first) {
                    result.append(' ');
                    result.append(Operations.toString(BoolOp.AND));
                    result.append(' ');
                }
                first = false;

                // Falls back to function1Expr whenever itemExpr is null, matching the two
                // BasicExpr constructors.
                String exprStr = (e.itemExpr != null) ? e.itemExpr.toString() : e.function1Expr.toString();
                // A negated literal prints as the NOT operator's text followed by the literal in
                // parentheses.
                if (e.negation) {
                    result.append(Operations.toString(BoolOp.NOT));
                    result.append('(');
                }
                result.append(exprStr);
                if (e.negation) {
                    result.append(')');
                }
            }

            if (exprs.size() > 1) {
                result.append(')');
            }
            return result.toString();
        }
    }
    
    /**
     * Normal form for one named message item: commons is ANDed with the OR of dnfClauses, and the
     * whole prints with " AS " and the name. commons stays null when nothing was found common to
     * all clauses.
     */
    public static class MessageItemExprNormalForm {
        public final String name;
        public Conjunction commons;
        public final List<Conjunction> dnfClauses;
        
        public MessageItemExprNormalForm(String name) {
            this.name = name;
            this.dnfClauses = new ArrayList<Conjunction>();
        }
        
        public void addDisjunctiveClause(Conjunction clause) {
            this.dnfClauses.add(clause);
        }
        
        public void setCommons(Conjunction commons) {
            this.commons = commons;
        }
        
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            if (commons != null) {
                result.append(commons.toString());
            }
            
            // The AND joiner and the outer parentheses are written only when there are at least
            // two clauses.
            if (dnfClauses.size() > 1) {
                if (result.length() > 0) {
                    result.append(' ');
                    result.append(Operations.toString(BoolOp.AND));
                    result.append(' ');
                }
                result.append('(');
            }
            
            boolean first = true;
            for (Conjunction c : dnfClauses) {
                if (!first) {
                    result.append(' ');
                    result.append(Operations.toString(BoolOp.OR));
                    result.append(' ');
                }
                first = false;
                result.append(c);
            }
            
            if (dnfClauses.size() > 1) {
                result.append(')');
            }
            
            result.append(" AS ").append(name);
            return result.toString();
        }
    }
    
    /**
     * Each set is one clause whose Items are ANDed, and the list is the OR of those clauses. The
     * constructors store an empty list when given null.
     */
    private List<Set<Item>> convertedNormalForm = null;

    /**
     * Builds the LogicExpr tree and converts it at once; only the resulting clause list is kept.
     */
    public DisjunctiveNormalForm(ConditionExpr  conditions) {
        if (conditions  == null) {
            convertedNormalForm = new ArrayList<Set<Item>>();
        } else {
            LogicExpr logicExpr = new LogicExpr(conditions);
            convertedNormalForm = logicExpr.convertToDNF();
        }
    }

    public DisjunctiveNormalForm(MessageItemExpr itemExpr) {
        if (itemExpr  == null) {
            convertedNormalForm = new ArrayList<Set<Item>>();
        } else {
            // Leaves read their ids through getItemId, so assignItemId must have numbered the
            // expression first, as both convertToNormalForm overloads do.
            LogicExpr logicExpr = new LogicExpr(itemExpr);
            convertedNormalForm = logicExpr.convertToDNF();
        }
    }

    public static List<MessageItemExprNormalForm> convertToNormalForms(PIQLQuery query) {
        // All FROM messages share one idMap, and every message is numbered before any is
        // converted. This keeps ids unique across the query and lets each lookup find its
        // expression. The result keeps the order of the FROM clause.
        final List<MessageItemExprNormalForm> nfs = new ArrayList<MessageItemExprNormalForm>(query.fromClause.messages.size());
        final List<MessageItemExpr> idMap = new ArrayList<MessageItemExpr>();
        for (MessageItemExpr itemExpr : query.fromClause.messages) {
            itemExpr.assignItemId(idMap);
        }
        for (MessageItemExpr itemExpr : query.fromClause.messages) {
            nfs.add(convertToNormalForm(itemExpr, idMap));
        }
        return nfs;
    }

    public static MessageItemExprNormalForm convertToNormalForm(MessageItemExpr expr) {
        // A fresh idMap numbers only this expression's leaves, starting at 1.
        final List<MessageItemExpr> idMap = new ArrayList<MessageItemExpr>();
        expr.assignItemId(idMap);

        return convertToNormalForm(expr, idMap);
    }
    
    private static MessageItemExprNormalForm convertToNormalForm(MessageItemExpr expr, List<MessageItemExpr> idMap) {
        final MessageItemExprNormalForm normalForm = new MessageItemExprNormalForm(expr.getName());
        final DisjunctiveNormalForm dnf = new DisjunctiveNormalForm(expr);
        final List<Set<Item>> clauses = dnf.convertedNormalForm;
        // commons starts as the union of every clause's Items; extractCommonClause then narrows it
        // in place to the literals shared by all clauses.
        final Set<Item> commons = new TinySet<Item>();
        for (Set<Item> clause : clauses) {
            commons.addAll(clause);
        }
        
        // Example: clauses {1,2} and {1,3} leave commons {1} and extracted clauses {2} and {3},
        // giving 1 AND (2 OR 3). Clauses {1} and {1,2} leave commons {1} and no clauses at all,
        // because the first clause holds only common literals.
        final List<Set<Item>> extractedClauses = extractCommonClause(clauses, commons);
        
        // commons is empty when no literal is shared or when there were no clauses, and then no
        // commons are set.
        if (!commons.isEmpty()) {
            normalForm.setCommons(makeItemsConjunction(commons, idMap));
        }
        for (Set<Item> clause : extractedClauses) {
            normalForm.addDisjunctiveClause(makeItemsConjunction(clause, idMap));
        }
        
        // FIELD_EXISTS on a dynamic field is rewritten as a MATCH on the field it is extracted from
        return DisjunctiveNormalForm.removeFieldExistsOnDynamicFields(normalForm);
    }

    private static MessageItemExprNormalForm removeFieldExistsOnDynamicFields(MessageItemExprNormalForm normalForm) {
        // Returns the same object untouched when the extractor reports no compiled patterns.
        // Otherwise it builds a new normal form with the same name, whose commons and clauses are
        // each rewritten in order.
        final RegexFieldExtractor regexExtractor = new RegexFieldExtractor(normalForm, false);
        final List<CompiledPattern> dynamicFields = regexExtractor.getCompiledPatterns();
        if (dynamicFields.size() == 0) {
            // Nothing to do
            return normalForm;
        }

        final MessageItemExprNormalForm transformed = new MessageItemExprNormalForm(normalForm.name);
        if (normalForm.commons != null) {
            transformed.setCommons(transformFieldExistsOnDynamicFields(normalForm.commons, dynamicFields));
        }

        for (Conjunction clause : normalForm.dnfClauses) {
            transformed.addDisjunctiveClause(transformFieldExistsOnDynamicFields(clause, dynamicFields));
        }

        return transformed;
    }

    private static Conjunction transformFieldExistsOnDynamicFields(Conjunction conjunction, List<CompiledPattern> dynamicFields) {
        // Builds a new conjunction in the same order. A FIELD_EXISTS literal whose field equals,
        // ignoring case, an extractable name of some pattern becomes a MATCH of that pattern's
        // source field against its regex, keeping the literal's negation; the first matching
        // pattern wins. All other literals are carried over as the same objects.
        final List<BasicExpr> transformed = new ArrayList<BasicExpr>();
        for (BasicExpr expr : conjunction.exprs) {

            boolean found = false;
            if ((expr.function1Expr != null) && (expr.function1Expr.function1 == Function1.FIELD_EXISTS)) {
                // Iterate all the dynamic fields
                for (CompiledPattern dynamicField : dynamicFields) {
                    // Iterate all the extractable field names under the Compiled Pattern
                    final List<String> dynamicFieldnames = dynamicField.getExtractables();
                    for (String dynamicFieldname : dynamicFieldnames) {

                        if (dynamicFieldname.equalsIgnoreCase(expr.function1Expr.field)) {

                            found = true;

                            transformed.add(new BasicExpr(
                                    expr.negation, 
                                    new ItemFieldExpr(
                                            dynamicField.getField(), 
                                            CompOp.MATCH, 
                                            Value.fromString(dynamicField.getRegex(), Value.Kind.STRING))));
                            // Stops at the first matching name; the outer break below then ends
                            // the pattern loop too, so one literal yields at most one replacement.
                            break;
                        }

                    }

                    if (found) {
                        break;
                    }
                }
            }

            if (!found) {
                transformed.add(expr);
            }
        }

        return new Conjunction(transformed);
    }
    
    private static Conjunction makeItemsConjunction(Collection<Item> items, List<MessageItemExpr> idMap) {
        final List<BasicExpr> exprs = new ArrayList<BasicExpr>();
        for (Item item : items) {
            // Ids are 1-based: assignItemId stores each expression and then takes the list size,
            // so id n sits at index n - 1. Each literal gets a fresh copy of its ItemFieldExpr or
            // Function1Expr, with the Item's sign as its negation. An entry of any other type adds
            // nothing, and the order follows the collection's iteration order.
            MessageItemExpr mie = idMap.get(item.id - 1);
            if (mie instanceof ItemFieldExpr) {
                ItemFieldExpr m = (ItemFieldExpr) mie;
                exprs.add(new BasicExpr(item.negative, new ItemFieldExpr(m.getField(), m.getOp(), m.getValue())));
            } else if (mie instanceof Function1Expr) {
                Function1Expr f = (Function1Expr) mie;
                exprs.add(new BasicExpr(item.negative, new Function1Expr(f.function1, f.field)));
            }
        }
        return new Conjunction(exprs);
    }
    
    public List<Set<Item>> getDNF() {
        // Returns the internal list itself, so changes made by the caller alter this object.
        return this.convertedNormalForm;
    }
    
    @Override
    public String toString() {
        // Example: clauses {1,-2} and {3} print as "[ 1 -2 ] [ 3 ] ".
        StringBuffer str = new StringBuffer();
        if (convertedNormalForm != null) {
            for (Set<Item> itemset : convertedNormalForm) {
                str.append("[ ");
                for (Item item : itemset) {
                    str.append(item + " ");
                }
                str.append("] ");
            }
        }
        return str.toString();
    }

    /**
     * A binary boolean tree: inner nodes hold boolOp and two children, and leaves hold an Item and
     * no children. For NOT, only the second child is the operand. ignoreNegativeItem tells toSet
     * whether a leaf whose item ends up negated is left out of its clause.
     */
    private static class LogicExpr implements ILogicExpr {
        private LogicExpr[] children = null;
        private BoolOp boolOp = null;
        private Item item;
        private boolean ignoreNegativeItem = true;
        
        public LogicExpr(ConditionExpr expr) {
            // The expression calls back the matching construct method, which fills this node.
            expr.constructLogicExpr(this);
        }

        LogicExpr(MessageItemExpr expr) {
            expr.constructLogicExpr(this);
        }
        
        public LogicExpr(BoolOp op, LogicExpr e1, LogicExpr e2) {
            boolOp = op;
            children = new LogicExpr[2];
            children[0] = e1;
            children[1] = e2;
        }
        
        private LogicExpr(Item item, boolean ignoreNegativeItem) {
            this.item = item;
            this.ignoreNegativeItem = ignoreNegativeItem;
        }

        @Override
        public void construct(BoolConditionExpr bce) {
            this.boolOp = bce.op;
            this.children = new LogicExpr[2];
            this.children[0] = bce.left == null ? null : new LogicExpr(bce.left);
            this.children[1] = bce.right == null ? null : new LogicExpr(bce.right);
        }

        @Override
        public void construct(AppearFunctionExpr afe) {
            this.item = new Item(afe.getRefId(), false);

            // Only the counts ">= 1" and "> 0" keep a negated appearance as a literal; with any
            // other comparison a negated leaf is dropped from its clause.
            if ((afe.op == CompOp.GE && afe.value == 1) 
                    || (afe.op == CompOp.GT && afe.value == 0)) {
                // do not ignore negative item
                this.ignoreNegativeItem = false;
            } else {
                this.ignoreNegativeItem = true;
            }
        }

        @Override
        public void construct(BeforeFunctionExpr bfe) {
            // The two referenced ids become an AND of two positive leaves, each of which drops its
            // literal if it is negated.
            int[] ids = bfe.getRefIds();
            this.boolOp = BoolOp.AND;
            this.children = new LogicExpr[2];
            this.children[0] = new LogicExpr(new Item(ids[0], false), true);
            this.children[1] = new LogicExpr(new Item(ids[1], false), true);
        }

        @Override
        public void construct(BoolMessageItemExpr bmie) {
            this.boolOp = bmie.op;
            this.children = new LogicExpr[2];
            // A missing side stays null; a NOT node is read only through its second child.
            this.children[0] = bmie.left == null ? null : new LogicExpr(bmie.left);
            this.children[1] = bmie.right == null ? null : new LogicExpr(bmie.right);
        }

        @Override
        public void construct(ItemFieldExpr ife) {
            // Field comparisons and FIELD_EXISTS leaves always keep their literal when negated.
            item = new Item(ife.getItemId(), false);
            ignoreNegativeItem = false;
        }

        @Override
        public void construct(Function1Expr f1e) {
            this.item = new Item(f1e.getItemId(), false);
            this.ignoreNegativeItem = false;
        }

        @Override
        public String toString()
        {
            StringBuffer str = new StringBuffer();
            if (children == null) {
                return item.toString();
            }
            
            str.append("( ");
            for (int i = 0; i < children.length; i++) {
                str.append(children[i].toString());
                if (i != children.length - 1) {
                    str.append(" ");
                    str.append(Operations.toString(boolOp));
                    str.append(" ");
                }
            }
            str.append(" )");
            return str.toString();
        }
        
        public List<Set<Item>> convertToDNF()
        {
            // Pushes negations to the leaves, distributes AND over OR, and splits the top-level OR
            // into conjunctions. Each conjunction becomes an Item set, sets holding both x and -x
            // are dropped, and duplicate and absorbed sets are removed.
            LogicExpr expr = this.distributeNegation(false);
            LogicExpr dnf = expr.DNF();
            List<LogicExpr> exprList = dnf.breakdownDNF();
            List<Set<Item>> result = new ArrayList<Set<Item>>();
            if (exprList != null) {
                for (LogicExpr e : exprList) {
                    Set<Item> itemSet = e.toSet();
                    if (!detectConflict(itemSet)) {
                        result.add(itemSet);
                    }
                }
                result = simplify(result);
            }
            return result;
        }
        
        private LogicExpr distributeNegation(boolean negative)
        {
            // De Morgan rewrite that carries the pending negation down: under a negation OR
            // becomes AND and AND becomes OR, and a NOT flips the flag and yields its operand.
            // Example: NOT(1 OR 2) becomes (-1 AND -2). Leaf objects are reused and their Items
            // reversed in place, so converting the same tree again would flip them back.
            if (children == null) {
                if (negative) {
                    this.item.reverse();
                }
                return this;
            }
            
            if (boolOp == BoolOp.OR) {
                LogicExpr expr1 = children[0].distributeNegation(negative);
                LogicExpr expr2 = children[1].distributeNegation(negative);
                if (negative) {
                    return new LogicExpr(BoolOp.AND, expr1, expr2);
                } else {
                    return new LogicExpr(BoolOp.OR, expr1, expr2);
                }
            } else if (boolOp == BoolOp.AND) {
                LogicExpr expr1 = children[0].distributeNegation(negative);
                LogicExpr expr2 = children[1].distributeNegation(negative);
                if (negative) {
                    return new LogicExpr(BoolOp.OR, expr1, expr2);
                } else {
                    return new LogicExpr(BoolOp.AND, expr1, expr2);
                }
            } else { // NOT: the operand is the second child
                return children[1].distributeNegation(!negative);
            }
        }
        
        private LogicExpr DNF()
        {
            // Expects distributeNegation to have run first. OR nodes are rebuilt from their
            // converted children and AND nodes are distributed, so the result is an OR tree over
            // AND trees of leaves.
            if (children == null) {
                return this;
            }
            
            // invariant: no more negation
            assert(boolOp != BoolOp.NOT);
            LogicExpr expr1 = children[0].DNF();
            LogicExpr expr2 = children[1].DNF();
            if (boolOp == BoolOp.OR) {
                return new LogicExpr(BoolOp.OR, expr1, expr2);
            } else { // AND
                // Every disjunct of one side is ANDed with every disjunct of the other, so clause
                // counts multiply: 2 and 3 disjuncts give 6. Example: (1 OR 2) AND 3 becomes (1
                // AND 3) OR (2 AND 3).
                return DisjunctiveNormalForm.disjunction(expr1.breakdownDNF(), expr2.breakdownDNF());
            }
        }
        
        private List<LogicExpr> breakdownDNF()
        {
            // Flattens the top-level ORs into a list; an AND node or a leaf counts as one element
            // and is not split further.
            List<LogicExpr> result = new ArrayList<LogicExpr>();
            if (children == null) {
                result.add(this);
            } else {
                assert(boolOp != BoolOp.NOT);
                if (boolOp == BoolOp.OR) {
                    result.addAll(children[0].breakdownDNF());
                    result.addAll(children[1].breakdownDNF());
                } else if (boolOp == BoolOp.AND) {
                    result.add(this);
                }
            }
            return result;
        }

        private Set<Item> toSet()
        {
            // Collects the leaves of one AND tree into a TreeSet, which removes repeats and orders
            // by id. A negated leaf with ignoreNegativeItem set is left out.
            Set<Item> result = new TreeSet<Item>();
            if (children == null) {
                if (!(item.negative && ignoreNegativeItem)) {
                    result.add(item);
                }
            } else {
                // Holds after DNF, where no OR remains under an AND.
                assert(boolOp == BoolOp.AND);
                result.addAll(children[0].toSet());
                result.addAll(children[1].toSet());
            }
            return result;
        }
    }
    
    private static LogicExpr disjunction(List<LogicExpr> exprList1, List<LogicExpr> exprList2)
    {
        // Builds the left-nested OR of the AND of each pair, with the first list as the outer
        // loop. For example, lists [1, 2] and [3] give ((1 AND 3) OR (2 AND 3)). Returns null if
        // either list is empty.
        LogicExpr result = null;
        for (LogicExpr expr1 : exprList1) {
            for (LogicExpr expr2 : exprList2) {
                LogicExpr expr = new LogicExpr(BoolOp.AND, expr1, expr2);
                if (result == null) {
                    result = expr;
                } else {
                    result = new LogicExpr(BoolOp.OR, result, expr);
                }
            }
        }
        return result;
    }
    
    /**
     * check if the same itemset contains a conflict (both positive and negative appearance of an item
     * return true if a conflict is discovered
     */
    private static boolean detectConflict(Set<Item> itemSet)
    {
        for (Item item : itemSet) {
            // Looks up the same id with the opposite sign, since both signs together make the
            // clause always false. Example: {2, -2, 5} returns true.
            if (itemSet.contains(new Item(item.id, !item.negative))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * extract the common literals from the disjunctive clauses; currently the algorithm only take literals in the same clause
     * if and only if they have equal affect (both positive and negative items are considered).
     * if no common literals can be extracted, the same list will be returned
     * if common literals can be extracted, the rest part of clauses will be returned   
     */
    public static List<Set<Item>> extractCommonClause(List<Set<Item>> dnf, Set<Item> common)
    {
        if (common == null || common.isEmpty()) {
            return dnf;
        }

        // Adding each literal's opposite sign lets a literal be extracted whichever sign it has in
        // the clauses. The caller's set is changed here and by retainAll below, so it ends up
        // holding what was factored out, or nothing.
        Set<Item> negCommon = new TreeSet<Item>();
        for (Item item : common) {
            negCommon.add(new Item(item.id, !item.negative));
        }
        common.addAll(negCommon);
        
        // Intersects with every clause in turn; as soon as nothing is shared, the input list is
        // returned as it is.
        for (Set<Item> clause : dnf) {
            common.retainAll(clause);
            if (common.isEmpty()) {
                return dnf;
            }
        }
        
        // extract common expr 
        List<Set<Item>> resultDnf = new ArrayList<Set<Item>>();
        for (Set<Item> clause : dnf) {
            Set<Item> other = new TreeSet<Item>(clause);
            other.removeAll(common);
            // A clause made only of common literals means the commons alone satisfy the OR, since
            // C OR (C AND X) equals C, so no clauses are returned.
            if (other.isEmpty()) {
                return new ArrayList<Set<Item>>();
            }
            resultDnf.add(other);
        }
        
        return resultDnf;
    }

    /**
     * simplify the DNF
     */
    public static List<Set<Item>> simplify(List<Set<Item>> dnf)
    {
        // result stays null until the first redundant clause is found and then receives the
        // clauses before it; if no clause is redundant, the input list itself is returned.
        List<Set<Item>> result = null;
        
        // Example: [{1}, {1,2}, {1}] gives [{1}], because {1,2} contains {1} and the second {1}
        // equals an earlier clause.
        for (int i = 0; i < dnf.size(); i++) {
            Set<Item> condSet1 = dnf.get(i);
            
            boolean redundant = false;
            for (int j = 0; j < dnf.size(); j++) {
                if (i == j) {
                    continue;
                }
                
                Set<Item> condSet2 = dnf.get(j);
                
                if (condSet1.equals(condSet2)) {
                    // Of equal clauses, only the one with the lowest index is kept.
                    if (i > j) {
                        // exclude duplicates; keep the first
                        redundant = true;
                        break;
                    }
                } else if (condSet1.containsAll(condSet2)) {
                    // exclude longer subset
                    redundant = true;
                    break;
                }
            }
            
            // remove redundant condition
            if (redundant) {
                if (result == null) {
                    result = new ArrayList<Set<Item>>();
                    result.addAll(dnf.subList(0, i));
                }
            } else if (result != null) {
                result.add(condSet1);
            }
        }

        return (result == null) ? dnf : result;
    }
}
