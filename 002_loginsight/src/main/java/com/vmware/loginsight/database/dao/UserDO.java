/*
 * Mutable user record with fluent setters; string setters pass each value through DataChecker with
 * a limit of 255 before storing it, and equality and hashing cover every field except id.
 */
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.database.commons.DataChecker;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserDO {
	/**
	 * id takes no part in equals or hashCode, so two records differing only in id compare equal.
	 */
	private int    id;
	private String name;
	private UserRoleDO role;
	private String password;
	private String email;
	private String salt;
	/**
	 * Boxed Integer, so it may be null; no DataChecker check applies to it.
	 */
	private Integer    authMethod;
	private String domain;
	private String upn;
	
	public UserDO setId(int id) {
		this.id = id;
		return this;
	}
	
	public int getId() {
		return id;
	}
	
	public UserDO setName(String name) {
		// Name alone is also run through checkStringNotEmpty; both checks run before assignment,
		// so if one throws the old name stays.
		DataChecker.checkString(name, 255, "user name");
		DataChecker.checkStringNotEmpty(name, "user name");
	
		this.name = name;
		return this;
	}
		
	public String getName() {
		return name;
	}
	
	public UserDO setRole(UserRoleDO role) {
		this.role = role;
		return this;
	}
		
	public UserRoleDO getRole() {
		return role;
	}
	
	public UserDO setPassword(String password) {
		DataChecker.checkString(password, 255,"password");
		this.password = password;
		return this;
	}
	
	public String getPassword() {
		return password;
	}
	
	public UserDO setEmail(String email) {
		DataChecker.checkString(email, 255, "email");
		this.email = email;
		return this;
	}
	
	public String getEmail() {
		return email;
	}
	
	public UserDO setSalt(String salt) {
		DataChecker.checkString(salt, 255, "salt");
		this.salt = salt;
		return this;
	}
	
	public String getSalt() {
		return salt;
	}
	
	public UserDO setAuthMethod(Integer auth) {
		this.authMethod = auth;
		return this;
	}
	
	public Integer getAuthMethod() {
		return authMethod;
	}
	
	public UserDO setDomain(String domain) {
		DataChecker.checkString(domain, 255, "domain");
		this.domain = domain;
		return this;
	}
	public String getDomain() {
		return domain;
	}

	public String getUpn() {
		return upn;
	}

	public UserDO setUpn(String upn) {
		DataChecker.checkString(upn,255, "upn");
		this.upn = upn;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof UserDO)) {
			return false;
		}
		if(obj == this) {
			return true;
		}
		
		UserDO another = (UserDO)obj;
		// Role is compared with UserRoleDO.equals, which looks only at name and label, so role ids
		// do not matter here either.
		return new EqualsBuilder().
				append(getName(), another.getName()).
				append(getRole(), another.getRole()).
				append(getPassword(), another.getPassword()).
				append(getEmail(), another.getEmail()).
				append(getSalt(), another.getSalt()).
				append(getAuthMethod(), another.getAuthMethod()).
				append(getDomain(), another.getDomain()).
				append(getUpn(), another.getUpn()).
				isEquals();
	}
	
	@Override
	public int hashCode() {
		// Uses the same eight fields as equals, keeping equal records at equal hash codes;
		// HashCodeBuilder needs both seeds odd, as 11 and 31 are.
		return new HashCodeBuilder(11, 31).
				append(getName()).
				append(getRole()).
				append(getPassword()).
				append(getEmail()).
				append(getSalt()).
				append(getAuthMethod()).
				append(getDomain()).
				append(getUpn()).
				toHashCode();
	}
	
}
