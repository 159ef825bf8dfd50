/*
 * Holds one webhook's settings on top of the id and owner kept by UserContentDO, with setters that
 * return the object so calls can be chained. The equals and hashCode methods compare only the five
 * webhook fields, so two webhooks that differ only in id or owner count as equal.
 */
package com.vmware.loginsight.database.dao;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WebhookDO extends UserContentDO
{

  private String destinationApp;
  
  private String contentType;
  
  private String payload;
  
  private String name;
  
  private boolean sendIndividualLogs;
  
  public String getDestinationApp()
  {
    return destinationApp;
  }

  public WebhookDO setDestinationApp(String destinationApp)
  {
    this.destinationApp = destinationApp;
    return this;
  }

  /**
   * The type accessors read and write the contentType field.
   */
  public String getType()
  {
    return contentType;
  }

  public WebhookDO setType(String type)
  {
    this.contentType = type;
    return this;
  }

  public String getPayload()
  {
    return payload;
  }

  public WebhookDO setPayload(String payload)
  {
    this.payload = payload;
    return this;
  }

  public String getName()
  {
    return name;
  }

  public WebhookDO setName(String name)
  {
    this.name = name;
    return this;
  }

  public boolean isSendIndividualLogs()
  {
    return sendIndividualLogs;
  }

  /**
   * Returns void, unlike the other setters, so it cannot sit inside a chain.
   */
  public void setSendIndividualLogs( boolean sendIndividualLogs )
  {
    this.sendIndividualLogs = sendIndividualLogs;
  }

  /**
   * Narrows the return type to WebhookDO so a chain that sets the id can go on to call webhook
   * setters.
   */
  @Override
  public WebhookDO setId(int id)
  {
    super.setId(id);
    return this;
  }

  @Override
  public WebhookDO setOwner(UserDO owner)
  {
    super.setOwner(owner);
    return this;
  }
  
  @Override
  public boolean equals( Object obj )
  {
    if( obj != null && obj instanceof WebhookDO )
    {
      if( obj == this )
      {
        return true;
      }
      WebhookDO another = ( WebhookDO )obj;
      return new EqualsBuilder()
        .append( getDestinationApp(), another.getDestinationApp() )
        .append( getPayload(), another.getPayload() )
        .append( getType(), another.getType() )
        .append( getName(), another.getName() )
        .append( isSendIndividualLogs(), another.isSendIndividualLogs() )
        .isEquals();
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Hashes the same fields as equals, so objects that are equal always get the same hash.
    return new HashCodeBuilder(7, 31)
      .append( getDestinationApp() )
      .append( getPayload() )
      .append( getType() )
      .append( getName() )
      .append( isSendIndividualLogs() )
      .toHashCode();
  }
}
