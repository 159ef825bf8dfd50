/*
 * Learns a Pattern from examples by taking the shortest of a sample of tokenized positives as the
 * peg, whose tokens seed a most-general and a most-specific hypothesis. The other sampled
 * positives wait in pegsInit, ordered by token overlap with the peg, and the specific hypothesis
 * is relaxed against them greedily. The result is the pattern of its maximum under
 * Hypothesis.captureCountOrdering. nextExample and learn1 feed single examples into the two sets,
 * pruning one side and tweaking the other. Cancellation compares time since setFetched with
 * timeoutSeconds.
 */
package com.vmware.loginsight.spock.rex;

import com.google.common.base.Predicate;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.Listener;
import com.vmware.loginsight.spock.util.Tokenizer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class RexLearner<C> extends Learner<C> {

    public RexLearner(Examples<C> e) {
        this(e, (Tokenizer)null);
    }

    public RexLearner(Examples<C> e, Iterable<Listener<Examples<C>, Pattern, RexException>> l) {
        this(e, new Tokenizer(), 30, l);
    }

    public RexLearner(Examples<C> e, int timeOut,
            Iterable<Listener<Examples<C>, Pattern, RexException>> l) {
        this(e, new Tokenizer(), timeOut, l);
    }

    public RexLearner(Examples<C> e, Tokenizer t) {
        // Only this constructor substitutes a fresh Tokenizer for null; passing null to the
        // five-argument constructor stores it as is.
        this(e, t != null ? t : new Tokenizer(), 30, null);
    }

    public RexLearner(Examples<C> e, Tokenizer t, int timeOut,
            Iterable<Listener<Examples<C>, Pattern, RexException>> l) {
        super(e, l);
        tokenizer = t;
        timeoutSeconds = timeOut;
    }

    @Override
    public boolean wasCancelled() {
        // Elapsed time is truncated to whole seconds, so with the default 30 this turns true once
        // 31000 ms have passed; before setFetched the start time is 0 and it stays false.
        return getStartLearningTimeInMillis() != 0 &&
                (System.currentTimeMillis() - getStartLearningTimeInMillis()) / 1000 > timeoutSeconds;
    }

    @Override
    protected Pattern learn() throws RexException, InterruptedException {
        logger.debug("Starting learning algorithm (context "+ examples.getContext()+")");
        float N = examples.positivesSize() + examples.negativesSize();

        // Initialize the hypotheses
        Example bestPeg = bestPositiveExample();
        // Timing starts only after sampling, so a RexInsufficientTrainingExamplesException leaves
        // the start time at 0.
        setFetched();

        // n counts the peg plus the queued positives, then shrinks by those still left in the
        // queue rebuilt by relax: 9 queued gives 10, and 3 remaining leaves 7 consumed.
        int n = 1 + pegsInit.size();
        logger.info("Initializing with "+n+" positive examples (context "+ examples.getContext()+")");
        String[] tokens = bestPeg.tokens;
        maxGeneral  = new Hypotheses(Hypothesis.mostGeneral (this, tokens));
        maxSpecific = new Hypotheses(relax(Hypothesis.mostSpecific(this, tokens)));

        n -= pegsInit.size();
        logger.debug("Initialization consumed "+n+" positive examples (context "+ examples.getContext()+")");
        return result();
    }

    private int getInitSize() {
        // Sample size for initialization: with 5 minimum and 200 maximum messages it is max(10,
        // 20) = 20.
        return Math.max(examples.getMinMessages() * 2, examples.getMaxMessages() / 10);
    }

    /**
     * Greedily expands the hypothesis, one conflicting positive example at a
     * time, until no further relaxation succeeds. Examples that remain in
     * conflict are kept in pegsInit.
     */
    private Hypothesis relax(Hypothesis hypothesis) throws InterruptedException {
        // Each pass drains pegsInit in overlap order; examples the hypothesis already covers are
        // dropped, and passes repeat until one makes no relaxation.
        boolean progress = true;
        int           initSize = getInitSize();
        while (progress) {
            PriorityQueue<Example> newPegsInit = new PriorityQueue<Example>(initSize, pegsInitComparator);
            progress = false;
            while (!pegsInit.isEmpty()) {
                final Example example = pegsInit.remove();
                if (hypothesis.conflicts(example)) {
                    Hypothesis h = relax(hypothesis, example);
                    final boolean relaxed = h != null;
                    progress |= relaxed;
                    if (relaxed) {
                        hypothesis = h;
                    }

                    // retain examples only without perfect coverage
                    if ((!relaxed) || hypothesis.conflicts(example)) {
                        newPegsInit.add(example);
                    }
                }
            }
            // A fresh queue with the same comparator keeps the retained examples in overlap order
            // for the next pass.
            pegsInit = newPegsInit;
        }
        // Return the initialized version of the hypothesis.
        return hypothesis;
    }

    private Hypothesis relax(Hypothesis hypothesis, Example example) throws InterruptedException {
        // Positions are tried from 0 upward and the first toggle that yields a tweak wins; null
        // means no single position resolves the conflict.
        for (int i = 0; i < hypothesis.len; i++) {
            final Hypothesis.Tweak tweak = hypothesis.maybeToggle(example, i);
            if (tweak != null) {
                return tweak.hypothesis;
            }
        }
        return null;
    }


    /*
     * Dig up a relatively tiny positive that will be the "peg" for the
     * initialization phase.
     */

    private Example bestPositiveExample() throws RexInsufficientTrainingExamplesException {
        int             initSize = getInitSize();
        Example[]       pegs = new Example[initSize];
        Iterator<AnnotatedString>  i = examples.getPositives();
        int             j = 0;
        Example         best = null;
        // Up to initSize + 1 positives are read: the current shortest is held in best and every
        // other one goes into pegs, so j never exceeds the array length.
        while (i.hasNext() && j < initSize) {
            Example peg = new Example(tokenizer.tokenize(i.next(), false), true);
            // Strict comparison keeps the earlier example on equal length; on the first read best
            // is null, the swap leaves peg null and nothing is stored.
            if (best == null || best.tokens.length > peg.tokens.length) {
                Example t = best;
                best = peg;
                peg = t;
            }
            if (peg != null) {
                pegs[j++] = peg;
            }
        }
        // j + 1 is the number of positives read, the best included: with a minimum of 5 and only 4
        // positives, j is 3 and the check throws.
        if (j + 1 < examples.getMinMessages()) {
            throw new RexInsufficientTrainingExamplesException();
        }

        pegsInitComparator = tokenOverlapComparator(best);
        pegsInit = new PriorityQueue<Example>(
                initSize,
                pegsInitComparator
        );
        pegsInit.addAll(Arrays.asList(pegs).subList(0, j));
        return best;
    }

    private Comparator<Example> tokenOverlapComparator(final Example reference) {
        return new Comparator<Example>() {
            @Override
            public int compare(Example e1, Example e2) {
                int d1 = reference.overlap(e1);
                int d2 = reference.overlap(e2);
                // Larger overlap sorts first, so the queue head is the example sharing most tokens
                // with the peg: overlaps 5 and 3 give -1, putting e1 ahead.
                return d1 < d2 ? 1 : d1 == d2 ? 0 : -1;
            }
        };
    }

    private Pattern result() {
        // Select the max-fit of the minimal over-specific hypotheses.
        return Hypothesis.captureCountOrdering.max(maxSpecific).toPattern();
    }

    private Example nextExample() {
        Example example = null;
        boolean polarity = posNext;
        // Queued init examples take priority and force the next fresh example to be negative;
        // otherwise polarity alternates, falling back to the other kind when the preferred
        // iterator is empty.
        if (pegsInit.isEmpty()) {
            AnnotatedString as = null;
            Iterator<AnnotatedString> pegs = examples.getPositives();
            Iterator<AnnotatedString> negs = examples.getNegatives();
            boolean p = pegs.hasNext();
            boolean n = negs.hasNext();
            if (posNext) {
                if (p) {
                    as = pegs.next();
                } else if (n) {
                    polarity = false;
                    as = negs.next();
                }
            } else {
                if (n) {
                    as = negs.next();
                } else if (p) {
                    polarity = true;
                    as = pegs.next();
                }
            }
            posNext = !posNext;
            if (as != null) {
                example = new Example(tokenizer.tokenize(as, false), polarity);
            }
        } else {
            example = pegsInit.remove();
            posNext = false;
        }
        return example;
    }

    private boolean learn1(Example example) throws RexException, InterruptedException {
        final boolean                       p    = example.polarity;
        // A positive example prunes maxGeneral and tweaks maxSpecific; a negative one swaps the
        // roles, with the tester taken from the set being pruned.
        final Hypotheses  Ha   = p?maxGeneral :maxSpecific;
        final Hypotheses Hb   = p?maxSpecific:maxGeneral;
        final Predicate<Hypothesis> tester = p?maxGeneral.hasMoreGeneral:maxSpecific.hasMoreSpecific;

        // Kill faulty hypotheses in Ha
        for (Hypothesis h: Ha.getConflicts(example)) {
            Ha.remove(h);
        }

        // Tweak faulty hypotheses in Hb
        final Iterable<Hypothesis> x = Hb.getConflicts(example);
        for (Hypothesis h: x) {
            // Remove, then add back the tweaked hypotheses that pass the tester.
            Hb.remove(h);
            // Only tweaks accepted by the tester re-enter Hb; if none is accepted, the hypothesis
            // is simply gone.
            final Iterable<Hypothesis> generated = h.tweak(example);
            for (final Hypothesis h2: generated) {
                if (tester.apply(h2)) {
                    Hb.add(h2);
                }
            }
        }

        // Fail with RexInconsistencyException when maxGeneral or maxSpecific is empty. Otherwise, return true
        // when a single specific hypothesis remains and either all positives are consumed or it equals the
        // single general hypothesis.
        if (maxGeneral.isEmpty() || maxSpecific.isEmpty()) {
            throw new RexInconsistencyException(maxGeneral, maxSpecific, example);
        }

        return
                ( maxSpecific.size() == 1
                  && (
                      (! examples.getPositives().hasNext() && pegsInit.isEmpty())
                    ||
                      (maxGeneral.size() == 1 && maxGeneral.first().equals(maxSpecific.first()))
                      )
                );
    }

    private boolean posNext = false;
    /**
     * Sampled positives other than the peg, headed by the one with most token overlap.
     */
    private PriorityQueue<Example> pegsInit;
    private Comparator<Example> pegsInitComparator;

    private final Tokenizer tokenizer;

    private Hypotheses maxGeneral = null;
    private Hypotheses maxSpecific = null;

    private final int timeoutSeconds;
    private static final boolean TERMINATE_AFTER_RELAXATION = true;
    static final Logger logger = CustomLogger.getLogger(RexLearner.class);

}
