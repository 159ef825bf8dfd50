package com.vmware.loginsight.api.providers.deployment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

/**
 * Body of a standalone deployment: the first user, whose name must be the default admin's, and
 * the password and email that user gets.
 */
public class DeployMasterRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The user is required; when present, its name and password are required and the email, if
     * given, must be one.
     */
    @JsonIgnore
    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors().requiredOf("user", User.class, true).validate(this);
        if (vErrors.hasErrors()) {
            return vErrors;
        }
        return new ValidationErrors()
                .requiredOf("userName", String.class, true)
                .password("password", true, false, false)
                .email("email", false)
                .validate(user);
    }

    public static class User implements Serializable {
        private static final long serialVersionUID = 1L;

        private String userName;
        private String password;
        private String email;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
