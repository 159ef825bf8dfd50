/*
 * Abstract base holding an int id and an owning UserDO; both setters return this for chaining,
 * typed as UserContentDO.
 */
package com.vmware.loginsight.database.dao;

abstract public class UserContentDO {
		
	private int id;

	private UserDO owner;

	
	public int getId() {
		return id;
	}
	
	public UserDO getOwner() {
		return owner;
	}
	
	public UserContentDO setOwner(UserDO user) {
		this.owner = user;
		return this;
	}

	public UserContentDO setId(int id) {
		this.id = id;
		return this;
	}
	
}
