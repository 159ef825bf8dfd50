/*
 * Keeps the cluster's daemon list from the DistributedConfig section and hands out pooled Thrift
 * DaemonCommands stubs for this host's daemon, the master, and all other daemons. configure or
 * reconfigure reads the section, registers a client pool per daemon with
 * DaemonCommandsClientPools, and sorts the daemons into self, master and others. The getters then
 * fetch stubs from those pools by host address and port. Every getter throws IllegalStateException
 * until configure has succeeded once. The daemon fields are rebuilt and read under mutex.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class DaemonClientStubManager implements Configurable {

    private static final Logger logger = CustomLogger.getLogger(DaemonClientStubManager.class);
    /**
     * Only the distributed section is requested from the configuration framework, so only changes
     * to it reach configure and reconfigure.
     */
    private final Set<Class<? extends IConfigSectionHandler>> configSections =
            Collections.singleton(DistributedConfig.class);
    /**
     * Created on the first getInstance call, which holds the class lock so only one instance is
     * built through it.
     */
    private static DaemonClientStubManager instance;
    private DaemonInfo selfDaemon;
    private List<DaemonInfo> otherDaemons;
    private DaemonInfo masterDaemon;
    /**
     * Set only after the first successful configure; reconfigure never clears it.
     */
    private boolean configured = false;

    /**
     * Guards selfDaemon, masterDaemon and otherDaemons while initClientPool replaces them and
     * while the getters read them.
     */
    private final Object mutex = new Object();
    private DistributedConfig currentDistributedConfig;

    public static synchronized DaemonClientStubManager getInstance() {
        if (instance == null) {
            instance = new DaemonClientStubManager();
        }
        return instance;
    }

    public DaemonCommands.Iface getSelfDaemonStub(long timeout) throws TException {
        if (!configured) {
          throw new IllegalStateException("DaemonClientStubManager has not been configured yet");
        }
        synchronized(mutex) {
          try {
            // Pools are looked up by host address and port; a NoSuchElementException from the
            // lookup is reported as the self daemon not being configured yet.
            return DaemonCommandsClientPools.getInstance().getClientStub(selfDaemon.getSocket().getAddress().getHostAddress(), selfDaemon.getSocket().getPort(), (int) timeout);
          } catch (NoSuchElementException e) {
            throw new IllegalStateException("DaemonClientStubsManager has not configured self daemon yet", e);
          }
        }
    }

    public List<DaemonCommands.Iface> getOtherDaemonStubs(long timeout) throws TException {
        if (!configured) {
          throw new IllegalStateException("DaemonClientStubManager has not been configured yet");
        }

        List<DaemonCommands.Iface> stubs;
        synchronized(mutex) {
          // A new list is built per call, so callers may modify it; CommonDistributedCalls appends
          // the self stub to it.
          stubs = new ArrayList<>(otherDaemons.size());
          for (DaemonInfo d : otherDaemons)
            stubs.add(DaemonCommandsClientPools.getInstance().getClientStub(d.getSocket().getAddress().getHostAddress(), d.getSocket().getPort(), (int)timeout));
        }
        return stubs;
    }

    /**
     * Works like the other overload but keeps only daemons whose token is in tokens; an empty set
     * yields an empty list.
     */
    public List<DaemonCommands.Iface> getOtherDaemonStubs(Set<String> tokens, long timeout) throws TException {
        if (!configured) {
          throw new IllegalStateException("DaemonClientStubManager has not been configured yet");
        }

        List<DaemonCommands.Iface> stubs;
        synchronized(mutex) {
          stubs = new ArrayList<>(otherDaemons.size());
          for (DaemonInfo d : otherDaemons)
            if (tokens.contains(d.getToken()))
              stubs.add(DaemonCommandsClientPools.getInstance().getClientStub(d.getSocket().getAddress().getHostAddress(), d.getSocket().getPort(), (int)timeout));
        }
        return stubs;
    }

    public DaemonCommands.Iface getMasterDaemonStub(long timeout) throws TException {
        if (!configured) {
          throw new IllegalStateException("DaemonClientStubManager has not been configured yet");
        }

        // masterDaemon stays null when the config named no master, so the call fails here instead
        // of passing null to the pool.
        if (masterDaemon == null) {
          throw new IllegalStateException("Master daemon has not been configured yet");
        }

        synchronized(mutex) {
          return DaemonCommandsClientPools.getInstance().getClientStub(masterDaemon.getSocket().getAddress().getHostAddress(), masterDaemon.getSocket().getPort(), (int)timeout);
        }
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // A missing section throws before configured is set. initClientPool also runs before the
        // flag is set, so if it throws, the getters stay unavailable.
        currentDistributedConfig = (DistributedConfig) ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
        if (currentDistributedConfig == null) {
          throw new MissingConfigurationException(DistributedConfig.class);
        }
        initClientPool();
        configured = true;
    }

    private void initClientPool() throws ConfigurationException {
      logger.info("Initializing daemon commands client pools.");
      synchronized(mutex) {
        this.selfDaemon = currentDistributedConfig.getDaemonForCurrentHost();
        try {
          // A DistributedConfigException does not fail configuration; the field is cleared, so
          // master stubs are unavailable until a later lookup succeeds.
          this.masterDaemon = currentDistributedConfig.getMasterDaemon();
        } catch (DistributedConfigException e) {
          this.masterDaemon = null;
        }
        this.otherDaemons = new ArrayList<> ();
        currentDistributedConfig.getDaemons().forEach(daemonInfo -> {
          // Self is found by equality with the daemon for the current host. Its pool is created
          // with the self flag and it is left out of otherDaemons, so a three-daemon config yields
          // two others.
          boolean isSelf = selfDaemon.equals(daemonInfo);
          DaemonCommandsClientPools.getInstance().create(
                  daemonInfo.getSocket().getAddress().getHostAddress(),
                  daemonInfo.getSocket().getPort(), isSelf);
          if (!isSelf)
            this.otherDaemons.add(daemonInfo);
        });
      }
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return this.configSections;
    }

    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
      // A dry run changes nothing and reports false.
      if (dryRun)
        return false;

      DistributedConfig distCfg = (DistributedConfig) ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
      // Without a distributed section the current pools and lists are kept; the method returns
      // false in every case.
      if (distCfg != null) {
        this.currentDistributedConfig = distCfg;
        initClientPool();
      }

      return false;
    }

}
