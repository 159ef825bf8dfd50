/*
 * Defines a named role with a display label, two predefined roles and an empty placeholder role,
 * and maps authentication outcomes onto the predefined roles. Equality and hashing compare name
 * and label, so an equal role built elsewhere matches the constants.
 */
package com.vmware.loginsight.commons.db.data;

import com.vmware.loginsight.commons.enums.AuthenticationResult;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserRole implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final String ADMIN_ROLE_NAME = "admin";

  public static final UserRole ADMIN_USER = new UserRole(ADMIN_ROLE_NAME, "Admin");
  public static final UserRole NORMAL_USER = new UserRole("user", "Normal User");
  /**
   * Both name and label are "", so it equals any other role created with the no-argument
   * constructor.
   */
  public static final UserRole NON_USER = new UserRole();

  public static final UserRole[] PREDEFINED_ROLES = new UserRole[] { ADMIN_USER, NORMAL_USER};

  private String name;
  private String label;

  public static UserRole fromAuthenticationResult(AuthenticationResult status)
  {
    // Returns null for null, FAIL and any outcome other than the two success values.
    if (status == null || AuthenticationResult.FAIL.equals(status))
      return null;
    if (AuthenticationResult.SUCCESS_AS_ADMIN_USER.equals(status))
      return ADMIN_USER;
    if (AuthenticationResult.SUCCESS_AS_NORMAL_USER.equals(status))
      return NORMAL_USER;
    return null;
  }

  public UserRole()
  {
    this("", "");
  }

  public UserRole(String name, String label)
  {
    this.name = name;
    this.label = label;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getLabel()
  {
    return label;
  }

  public boolean getAllowsWebservices() {
    // Compared by value, so any role named "admin" and labelled "Admin" qualifies, not only the
    // constant instance.
    return this.equals(ADMIN_USER);
  }
  
  @Override
  public String toString()
  {
    return name;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null || !(obj instanceof UserRole))
      return false;
    // Identity shortcut placed after the type check; EqualsBuilder then compares name and label,
    // treating two nulls as equal.
    if (obj == this)
      return true;
    UserRole another = (UserRole)obj;
    return new EqualsBuilder().
      append(this.name, another.name).
      append(this.label, another.label).
      isEquals();
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder(11, 31).
      append(name).
      append(label).
      toHashCode();
  }
}
