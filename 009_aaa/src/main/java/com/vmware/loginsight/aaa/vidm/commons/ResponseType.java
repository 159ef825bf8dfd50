/*
 * Groups the Jackson-bound reply types of the identity manager's REST and SCIM calls as static
 * nested classes, each annotated to ignore unknown keys. A caller deserialises a body into one of
 * them and then calls its validate method. That method passes one presence test to require, which
 * throws ValidationException naming the body when the test fails. The search replies wrap lists of
 * UserResource or GroupResource, each of which carries the workspace extension block keyed by its
 * SCIM schema URN.
 */
package com.vmware.loginsight.aaa.vidm.commons;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.commons.StringUtils;

import java.util.List;

/**
 * Bodies of the identity manager's REST and SCIM replies. Each validate method throws
 * ValidationException when a field the caller relies on is missing.
 */
public final class ResponseType {

  /**
   * Key of the workspace extension object inside SCIM users and groups, shared by both resource
   * types.
   */
  private static final String WORKSPACE_EXTENSION = "urn:scim:schemas:extension:workspace:1.0";

  private ResponseType() {
  }

  /**
   * Takes an already computed test so each validate method stays one line; the message names the
   * body, not which field was missing.
   */
  private static void require(boolean present, String what) throws ValidationException {
    if (!present) {
      throw new ValidationException("Missing required field(s) in " + what + ".");
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class LoginResponse {
    public String sessionToken;

    public String getSessionToken() {
      return sessionToken;
    }

    public void validateLoginResponse() throws ValidationException {
      require(StringUtils.notEmpty(sessionToken), "login response body");
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class AccessTokenResponse {
    @JsonProperty("access_token")
    public String accessToken;

    public String getAccessToken() {
      return accessToken;
    }

    public void validateAccessTokenResponse() throws ValidationException {
      require(StringUtils.notEmpty(accessToken), "access token response body");
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class AccessTokenSubResponse {
    public String sub;

    public String getSub() {
      return sub;
    }

    public void validateAccessTokenSubResponse() throws ValidationException {
      require(StringUtils.notEmpty(sub), "access token subject");
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Workspace {
    public String domain;
    /**
     * userPrincipalName is not checked by any validate method here.
     */
    public String userPrincipalName;

    public String getDomain() {
      return domain;
    }

    public String getUserPrincipalName() {
      return userPrincipalName;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class UserResource {
    public String id;
    public String userName;
    public List<Email> emails;
    public List<Group> groups;
    @JsonProperty(WORKSPACE_EXTENSION)
    public Workspace workspace;

    public String getUserName() {
      return userName;
    }

    public List<Email> getEmails() {
      return emails;
    }

    public List<Group> getGroups() {
      return groups;
    }

    public Workspace getWorkspace() {
      return workspace;
    }

    public void validateUserResource() throws ValidationException {
      // Name, groups and workspace must be present, but emails are not checked and may still be
      // null after this passes; an empty groups list passes.
      require(StringUtils.notEmpty(userName) && groups != null && workspace != null, "user resource");
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Email {
      public String value;

      public String getValue() {
        return value;
      }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Group {
      public String value;
      public String display;

      public String getValue() {
        return value;
      }

      public String getDisplay() {
        return display;
      }
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class UserInfoResponse {
    public int totalResults;
    @JsonProperty("Resources")
    public List<UserResource> resources;

    public int getTotalResults() {
      return totalResults;
    }

    public List<UserResource> getResources() {
      return resources;
    }

    public void validateUserInfoResponse() throws ValidationException {
      // A zero totalResults passes even with a null list, so callers must handle null resources
      // when nothing matched; totalResults 3 with no Resources key fails.
      require(totalResults == 0 || resources != null, "user search response body");
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class GroupResource {
    public String id;
    public String displayName;
    @JsonProperty(WORKSPACE_EXTENSION)
    public Workspace workspace;

    public String getDisplayName() {
      return displayName;
    }

    /**
     * Returns null instead of throwing when the workspace block is absent, so it can be called
     * before validation.
     */
    public String getDomain() {
      return workspace == null ? null : workspace.getDomain();
    }

    public void validateGroupResource() throws ValidationException {
      // The workspace block must be present, but its domain value is not checked.
      require(StringUtils.notEmpty(displayName) && workspace != null, "group resource");
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class GroupInfoResponse {
    public int totalResults;
    @JsonProperty("Resources")
    public List<GroupResource> resources;

    public int getTotalResults() {
      return totalResults;
    }

    public List<GroupResource> getResources() {
      return resources;
    }

    public void validateGroupInfoResponse() throws ValidationException {
      // Same rule as the user search: only a nonzero count demands the list, and the resources in
      // it are not validated here.
      require(totalResults == 0 || resources != null, "group search response body");
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class VersionInfoResponse {
    public String version;
    public String buildNumber;

    public String getVersion() {
      return version;
    }

    public String getBuildNumber() {
      return buildNumber;
    }

    public void validateVersionInfoResponse() throws ValidationException {
      // buildNumber is optional; only version must be non-empty.
      require(StringUtils.notEmpty(version), "version response body");
    }
  }
}
