/*
 * Role record with an int id, a name and a label; setters check the strings against a 255 limit,
 * and equality and hashing use name and label only.
 */
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.database.commons.DataChecker;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserRoleDO {
	
	private int id;
	
	private String name;
	private String label;
	
	public UserRoleDO setId(int id) {
		this.id = id;
		return this;
	}
	
	public int getId() {
		return id;
	}
	
	public UserRoleDO setName(String name) {
		DataChecker.checkString(name, 255, "role name");
		
		this.name = name;
		return this;
	}
	
	public String getName() {
		return name;
	}
	
	public UserRoleDO setLabel(String label) {
		DataChecker.checkString(label, 255, "role label");
		
		this.label = label;
		return this;
	}
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two roles with the same name and label but different ids are equal here.
		if( obj == null || !(obj instanceof UserRoleDO)) {
			return false;
		}
		if( obj == this) {
			return true;
		}
		
		UserRoleDO another = (UserRoleDO)obj;
		return new EqualsBuilder().
				append(getName(), another.getName()).
				append(getLabel(), another.getLabel()).
				isEquals();
	}
	
	@Override
	public int hashCode() {
		// Same two fields as equals; seeds 7 and 31 are both odd, as HashCodeBuilder requires.
		return new HashCodeBuilder(7, 31).
				append(getName()).
				append(getLabel()).
				toHashCode();
	}
	
}
