/*
 * Collects host and process health readings for a monitor: the Java virtual machine's start time,
 * network addressing and per-interface counters, disk usage for the data locations, archive
 * storage usage (a local directory or a temporarily mounted NFS export), CPU, memory, disk IO and
 * garbage-collector counters, and per-process CPU and memory. Most readings come from the OSHI
 * library, with a new oshi.SystemInfo built on each call, so nothing is cached between calls.
 * Logical-volume lookups run a shell pipeline through executeCommand. Storage collection has two
 * steps: setMountAndDevice resolves each location's mount by longest prefix, then
 * updateDiskPartition fills in sizes for entries that found a mount. ProcessInfo keeps its two
 * meters and updates them in place.
 */
package com.vmware.loginsight.health.util;

import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.SystemUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.health.protocol.ArchivePartitionInfo;
import com.vmware.loginsight.health.protocol.CpuMeter;
import com.vmware.loginsight.health.protocol.CpuProcessInfo;
import com.vmware.loginsight.health.protocol.DiskPartitionInfo;
import com.vmware.loginsight.health.protocol.GcMeter;
import com.vmware.loginsight.health.protocol.IoMeter;
import com.vmware.loginsight.health.protocol.MemoryMeter;
import com.vmware.loginsight.health.protocol.MemoryProcessInfo;
import com.vmware.loginsight.health.protocol.NetworkInfo;
import com.vmware.loginsight.health.protocol.StorageInfo;
import com.vmware.loginsight.health.protocol.SystemInfo;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.hardware.VirtualMemory;
import oshi.software.os.FileSystem;
import oshi.software.os.NetworkParams;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public class HealthMonitorUtil {

    private HealthMonitorUtil() {
    }

    private static final Logger logger = CustomLogger.getLogger(HealthMonitorUtil.class);
    /**
     * Shell used by executeAndParseLvmCommand to run a pipeline with -c.
     */
    private static final String SHELL = "/bin/bash";
    /**
     * Milliseconds slept between the two tick samples in getCurrentCpuUsage.
     */
    private static final int POLL_INTERVAL = 100;

    /**
     * Constant used when there's an error to obtain a value
     */
    public static final int UNKNOWN = -1;

    public static SystemInfo getSystemInfo() {
        SystemInfo info = new SystemInfo();
        // This is the start time of this Java virtual machine in milliseconds since the epoch, not
        // the host's boot time.
        long systemStartTimestamp = ManagementFactory.getRuntimeMXBean().getStartTime();
        info.setSystemStartTimestamp(systemStartTimestamp);
        return info;
    }

    /**
     * Addressing comes from executeAndParseNetworkCommand. Each interface that has sent or
     * received at least one packet then adds one string, "name:" followed by its description.
     * Because the interfaces pass through a HashSet, the list order is unspecified.
     */
    public static NetworkInfo getNetworkInfo() throws IOException {
        NetworkInfo info = executeAndParseNetworkCommand();
        List<String> netIFStats = new ArrayList<>();
        HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
        Set<NetworkIF> uniqNetIfNames = new HashSet<>(hal.getNetworkIFs());
        for (NetworkIF net : uniqNetIfNames) {
            // Interfaces with no traffic in either direction, such as unused ones, are left out.
            if (net.getPacketsRecv() <= 0 && net.getPacketsSent() <= 0) {
                continue;
            }
            // The interface's toString spans several lines, so newlines become spaces and each
            // interface fits in one list element.
            netIFStats.add(net.getName() + ":" + net.toString().replaceAll("\\n", " "));
        }
        info.setNetIFStats(netIFStats);
        return info;
    }

    /**
     * collect local disk partitions usage info for index and other locations
     *
     * @return StorageInfo
     */
    public static StorageInfo getStorageInfo() {
        // One DiskPartitionInfo is created per entry of LOCATION_LIST, in the same order, holding
        // only the data location at first.
        List<DiskPartitionInfo> indexPartitionInfos = new ArrayList<>();
        // set necessary data location for index partition info
        for (String dataLocation : IInstallationNames.LOCATION_LIST) {
            DiskPartitionInfo diskPartitionInfo = new DiskPartitionInfo();
            diskPartitionInfo.setDataLocation(dataLocation);
            indexPartitionInfos.add(diskPartitionInfo);
        }
        // This step must run before updateDiskPartition, which fills in only the entries that have
        // a mount. Locations with no matching mount keep unset sizes.
        setMountAndDevice(indexPartitionInfos);
        StorageInfo storageInfo = new StorageInfo();
        // set index partition
        storageInfo.setDiskPartitions(indexPartitionInfos);
        updateDiskPartition(indexPartitionInfos);
        return storageInfo;
    }

    /**
     * Runs the command and captures stdout and stderr in memory. It returns stdout whatever the
     * exit code, and failures are only logged. An empty command only produces a warning, and
     * execution is still attempted, so callers must parse output that may be empty or partial.
     */
    public static String executeCommand(MaskedCommand commands) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             PrintStream outPrinter = new PrintStream(out);
             ByteArrayOutputStream err = new ByteArrayOutputStream();
             PrintStream errPrinter = new PrintStream(err)) {
            ProcessExecutor pe = new ProcessExecutor(outPrinter, errPrinter, commands);

            //check non empty list for commands
            if (commands.isEmpty()) {
                logger.warn("The commands list is empty");
            }

            // The starting value of -1 means that a NullPointerException caught from
            // startProcessAndWait leaves a nonzero code, and the run is then logged like a failed
            // one.
            int exitCode = -1;
            try {
                exitCode = pe.startProcessAndWait();
            } catch (NullPointerException e) {
                logger.error("Unexpected NullPointerException seen while executing the commands." + e.getMessage(), e);
            }
            // A daemon-shutdown code is logged at info level instead of as an error, but the
            // caller still gets whatever stdout was captured.
            if (exitCode == Errors.DAEMON_SHUTTING_DOWN.getCmdLineReturnCode()) {
                logger.info("DAEMON is shutting down, skipped execution of command '" + commands + "' stdout='"
                        + out.toString().trim() + "' stderr='" + err.toString().trim() + "'");
                return out.toString();
            } else if (exitCode != 0) {
                logger.error("Fail to run '" + commands + "' exitCode=" + exitCode + " stdout='"
                        + out.toString().trim() + "' stderr='" + err.toString().trim());
            }
            return out.toString();
        }
    }

    /**
     * collect the addresses, netmasks and default gateways of the default eth interface
     * and the DNS servers of the system
     */
    protected static NetworkInfo executeAndParseNetworkCommand() {
        // Addresses are filled in when an interface named eth plus one digit exists. Otherwise
        // only DNS is set. The addresses themselves come from NetUtils, not from that interface
        // object.
        HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
        // get network params
        NetworkParams networkParams = new oshi.SystemInfo().getOperatingSystem().getNetworkParams();
        NetworkInfo networkInfo = new NetworkInfo();
        // get eth interface
        if (getDefaultNetworkInterface(hal.getNetworkIFs()) != null) {
            // network interface ip v4 info
            String ipV4 = NetUtils.findIPv4Address().orElse("");
            networkInfo.setIp4Address(ipV4);
            // set netMask of ipV4
            networkInfo.setNetmask(extractSubnet(ipV4));
            // set ipV4 gateway
            networkInfo.setDefaultGateway(networkParams.getIpv4DefaultGateway());
            // network interface ip v6 info
            String ipV6 = NetUtils.findIPv6Address().orElse("");
            networkInfo.setIp6Address(ipV6);
            // set netMask of ipV6
            networkInfo.setNetmask6(extractSubnet(ipV6));
            // set ipV6 gateway
            networkInfo.setDefaultGateway6(!ipV6.isEmpty() ? networkParams.getIpv6DefaultGateway() : "");
        }
        // Arrays.toString gives "[dns1, dns2]". Removing the commas and brackets leaves "dns1
        // dns2", one space-separated string. No servers gives an empty string.
        networkInfo.setDns(Arrays.toString(networkParams.getDnsServers()).replace(",", "")
                .replace("[", "").replace("]", ""));
        return networkInfo;
    }

    private static NetworkIF getDefaultNetworkInterface(List<NetworkIF> networkIFS) {
        // The pattern matches eth0 through eth9 only, so eth10 does not qualify. The first match
        // in OSHI's order wins, and null means there is none.
        return networkIFS.stream().filter(net -> net.getName().matches("^eth[0-9]$")).findFirst().orElse(null);
    }

    /**
     * Any exception, for example from an empty address, gives an empty string, so one bad address
     * does not stop the rest of the network collection.
     */
    private static String extractSubnet(String ipAddr) {
        try {
            return NetUtils.subnetMaskToDottedDecimal(NetUtils.getSubnetMaskSize(ipAddr));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * execute and parse LVM mapping from response
     * # lvdisplay -m /dev/mapper/vg-root | grep 'Physical volume'
     * Physical volume   /dev/sda2
     */
    protected static List<String> executeAndParseLvmCommand(String logicDevice) throws IOException {
        // pipefail makes the pipeline report failure when lvdisplay fails, not just when grep
        // finds nothing, and executeCommand then logs the nonzero exit.
        MaskedCommand commands = new MaskedCommand();
        commands.add(SHELL);
        commands.add("-c");
        commands.add("set -o pipefail && lvdisplay -m \"$1\" | grep 'Physical volume'");
        commands.add("lvdisplay");
        commands.add(logicDevice);
        String output = executeCommand(commands);
        List<String> physicalDevice = new ArrayList<>();
        // [^/]+ uses up the leading text up to the first slash, and group 1 takes the rest of the
        // line. For example, "Physical volume   /dev/sda2" gives "/dev/sda2". A line with no
        // slash, or one that starts with a slash, does not match.
        Pattern pattern = Pattern.compile("[^\\/]+(.*)");
        String[] lines = output.split("\n");
        for (String line : lines) {
            Matcher matcher = pattern.matcher(line.trim());
            // Physical volume   /dev/sda2
            if (matcher.matches()) {
                File device = new File(matcher.group(1));
                // Only paths that exist on this host are kept. Empty or unmatched output gives an
                // empty list, which findLvmMapping treats as a reason to fall back.
                if (device.exists()) {
                    physicalDevice.add(device.getAbsolutePath());
                }
            }
        }
        return physicalDevice;
    }

    private static boolean isLogicVolume(String device) {
        // True only when the path starts with /dev/mapper/, for example /dev/mapper/vg-root.
        return device.indexOf("/dev/mapper/") == 0;
    }

    /**
     * this function calculates cpu USAGE only though oshi library
     *
     * @return double
     */
    public static double getCurrentCpuUsage() {
        // Takes two cumulative tick samples POLL_INTERVAL apart and retries while the totals have
        // not moved. Because n is checked after incrementing, up to four rounds run, about 400 ms
        // at most.
        int n = 0;
        final int TIMES = 3;
        // If the totals never advanced, the method gives up and reports 100.
        double totalCPUUsage = 100; // by default, return 100% which is too busy

        long[] cpu1_ticks;
        long[] cpu2_ticks;
        do {
            HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
            CentralProcessor cpu1 = hal.getProcessor();
            cpu1_ticks = cpu1.getSystemCpuLoadTicks();
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                // The interruption is logged and sampling goes on, so the second sample may follow
                // the first almost at once. The retry loop covers that case.
                logger.error("Get CPU usage is interrupted between the poll interval.");
            }
            CentralProcessor cpu2 = hal.getProcessor();
            cpu2_ticks = cpu2.getSystemCpuLoadTicks();
            n++;
        } while (getTotalCpu(cpu2_ticks) == getTotalCpu(cpu1_ticks) && n <= TIMES);

        // Some times we may not get the updated status due to too fast. try few times to make sure it updated
        if (getTotalCpu(cpu2_ticks) > getTotalCpu(cpu1_ticks)) {
            // Usage is (1 - Δidle / Δtotal) * 100, a percentage from 0 to 100. For example, a
            // Δtotal of 400 with a Δidle of 300 gives 25.0.
            totalCPUUsage = (1.0 - (double) (cpu2_ticks[CentralProcessor.TickType.IDLE.getIndex()] - cpu1_ticks[CentralProcessor.TickType.IDLE.getIndex()])
                    / (getTotalCpu(cpu2_ticks) - getTotalCpu(cpu1_ticks))) * 100;
        }
        return totalCPUUsage;
    }

    public static long getTotalCpu(long[] cpu_ticks) {
        // Sums every tick category into one total. An empty array gives 0.
        return Arrays.stream(cpu_ticks).reduce(0L, Long::sum);
    }

    /**
     * update the disk partition of given list
     *
     * @param diskPartitionInfos List<DiskPartitionInfo>
     */
    public static void updateDiskPartition(List<DiskPartitionInfo> diskPartitionInfos) {
        // Entries with an empty mount are skipped. Used space is total minus free, while available
        // is the file store's usable space. For example, a total of 100 GB with 40 GB free gives
        // used 60 GB and usage 60.0.
        for (DiskPartitionInfo currentPartition : diskPartitionInfos) {
            String mountPoint = currentPartition.getMount();
            if (StringUtils.notEmpty(mountPoint)) {
                OSFileStore fileStore = getFileStore(mountPoint);
                long used = fileStore.getTotalSpace() - fileStore.getFreeSpace();
                currentPartition.setAvailable(fileStore.getUsableSpace());
                currentPartition.setUsed(used);
                currentPartition.setTotal(fileStore.getTotalSpace());
                currentPartition.setUsage(((double) used / fileStore.getTotalSpace()) * 100);
            }
        }
    }

    /**
     * set the mount Point and device point
     *
     * @param diskPartitionInfos List<DiskPartitionInfo>
     */
    public static void setMountAndDevice(List<DiskPartitionInfo> diskPartitionInfos) {
        // Takes one snapshot of all file stores. It builds parallel arrays in which index i holds
        // the mount and volume of the same store, so findMountingPoint's index can be used on
        // both.
        OperatingSystem os = new oshi.SystemInfo().getOperatingSystem();
        FileSystem fileSystem = os.getFileSystem();
        List<OSFileStore> fileStores = fileSystem.getFileStores();

        int storeSize = fileStores.size();
        String[] mountPoints = new String[storeSize];
        String[] deviceList = new String[storeSize];
        //traverse the file-store to get mount point list and device point list
        for (int i = 0; i < storeSize; i++) {
            mountPoints[i] = fileStores.get(i).getMount();
            deviceList[i] = fileStores.get(i).getVolume();
        }

        for (DiskPartitionInfo currentPartition : diskPartitionInfos) {
            //get the correct mount point from locations
            String location = currentPartition.getDataLocation();
            int matchIdx = findMountingPoint(location, mountPoints);
            // A location with no matching mount (index -1) is left unchanged.
            if (matchIdx >= 0) {
                currentPartition.setMount(mountPoints[matchIdx]);
                currentPartition.setDevice(deviceList[matchIdx]);
            }
        }
    }

    /**
     * Returns the physical disk that holds a partition whose identification equals name exactly.
     * Returns null for an empty name or when nothing matches, and getCurrentIoMeter then reports
     * zeros.
     */
    private static HWDiskStore getDiskStore(String name) {
        if (StringUtils.empty(name)) {
            return null;
        }
        HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
        for (HWDiskStore diskStore : hal.getDiskStores()) {
            if (diskStore.getPartitions().stream().anyMatch(p -> p.getIdentification().equals(name))) {
                return diskStore;
            }
        }
        return null;
    }

    /**
     * Matches the store's mount path exactly, not by prefix, and returns null when no store's
     * mount equals name.
     */
    private static OSFileStore getFileStore(String name) {
        OperatingSystem os = new oshi.SystemInfo().getOperatingSystem();
        return os.getFileSystem().getFileStores().stream().filter(d -> d.getMount().equals(name)).findAny().orElse(null);
    }

    /**
     * the physical devices of a logical volume are preferred here. if they can't be parsed,
     * fall back to the logical volume itself.
     */
    public static List<String> findLvmMapping(String device) {
        // The result is never empty. It holds the physical volumes parsed for a /dev/mapper
        // device, or just the device itself when the device is not a logical volume, parsing finds
        // nothing, or the command fails.
        if (isLogicVolume(device)) {
            try {
                List<String> physicalDevices = executeAndParseLvmCommand(device);
                if (!physicalDevices.isEmpty())
                    return physicalDevices;
            } catch (IOException e) {
                logger.error("Cannot parse physical device from logical volume mapping, fall back to logical volume");
            }
        }

        List<String> physicalDevices = new ArrayList<>();
        physicalDevices.add(device);
        return physicalDevices;
    }

    /**
     * collect disk partitions usage info for both archive storage
     *
     * @param archivePath some path
     * @return ArchivePartitionInfo
     * @throws IOException if archive path is invalid
     */

    public static ArchivePartitionInfo getArchivePartition(String archivePath) throws IOException {
        // An empty path gives null. A path that FileUtils recognizes as an NFS location is
        // measured by mounting it, and any other path is treated as a local directory.
        if (StringUtils.empty(archivePath)) {
            return null;
        }

        String[] nfs = FileUtils.parseNfsLocation(archivePath);
        if (nfs != null) {
            return collectNfsPartitionInfo(nfs, archivePath);
        } else {
            return collectLocalPartitionInfo(archivePath);
        }
    }

    /**
     * create a temp directory, and mounted the archived location to it.
     *
     * @param nfs         all need info to mount the NFS
     * @param archivePath the archive path
     */
    private static ArchivePartitionInfo collectNfsPartitionInfo(String[] nfs, String archivePath) throws IOException {
        // The temporary mount directory is created under the NFS mount location and is removed
        // again once the export is unmounted.
        File mountPoint = FileUtils.createTempDirectory("archive-monitor", new File(FileUtils.getNfsMountLocation()));
        boolean succeed = false;
        try {
            succeed = FileUtils.mountNfs(nfs[0], nfs[1], nfs[2], mountPoint);
        } finally {
            // The finally block also runs if mountNfs throws. Its cleanup tries to unmount and
            // deletes the directory, and the IOException thrown here replaces any exception from
            // mountNfs.
            if (!succeed) {
                // try to umount it, even if it may not be actually mounted (best effort)
                FileUtils.umount(mountPoint.getCanonicalPath(), true);
                //noinspection ResultOfMethodCallIgnored
                mountPoint.delete();
                throw new IOException("Failed to mount NFS archive location.");
            }
        }

        // read the file store of the mount point, unmounting it again if that fails
        OSFileStore fileStore;
        try {
            // Reads the file store while the export is mounted. On any Throwable it tries to
            // unmount with retries, then rethrows the original error.
            fileStore = getFileStore(mountPoint.toString());
        } catch (Throwable e) {
            boolean unmounted = false;
            // Makes up to three unmount attempts, pausing 1000, 2000 and 4000 ms after each
            // failure. The directory is deleted only after an unmount succeeds, so a directory
            // that is still mounted is never removed. An interruption during a pause ends the
            // retries.
            for (int i = 0; i < 3; i++) {
                unmounted = FileUtils.umount(mountPoint.getCanonicalPath(), false);
                if (!unmounted) {
                    long pause = (1 << i) * 1000;
                    logger.info("Retrying umount in " + pause);
                    try {
                        Thread.sleep(pause);
                        continue;
                    } catch (InterruptedException ignored) {
                    }
                    break;
                }
                //noinspection ResultOfMethodCallIgnored
                mountPoint.delete();
                break;
            }
            // Only unchecked exceptions can come from getFileStore, so Java's precise rethrow fits
            // within the IOException clause.
            throw e;
        }

        // This is the same retry loop on the normal path. The outcome of the unmount does not
        // change the return value: if all three attempts fail, the directory stays and the result
        // is still built.
        boolean unmounted = false;
        for (int i = 0; i < 3; i++) {
            unmounted = FileUtils.umount(mountPoint.getCanonicalPath(), false);
            if (!unmounted) {
                long pause = (1 << i) * 1000;
                logger.info("Retrying umount in " + pause);
                try {
                    Thread.sleep(pause);
                    continue;
                } catch (InterruptedException ignored) {
                }
                break;
            }
            //noinspection ResultOfMethodCallIgnored
            mountPoint.delete();
            break;
        }

        // The reported path is the original archive location string, not the temporary mount
        // directory. Usage is worked out the same way as in updateDiskPartition.
        ArchivePartitionInfo archivePartition = new ArchivePartitionInfo();
        long used = fileStore.getTotalSpace() - fileStore.getFreeSpace();
        archivePartition.setPath(archivePath);
        archivePartition.setAvailable(fileStore.getUsableSpace());
        archivePartition.setUsed(used);
        archivePartition.setUsage(((double) used / fileStore.getTotalSpace()) * 100);
        return archivePartition;


    }

    /**
     * get partition info for local ARCHIVE_LOCATION
     *
     * @param archivePath path
     * @return ArchivePartitionInfo
     * @throws IOException if local archive path is invalid
     */
    private static ArchivePartitionInfo collectLocalPartitionInfo(String archivePath) throws IOException {
        // The archive path is resolved under the projects root location, and the joined path is
        // what gets checked and reported.
        archivePath = FileUtils.joinUnsafely(FileManager.unsafeProjectsRootLocation(), archivePath);

        final File localArchive = new File(archivePath);
        boolean isExisted = localArchive.exists() && localArchive.isDirectory();
        // A missing path, or one that is a plain file, is rejected with an IOException before any
        // file store lookup.
        if (!isExisted) {
            throw new IOException("Invalid archiving destination (not exist or not a directory): " + archivePath);
        }

        List<OSFileStore> fileStores = new oshi.SystemInfo().getOperatingSystem().getFileSystem().getFileStores();
        String[] mountPoints = fileStores.stream().map(OSFileStore::getMount).toArray(String[]::new);
        int matchIdx = findMountingPoint(archivePath, mountPoints);
        if (matchIdx < 0) {
            throw new IOException("Cannot find the file store of the archiving destination: " + archivePath);
        }
        OSFileStore fileStore = fileStores.get(matchIdx);
        long used = fileStore.getTotalSpace() - fileStore.getFreeSpace();
        ArchivePartitionInfo archivePartition = new ArchivePartitionInfo();
        archivePartition.setPath(archivePath);
        archivePartition.setAvailable(fileStore.getUsableSpace());
        archivePartition.setUsed(used);
        archivePartition.setUsage(((double) used / fileStore.getTotalSpace()) * 100);
        return archivePartition;
    }

    /**
     * get the current memory information
     *
     * @return MemoryMeter
     */
    public static MemoryMeter getCurrentMemoryMeter() {
        // Used memory is total minus available. Swap figures come straight from OSHI's virtual
        // memory view.
        HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
        MemoryMeter memoryMeter = new MemoryMeter();
        GlobalMemory mem = hal.getMemory();
        VirtualMemory swap = mem.getVirtualMemory();

        long timestamp = System.currentTimeMillis();
        memoryMeter.setTotalMem(mem.getTotal());
        memoryMeter.setUsedMem(mem.getTotal() - mem.getAvailable());
        memoryMeter.setTotalSwap(swap.getSwapTotal());
        memoryMeter.setUsedSwap(swap.getSwapUsed());
        memoryMeter.setTimestamp(timestamp);
        return memoryMeter;
    }

    /**
     * get the current cpu information
     *
     * @return CpuMeter
     */
    public static CpuMeter getCurrentCpuMeter() {
        // Reads one sample of cumulative ticks, so usage here is 1 - idle/total averaged over the
        // whole tick history, as a fraction. For example, a total of 1000 and an idle of 750 give
        // 0.25. Callers that need a current rate can compare total and idle between two meters
        // taken at different times.
        HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
        CentralProcessor cpu = hal.getProcessor();
        CpuMeter cpuMeter = new CpuMeter();

        long timestamp = System.currentTimeMillis();
        long[] cpu_ticks = cpu.getSystemCpuLoadTicks();
        long total = getTotalCpu(cpu_ticks);
        long idle = cpu_ticks[CentralProcessor.TickType.IDLE.getIndex()];
        double usage = 100;

        if (total > 0) {
            usage = 1 - ((double) idle / total);
        }

        cpuMeter.setTotal(total);
        cpuMeter.setIdle(idle);
        cpuMeter.setUsage(usage);
        cpuMeter.setTimestamp(timestamp);
        return cpuMeter;
    }

    /**
     * get the current disk (IO) usage information
     *
     * @return IoMeter
     */
    public static IoMeter getCurrentIoMeter(String device) {
        // Reads cumulative read and write counts and bytes for the disk holding the named
        // partition. When no disk is found, every counter and the timestamp stay 0, so a timestamp
        // of 0 marks a missing reading.
        long readIn = 0L;
        long writesOut = 0L;
        long dataRead = 0L;
        long dataWrite = 0L;
        long timestamp = 0L;
        HWDiskStore diskStore = getDiskStore(device);
        if (diskStore != null) {
            timestamp = System.currentTimeMillis();
            dataRead = diskStore.getReadBytes();
            dataWrite = diskStore.getWriteBytes();
            readIn = diskStore.getReads();
            writesOut = diskStore.getWrites();
        }
        return new IoMeter(device, readIn, writesOut, dataRead, dataWrite, timestamp);
    }

    /**
     * get the current gc information
     *
     * @return GcMeter
     */
    public static List<GcMeter> getCurrentGcMeter() {
        // Produces one meter per collector. All of them share a single timestamp, and their counts
        // and times are cumulative since the virtual machine started.
        List<GcMeter> gcMeterList = new ArrayList<>();
        List<GarbageCollectorMXBean> gcMBeans = ManagementFactory.getGarbageCollectorMXBeans();
        long now = System.currentTimeMillis();
        for (GarbageCollectorMXBean gc : gcMBeans) {
            GcMeter gcMeter = new GcMeter();
            gcMeter.setGcName(gc.getName());
            gcMeter.setCount(gc.getCollectionCount());
            gcMeter.setTotalTime(gc.getCollectionTime());
            gcMeter.setTimestamp(now);
            gcMeterList.add(gcMeter);
        }
        return gcMeterList;
    }

    /**
     * util function to find the mounting directory of given path
     */
    protected static int findMountingPoint(String dataLocation, String[] mountPoints) {
        // Finds the longest mount that is a prefix of the location, after adding a trailing
        // separator to both so that /storage2 does not match the mount /storage. For example, with
        // the location /storage/core and the mounts "/" and "/storage", "/storage/" (9 characters)
        // beats "/" (1 character), and the index of "/storage" is returned. No match gives
        // UNKNOWN. Because the comparison is a strict greater-than, the first of two equal-length
        // matches wins.
        int bestID = UNKNOWN;
        int maxLength = 0;
        StringBuilder dataLocationBuilder = new StringBuilder(dataLocation);
        for (int i = 0; i < mountPoints.length; i++) {
            String mount = mountPoints[i];
            if (!mount.endsWith(File.separator)) {
                // add end slash to indicate the exact folder
                mount = mount + File.separator;
            }
            // The separator is appended only once, on the first pass, because later passes see
            // that it is already there.
            if (!dataLocationBuilder.toString().endsWith(File.separator)) {
                dataLocationBuilder.append(File.separator);
            }
            if (dataLocationBuilder.toString().startsWith(mount) && mount.length() > maxLength) {
                maxLength = mount.length();
                bestID = i;
            }
        }
        return bestID;
    }

    // General process information
    public static class ProcessInfo {
        private final String pname;
        private final String pidFile;
        /**
         * Both meters start with zero values and are updated in place by updateProcessMetrics, so
         * objects returned by the getters show later updates.
         */
        private MemoryProcessInfo memoryProcessInfo;
        private CpuProcessInfo cpuProcessInfo;

        public ProcessInfo(String processName, String pidFile) {
            this.pname = processName;
            this.pidFile = pidFile;
            this.memoryProcessInfo = new MemoryProcessInfo(pname, 0);
            this.cpuProcessInfo = new CpuProcessInfo(pname, 0);
        }

        public String getPname() {
            return this.pname;
        }

        /**
         * There are two ways to get the process id
         * 1.from the process pid file
         * 2.from the current process, used when no pid file is given or it doesn't exist
         *
         * @return int
         */
        public int getPid() {
            // With no pid file, or one that does not exist, this returns the current process's id.
            // Otherwise it parses the file's first line as an int, and an empty file, an
            // unparsable line or a read error gives UNKNOWN (-1).
            if (pidFile == null) {
                return SystemUtils.getProcessId();
            }

            if (!Files.exists(Paths.get(pidFile))) {
                logger.warn("pid file doesn't exists: " + pidFile);
                return SystemUtils.getProcessId();
            }

            try {
                String fileString = FileUtils.getFileAsString(new File(pidFile));
                List<String> lines = StringUtils.splitLines(fileString);
                if (lines.isEmpty()) {
                    return HealthMonitorUtil.UNKNOWN;
                }
                String pid = lines.get(0);
                try {
                    return Integer.parseInt(pid);
                } catch (NumberFormatException e) {
                    logger.error("Cannot parse pid from string: " + pid);
                    return HealthMonitorUtil.UNKNOWN;
                }
            } catch (IOException e) {
                logger.error("Cannot read pid file from the path: " + pidFile, e);
                return HealthMonitorUtil.UNKNOWN;
            }
        }

        public CpuProcessInfo getCpuProcessInfo() {
            return cpuProcessInfo;
        }

        public MemoryProcessInfo getMemoryProcessInfo() {
            return memoryProcessInfo;
        }

        /**
         * A negative pid skips the update. If OSHI does not find the process, both meters keep
         * their previous values.
         */
        public void updateProcessMetrics() {
            int pid = getPid();
            if (pid < 0) {
                return;
            }
            OperatingSystem os = new oshi.SystemInfo().getOperatingSystem();
            OSProcess procCpu = os.getProcess(pid);
            if (procCpu != null) {
                // CPU percent is (kernel + user time) / uptime * 100, an average over the
                // process's lifetime that can go above 100 on several cores. For example, 2000 ms
                // of kernel time plus 8000 ms of user time over 20000 ms of uptime gives 50.0.
                double percent = (double) (procCpu.getKernelTime() + procCpu.getUserTime()) / procCpu.getUpTime() * 100;
                memoryProcessInfo.setUsedMem(procCpu.getResidentSetSize());
                memoryProcessInfo.setPname(pname);
                cpuProcessInfo.setUsage(percent);
                cpuProcessInfo.setPname(pname);
            }
        }

    }
}
