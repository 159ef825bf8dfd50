package com.vmware.loginsight.spock.util;

/**
 * @param <T> Input type.
 * @param <U> Output type.
 * @param <V> Exception type.
 */
public interface Result<T, U, V extends SpockException> {
   /** Learning state of a result. */
   public enum LearningState {
      /** Learning has not yet started. */
      INITIAL,
      /** Data (samples) have been fetched. */
      FETCHED,
      /** We're learning the data and haven't created a model. */
      LEARNING,
      /** Learning has finished. */
      DONE
   } // Note the state transition order.

   /**
    * Non-blocking result retrieval, at any state. If there was an error,
    * {@link #getException()} won't be null.
    * 
    * @return operation output
    */
   U getResult();

   /**
    * Returns the current state of learning.
    * 
    * @return overall progress of this extraction
    */
   LearningState getLearningState();

   /**
    * Tells if the corresponding operation has been completed.
    * 
    * @return true if the corresponding operation has been completed
    */
   boolean isDone();
   
   /**
    * This is kept apart from isDone(), which reports only completion; getException() carries the
    * error, if any.
    */
   boolean isSuccessful();

   /**
    * An exception, if it occured. Exception is distinct from {@link #getResult()}.
    * 
    * @return exception thrown by the last step
    */
   V getException();

   /**
    * Querying for an estimate of the progress of the result.
    * 
    * @return an estimate of the progress
    */
   float getProgress();

   /**
    * Register interests for future events.
    * 
    * @param listener {@link Listener} to add
    */
   void registerListener(Listener<T, U, V> listener);

   /**
    * Register each listener in {@code c}, as if {@link #registerListener(Listener)} was
    * called.
    * 
    * @param c collection of {@link Listener}
    */
   void registerListeners(Iterable<Listener<T, U, V>> c);

   /** @return the initial input. */
   T getInput();
}
