/*
 * Holds process-wide static hooks that the health checks read: a distributed-config supplier, a
 * ping-period supplier and an HTTP port supplier, plus two small JSON and reachability helpers.
 * Each hook is empty until its setter installs a supplier. Getters call the supplier on every
 * read, so checks see current values rather than a copy taken when the supplier was set. With no
 * supplier, the integer getters return defaults and the config getters return empty.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.functional.Try;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.distributed.DaemonInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public class CheckUtils {

    private static Optional<Supplier<DistributedConfig>> dcSupplier = Optional.empty();
    private static Optional<Supplier<Integer>> clusterTCPPingSecondsSupplier = Optional.empty();
    private static Optional<Supplier<Integer>> httpPortSupplier = Optional.empty();

    /**
     * Wraps msg in a one-field JSON object, e.g. "ok" gives {"result":"ok"}; msg is inserted
     * verbatim.
     */
    public static String simpleJsonResult(String msg) {
        return String.format("{\"result\":\"%s\"}", msg);
    }

    /**
     * Adds every given handler class to a ConfigSections set and lets ConfigReader build the
     * handlers from it.
     */
    public static List<IConfigSectionHandler> loadSections(List<Class<? extends IConfigSectionHandler>> classes) throws Exception {
        ConfigReader.ConfigSections potential = new ConfigReader.ConfigSections();
        classes.forEach(potential::add);
        return ConfigReader.getConfigSections(potential);
    }

    /**
     * Returns false both when the name cannot be resolved and when the probe throws, so callers
     * cannot tell these cases from an unreachable host.
     */
    public static boolean testReachability(String host, int timeout) {
        boolean reachable = false;
        try {
            InetAddress ia = InetAddress.getByName(host);
            reachable = ia.isReachable(timeout);
        }  catch (UnknownHostException e){
            return false;
        }  catch (IOException e){
            return false;
        }

        return reachable;
    }

    public static Optional<DistributedConfig> getCurrentDistributedConfig() {
        return dcSupplier.map(Supplier::get);
    }

    public static void setDistributedConfigSupplier(Supplier<DistributedConfig> supplier) {
        Objects.requireNonNull(supplier, "Distributed config supplier cannot be null");
        dcSupplier = Optional.of(supplier);
    }

    /**
     * A failure while reading the peers, like a missing supplier, yields an empty list instead of
     * an exception.
     */
    public static List<DaemonInfo> getPeerDaemons() {
        return dcSupplier
                .map(s -> Try.ofFailurable(() -> s.get().getPeerDaemons()))
                .flatMap(Try::toOptional)
                .orElse(Collections.emptyList());
    }

    /**
     * Empty when no supplier is set; ClusterPingCheck turns that into a failed check.
     */
    public static Optional<Boolean> isStandalone() {
        return dcSupplier.map(s -> ! s.get().getIsDistributedMode());
    }

    public static void setClusterTCPPingPeriodSecondsSupplier(Supplier<Integer> supplier) {
        Objects.requireNonNull(supplier, "clusterTCPPingPeriodSeconds supplier cannot be null");
        clusterTCPPingSecondsSupplier = Optional.of(supplier);
    }

    /**
     * Falls back to 120 seconds when no supplier has been installed.
     */
    public static int getClusterTCPPingPeriodSeconds() {
        return clusterTCPPingSecondsSupplier
                .map(Supplier::get)
                .orElse(120);
    }

    public static void setHTTPPortSupplier(Supplier<Integer> sup) {
        Objects.requireNonNull(sup, "supplier cannot be null");
        httpPortSupplier = Optional.of(sup);
    }

    /**
     * Falls back to port 80 when no supplier has been installed.
     */
    public static int getHTTPPort() {
        return httpPortSupplier
                .map(Supplier::get)
                .orElse(80);
    }
}
