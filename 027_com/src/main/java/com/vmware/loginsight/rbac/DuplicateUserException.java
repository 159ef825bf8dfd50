package com.vmware.loginsight.rbac;

/**
 * This exception indicates there is already a user with the same user name.
 */
public class DuplicateUserException extends RBACException {
   /**
    * Creates a new instance of {@link DuplicateUserException}.
    *
    * @param message The exception message.
    */
   public DuplicateUserException(String message) {
      // Carries only the message. Nothing else identifies the duplicate user.
      super(message);
   }
}
