package com.vmware.loginsight.services;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.executor.IProcessObserver;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * An embedded service is directly run in the daemon process as opposed to something being
 * a process in itself.
 * Note that all service have start() and stop() methods which we call to start and stop
 * the service.
 */
public abstract class EmbeddedService implements Configurable, UpgradableService
  {
  private static final Logger logger = CustomLogger.getLogger(EmbeddedService.class);
  
  /** Name of the service */
  public final String name;
  protected final ConfigurationHolder configurationHolder;
  
  /**
   * Guards the started flag, so start and stop never run at the same time.
   */
  private final Object mutex = new Object();
  
  private volatile boolean started;

  protected EmbeddedService(String name)
    {
    this.name = name;
    this.started = false;
    
    this.configurationHolder = new ConfigurationHolder();
    }

  @Override
  public void configure(Collection<IConfigSectionHandler> configurations)
      throws ConfigurationException {
    configurationHolder.configure(configurations);
    // The holder is configured first, so configureItself sees the new sections.
    configureItself();
  }

  /**
   * Applies the current configuration to the service itself.
   * @throws ConfigurationException
   */
  protected abstract void configureItself() throws ConfigurationException;
  
  @Override
  public boolean reconfigure(Collection<IConfigSectionHandler> current, boolean dryRun)
      throws ConfigurationException {
    // An empty collection changes nothing: no restart is requested and nothing is logged.
    if(current.isEmpty()) return false;
    
    logger.debug("reconfigure begin");
    // First reconfigure itself, so that we know if it wants restart
    boolean needRestart = reconfigureItself(current,dryRun);
    // Then reconfigure configurationHolder, since the new configuration must take in to effect
    // when we restart.
    needRestart |= configurationHolder.reconfigure(current,dryRun);
    
    // Dry runs and restarts log no success message. Only a change applied in place is reported as
    // done. The |= above is not short-circuit, so the holder is reconfigured even after
    // reconfigureItself has asked for a restart.
    if(dryRun || needRestart) {
      if(needRestart) logger.info("Service "+name+" requires a restart to make configuration changes take effect.");
    } else {
      logger.info("Service "+name+" has been reconfigured successfully");
    }
    logger.debug("reconfigure end");
    return needRestart;
  }
  
  @Override
  public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
    return configurationHolder.sectionsInterestedIn();
  }

  /**
   * By default a restart is needed if any of the given section handlers is one
   * that the service itself is interested in.
   * 
   * @param current
   * @param dryRun
   * @return if restart needed
   * @throws ConfigurationException
   */
  protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun)
      throws ConfigurationException {
    // Only the exact handler class counts, so a subclass of an interested handler does not force a
    // restart.
    Set<Class<? extends IConfigSectionHandler>> interested = configurationHolder.sectionsInterestedByItself();
    for(IConfigSectionHandler c : current) {
      if(interested.contains(c.getClass())) return true;
    }
    return false;
  }

  /** Start this service.
   * @return the outcome of the start attempt
   */
  public EmbeddedServiceResult startService(ServiceRegistryClient registry)
    {
    synchronized (mutex)
      {
      // started is checked and set under the same lock, so two concurrent calls cannot both start
      // the service.
      if (started)
        {
        return new EmbeddedServiceResult(false, "Service " + name + " already started");
        }

      try
        {
        // If start throws, started stays false and a later startService call tries again.
        start(registry);
        }
      catch (Exception e)
        {
        logger.error("Error when starting service " + name, e);
        String msg = e.getMessage();
        // An exception with an empty message falls back to toString, so the result never has a
        // blank reason.
        if (StringUtils.empty(msg)) {
          msg = e.toString();
          }
        return new EmbeddedServiceResult(false, msg);
        }

      started = true;
      return new EmbeddedServiceResult(true);
      }
    }
  
  public EmbeddedServiceResult stopService(ServiceRegistryClient registry)
    {
    synchronized(mutex)
      {
      if (!started)
        {
        return new EmbeddedServiceResult(false, "Service " + name + " is not running");
        }

      try
        {
        // A failed stop leaves started true, so stopService can be retried. The message then reads
        // "null" when the exception has none.
        stop(registry);
        }
      catch (Exception e)
        {
        return new EmbeddedServiceResult(false, "Service " + name + " did not cleanly stop: " + e.getMessage());
        }

      started = false;
      return new EmbeddedServiceResult(true);
      }
    }

  /**
   * Called while holding mutex.
   *
   * @param registry
   * @throws Exception
   */
  protected abstract void start(ServiceRegistryClient registry) throws Exception;
  protected abstract void stop(ServiceRegistryClient registry) throws Exception;
  
  // Not all embedded services need this...
  public void unbootstrap()
    {
    // The default only logs. Subclasses that hold connections override this.
    logger.info(String.format("Disconnecting embedded service: %s", name));
    }

  /* ========== UpgradableService ========== */
  public boolean isStarted()
    {
    return started;
    }

  /**
   * The upgrade hooks do nothing by default.
   */
  @Override
  public void approveUpgrade(String version) throws Exception
    {
    }
  
  public void snapshot(String version, File snapshotDir, File scriptDir) throws Exception
    {
    }

  @Override
  public void beginUpgrade(String version) throws Exception
    {
    }
  
  @Override
  public void completeUpgrade(String version) throws Exception
    {
    }

  @Override
  public void verifyUpgrade(String version) throws Exception
    {
    }

  public void registerFailureObserver(IProcessObserver observer)
    {
    }
  }
