/*
 * Holds one saved query owned by a user, made of a name, chart and message query strings, and info
 * and options text, while the UserContentDO parent keeps the id and owner. Each setter returns the
 * object, so values can be chained in one expression, and equality and hashing compare content.
 */
package com.vmware.loginsight.database.dao;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BookmarkedQueryDO extends UserContentDO
{
	private String name;
	private String chartQuery;
	private String messageQuery;
	private String info;
	private String options;


	/**
	 * Overridden only to narrow the return type, so a chain such as setId(5).setName("x") keeps
	 * access to this class's setters.
	 */
	@Override
	public BookmarkedQueryDO setId(int paramId)
	{
		return (BookmarkedQueryDO) super.setId(paramId);
	}


	public BookmarkedQueryDO setName(String name)
	{
		this.name = name;
		return this;
	}


	public String getName()
	{
		return name;
	}


	public BookmarkedQueryDO setChartQuery(String chartQuery)
	{
		this.chartQuery = chartQuery;
		return this;
	}


	public String getChartQuery()
	{
		return chartQuery;
	}


	@Override
	public BookmarkedQueryDO setOwner(UserDO user)
	{
		return (BookmarkedQueryDO) super.setOwner(user);
	}


	public String getMessageQuery()
	{
		return messageQuery;
	}


	public BookmarkedQueryDO setMessageQuery(String messageQuery)
	{
		this.messageQuery = messageQuery;
		return this;
	}


	public String getInfo()
	{
		return info;
	}


	public BookmarkedQueryDO setInfo(String info)
	{
		this.info = info;
		return this;
	}


	public String getOptions()
	{
		return options;
	}


	public BookmarkedQueryDO setOptions(String options)
	{
		this.options = options;
		return this;
	}


	@Override
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof BookmarkedQueryDO))
			return false;

		if (other == this)
			return true;

		// Compares the five text fields and the owner but not the id, so two stored rows with
		// different ids and identical content are equal.
		BookmarkedQueryDO rhs = (BookmarkedQueryDO) other;
		return new EqualsBuilder().append(getName(), rhs.getName()).append(getChartQuery(), rhs.getChartQuery())
				.append(getMessageQuery(), rhs.getMessageQuery()).append(getInfo(), rhs.getInfo())
				.append(getOptions(), rhs.getOptions()).append(getOwner(), rhs.getOwner()).isEquals();
	}


	@Override
	public int hashCode()
	{
		// Hashes the same fields as equals and leaves out the id, so equal objects hash alike;
		// HashCodeBuilder requires both seeds to be odd and non-zero.
		return new HashCodeBuilder(11, 31).append(getName()).append(getChartQuery()).append(getMessageQuery())
				.append(getInfo()).append(getOptions()).append(getOwner()).toHashCode();
	}

}
