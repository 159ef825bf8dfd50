/*
 * Runs a subclass's learn() inside the Runnable returned by getWorker(), then stores either the
 * resulting Pattern or a RexException and reports state and progress to listeners. Nothing runs
 * until a caller executes that worker. During learn() a subclass calls setFetched to record the
 * start time and setProgress to report progress. When learn() ends, the worker records the
 * exception and then marks DONE, and each of these steps notifies every listener with this
 * learner.
 */
package com.vmware.loginsight.spock.rex;

import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.spock.util.Cancellable;
import com.vmware.loginsight.spock.util.Listener;
import com.vmware.loginsight.spock.util.Result;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The base class abstracting the learning process.
 */
public abstract class Learner<C>
        implements Result<Examples<C>, Pattern, RexException>, Cancellable {

    /**
     * Constructs a learner.
     * @param l - a collection of {@link Listener}s that will be notified
     * of the learning progress.
     * @param e - the set of positive (and possibly negative) examples.
     */
    public Learner(Examples<C> e, Iterable<Listener<Examples<C>, Pattern, RexException>> l) {
        examples = e;
        registerListeners(l);
        // createWorker is invoked before any subclass constructor body runs; the default Runnable
        // reads fields only when executed, so subclass fields are set by the time it is run.
        worker = createWorker();
    }

    @Override
    public boolean isDone() {
        return getLearningState().equals(LearningState.DONE);
    }

    @Override
    public boolean isSuccessful() {
        return isDone() && getException() == null;
    }

    @Override
    public LearningState getLearningState() {
        return learningState;
    }

    protected void setFetched() {
        // State moves through FETCHED straight to LEARNING in one call, so FETCHED is rarely
        // observable; the start time recorded between them is what RexLearner uses for its
        // timeout.
        learningState = LearningState.FETCHED;
        setStartLearningTimeInMillis(System.currentTimeMillis());
        learningState = LearningState.LEARNING;
    }

    private void setDone() {
        learningState = LearningState.DONE;
        notifyListeners();
    }

    @Override
    public float getProgress() {
        return progress;
    }

    protected void setProgress(float p) throws InterruptedException {
        progress = p;
        // Listeners hear only when progress moved more than 0.02 since the last notification: from
        // 0, setting 0.01 stays silent, then 0.03 notifies and becomes the new baseline.
        if (Math.abs(progress - prevNotifyProgress) > MIN_PROGRESS_NOTIFY) {
            prevNotifyProgress = progress;
            notifyListeners();
        }
    }


    @Override
    public RexException getException() {
        return exception;
    }

    private void setException(RexException x) {
        exception = x;
        notifyListeners();
    }

    @Override
    public void registerListeners(Iterable<Listener<Examples<C>, Pattern, RexException>> l) {
        if (l != null) {
            for (Listener<Examples<C>, Pattern, RexException> listener : l) {
                registerListener(listener);
            }
        }
    }

    @Override
    public void registerListener(Listener<Examples<C>, Pattern, RexException> listener) {
        if (listeners == null) {
            listeners = new LinkedList<>();
        }
        listeners.add(listener);
    }

    private void notifyListeners() {
        if (listeners != null) {
            for (Listener<Examples<C>, Pattern, RexException> listener : listeners) {
                listener.changed(this);
            }
        }
    }

    @Override
    public Examples<C> getInput() {
        return examples;
    }

    @Override
    public Pattern getResult() {
        return pattern;
    }

    protected Runnable createWorker() {
        return new Runnable() {

            @Override
            public void run() {
                RexException x = null;
                try {
                    // pattern is assigned only on a normal return, so after a failure getResult
                    // keeps its earlier value, null by default.
                    pattern = learn();
                } catch (RexException e) {
                    x = e;
                } catch (InterruptedException e) {
                    x = new RexCancelledException(e);
                } catch (Exception e) {
                    // Any other exception is wrapped with its full stack trace text as the
                    // message.
                    x = new RexException(ExceptionUtils.getStackTrace(e), e);
                } finally {
                    // Both setters notify, so listeners are called twice at the end: first with
                    // the exception set but the state not yet DONE, then with DONE.
                    setException(x);
                    setDone();
                }
            }
        };
    }

    public Runnable getWorker() {
        return worker;
    }

    /**
     * Zero means learning has not started; RexLearner.wasCancelled treats it as never timed out.
     */
    private long startLearningTimeInMillis = 0;
    private final Runnable worker;

    public long getStartLearningTimeInMillis() {
        return startLearningTimeInMillis;
    }

    public void setStartLearningTimeInMillis(long startLearningTimeInMillis) {
        this.startLearningTimeInMillis = startLearningTimeInMillis;
    }

    @Override
    public boolean wasCancelled() {
        return false;
    }

    protected abstract Pattern learn() throws RexException, InterruptedException;

    private RexException exception = null;
    private LearningState learningState = LearningState.INITIAL;
    private float progress = 0.0f;
    private float prevNotifyProgress = 0.0f;
    private final static float MIN_PROGRESS_NOTIFY = 2.0f / 100.0f;
    private List<Listener<Examples<C>, Pattern, RexException>> listeners = null;
    protected final Examples<C> examples;
    protected Pattern pattern = null;
}
