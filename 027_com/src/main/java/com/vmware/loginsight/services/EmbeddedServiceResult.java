/*
 * Immutable outcome of starting or stopping an embedded service; a null error message becomes
 * empty.
 */
package com.vmware.loginsight.services;

public class EmbeddedServiceResult
  {
  public final boolean OK;
  public final String errorMessage;
  
  public EmbeddedServiceResult(boolean OK, String errorMessage)
    {
    this.OK = OK;
    this.errorMessage = errorMessage == null ? "" : errorMessage;
    }
  
  public EmbeddedServiceResult(boolean OK)
    { 
    this(OK, "");
    }
  }
