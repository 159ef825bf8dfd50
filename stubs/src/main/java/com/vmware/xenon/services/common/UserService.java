// Stand-in for the Xenon service framework's UserService (the framework is not on Maven Central): the
// state of a user.
package com.vmware.xenon.services.common;

import com.vmware.xenon.common.ServiceDocument;

import java.util.Set;

public class UserService {

    public static class UserState extends ServiceDocument {
        public static final String FIELD_NAME_EMAIL = "email";

        public String email;
        public Set<String> userGroupLinks;
    }
}
