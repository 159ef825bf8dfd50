/*
 * Holds the fixed description of one service: its internal and display names, a command split into
 * executable and arguments, the service names it covers, the error to report when startup fails,
 * and an optional class name that supplies an embedded instance. Equality and hashing cover every
 * field except the startup error.
 */
package com.vmware.loginsight.services;

import com.vmware.loginsight.commons.Errors;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/*
 * This is the internal metadata for each service inside STRATA. We look these things up to control services.
 */
public class StrataService
  {
  private final String internalName;
  private final String displayName;
  private final String cmdExecutable;
  private final String cmdArguments;
  private final List<ServiceName> serviceNames;
  private final Errors startupErr;
  private final String className;

  public StrataService(String internalName, String displayName, String cmdPrefix, String cmdSuffix, List<ServiceName> serviceNames, Errors err)
    {
    this(internalName, displayName, cmdPrefix, cmdSuffix, serviceNames, err, null);
    }
  
  public StrataService(String internalName, String displayName, String cmdPrefix, String cmdSuffix, List<ServiceName> serviceNames, Errors err, String className)
    {
    this.internalName = internalName;
    this.displayName = displayName;
    this.cmdExecutable = cmdPrefix;
    this.cmdArguments = cmdSuffix;
    this.serviceNames = serviceNames;
    this.startupErr = err;
    // A null class name is stored as empty, which getEmbeddedService treats as having no embedded
    // service.
    this.className = className == null ? "" : className;
    }

  public String getInternalName()
    {
    return internalName;
    }

  public String getDisplayName()
    {
    return displayName;
    }

  public List<ServiceName> getServiceNames()
    {
    return serviceNames;
    }

  public String getCmdExecutable()
    {
    return cmdExecutable;
    }

  public String getCmdArguments()
    {
    return cmdArguments;
    }
  
  public Errors getStartupError()
    {
    return startupErr;
    }
  
  public EmbeddedService getEmbeddedService() throws Exception {
    if(className.isEmpty()) throw new IllegalStateException("No embedded service: "+displayName);
    // Loads the class by name and calls its public no-argument getServiceInstance method with a
    // null target, so the method must be static, then casts the result; a missing class or method,
    // or a result of another type, ends in an exception.
    return (EmbeddedService) Class.forName(className).getMethod("getServiceInstance").invoke(null);
  }
  public String getClassName() { return className; }

  @Override
  public boolean equals(Object obj)
    {
    if (obj == null)
      return false;

    if (!(obj instanceof StrataService))
      return false;
    
    if (obj == this)
      return true;
    
    StrataService another = (StrataService) obj;
    // The startup error is left out of the comparison, so two services that differ only in it are
    // equal, and hashCode uses the same fields.
    return new EqualsBuilder()
            .append(internalName, another.internalName)
            .append(displayName, another.displayName)
            .append(cmdExecutable, another.cmdExecutable)
            .append(cmdArguments, another.cmdArguments)
            .append(serviceNames, another.serviceNames)
            .append(className, another.className)
            .isEquals();
    }

  @Override
  public int hashCode()
    {
    // Hashes the same fields as equals, with 13 as the seed and 31 as the multiplier.
    return new HashCodeBuilder(13, 31).
            append(internalName).
            append(displayName).
            append(cmdExecutable).
            append(cmdArguments).
            append(serviceNames).
            append(className).
            toHashCode();
    }

  @Override
  public String toString()
    {
    return internalName;
    }
  }
