package com.vmware.vapi.core;

import com.vmware.vapi.Status;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;

/**
 * The result of a method invocation - can be one of
 * 1. Non-error output
 * 2. Error output
 */
public class MethodResult {

   private DataValue output;
   private Status status;
   private ErrorValue error;

   /**
    * Construct a valid result.
    *
    * @param output Output of the operation
    * @param error error to be set on failure
    * @throws IllegalArgumentException if both output and error are null or both are not-null
    */
   public MethodResult(DataValue output, ErrorValue error) {
       // Exactly one of output and error must be non-null. Both setters also set status, so every
       // instance has one.
       if (output != null && error == null) {
           setOutput(output);
       } else if (output == null && error != null) {
           setError(error);
       } else {
           throw new IllegalArgumentException("Exactly one of 'output' and " +
                                              "'error' must be null");
       }
   }

   /**
    * Gets the result of the method invocation.
    * @return DataValue result, null in case of error
    */
   public DataValue getOutput() {
      return output;
   }

   /**
    * Gets the error of the method invocation.
    *
    * @return ErrorValue null in case of success
    */
   public ErrorValue getError() {
       return error;
   }

   /**
    * Determine whether the method execution was successful or not.
    *
    * @return true if method execution was successful, false otherwise
    */
   public boolean success() {
       // Success depends only on the error; when it is true, output is non-null.
       return getError() == null;
   }

   /**
    * Gets status of the method invocation.
    * @return Status
    */
   @Deprecated
   public Status getStatus() {
       return status;
   }

   /**
    * Sets result of method returning a non-error result
    *
    * @param output non-null result of the method invocation
    */
   private void setOutput(DataValue output) {
      this.output = output;
      // Success results share Status.OK.
      this.status = Status.OK;
   }

   /**
    * Sets result of method returning an error
    *
    * @param error non-null error result of the method invocation
    */
   private void setError(ErrorValue error) {
      this.error = error;
      // Each error result gets its own Status, so adding the error does not touch any other
      // result.
      this.status = new Status();
      status.addError(error);
   }

   /**
    * Builds a string representation of the method result.
    */
   @Override
   public String toString() {
      return "Output: " + output
             + "\nError: " + error
             + "\n( Status: " + status + " )";
   }

   /**
    * Creates a result for a method invocation returning non-error result.
    *
    * @param output
    *           non-null result
    */
   public static MethodResult newResult(DataValue output) {
       // Throws IllegalArgumentException if output is null.
       return new MethodResult(output, null);
   }

   /**
    * Creates a result for a method invocation returning error.
    *
    * @param error
    *           non-null result
    */
   public static MethodResult newErrorResult(ErrorValue error) {
       // Throws IllegalArgumentException if error is null.
       return new MethodResult(null, error);
   }
}
