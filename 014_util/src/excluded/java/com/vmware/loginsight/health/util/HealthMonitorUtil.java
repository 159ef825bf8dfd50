/*
 * Gathers health readings for the host and the running JVM: start time, network settings, data and
 * archive partition space, memory, CPU, disk I/O, garbage-collection counters, and CPU and memory
 * for one tracked process. Most readings come from OSHI, and each call builds a new
 * oshi.SystemInfo, so nothing is cached between calls. Network settings come from shell scripts
 * run through executeCommand, and logical volumes are resolved to physical devices with lvdisplay.
 * Storage info is built in two passes: setMountAndDevice fills in each data location's mount and
 * device, then updateDiskPartition reads space only for entries that got a mount. Archive paths go
 * either to an NFS branch, which mounts a temporary directory, reads it and unmounts it, or to a
 * local branch under the projects root.
 */
package com.vmware.loginsight.health.util;

import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.FileUtils;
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
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.hardware.VirtualMemory;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public class HealthMonitorUtil {

   /**
    * Shared with the nested ProcessInfo class, which logs pid-file problems through it.
    */
   private static final Logger logger = CustomLogger.getLogger(HealthMonitorUtil.class);

   /**
    * Every command built here runs as SHELL -c <script>. Any word added after the script becomes
    * $0 inside that script.
    */
   private static final String SHELL = "/bin/bash";
   /**
    * Milliseconds that getCurrentCpuUsage waits between its two tick samples.
    */
   private static final int POLL_INTERVAL = 100;
   /**
    * Returned by ProcessInfo.getPid when the pid file is empty, unreadable or does not start with
    * an integer. updateProcessMetrics treats any negative pid as "skip".
    */
   public static final int UNKNOWN = -1;

   private HealthMonitorUtil() {}

   /**
    * Records the JVM's start time in epoch milliseconds, read from the runtime MXBean.
    */
   public static SystemInfo getSystemInfo() {
      SystemInfo info = new SystemInfo();
      long systemStartTimestamp = ManagementFactory.getRuntimeMXBean().getStartTime();
      info.setSystemStartTimestamp(systemStartTimestamp);
      return info;
   }

   /**
    * The address fields come from the scripts in executeAndParseNetworkCommand; the per-interface
    * lines are added afterward. The HashSet drops interfaces that are equal under
    * NetworkIF.equals, and its iteration order is unspecified, so the order of netIFStats can
    * change between calls.
    */
   public static NetworkInfo getNetworkInfo() throws IOException {
      NetworkInfo info = executeAndParseNetworkCommand();
      List<String> netIFStats = new ArrayList<>();
      HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
      Set<NetworkIF> uniqNetIfNames = new HashSet<>(hal.getNetworkIFs());
      for (NetworkIF net: uniqNetIfNames) {
         // An interface is kept if it has received or sent at least one packet. For example, 0
         // received and 5 sent is kept, while 0 and 0 is dropped.
         if (!(net.getPacketsRecv() <= 0 && net.getPacketsSent() <= 0)) {
            // Each entry is the interface name, a colon, and then the NetworkIF's toString text.
            netIFStats.add(net.getName() + ":" + net);
         }
      }
      info.setNetIFStats(netIFStats);
      return info;
   }

   public static StorageInfo getStorageInfo() {
      List<DiskPartitionInfo> indexPartitionInfos = new ArrayList<>();
      // One partition entry is created per configured data location, in list order. Only the data
      // location is set at this point.
      for (String dataLocation: IInstallationNames.LOCATION_LIST) {
         DiskPartitionInfo diskPartitionInfo = new DiskPartitionInfo();
         diskPartitionInfo.setDataLocation(dataLocation);
         indexPartitionInfos.add(diskPartitionInfo);
      }
      // This must run before updateDiskPartition, because that method reads the mount that this
      // call sets.
      setMountAndDevice(indexPartitionInfos);
      StorageInfo storageInfo = new StorageInfo();
      storageInfo.setDiskPartitions(indexPartitionInfos);
      // The list was already handed to storageInfo by reference, so the space figures filled in
      // here show up in the returned object.
      updateDiskPartition(indexPartitionInfos);
      return storageInfo;
   }

   /**
    * Runs the command and captures stdout and stderr in memory. It returns stdout whatever the
    * exit code, so callers cannot tell a failure from empty output. A non-zero exit is only
    * logged. An empty command list is only warned about and is still handed to the executor.
    */
   public static String executeCommand(MaskedCommand commands) throws IOException {
      try (ByteArrayOutputStream out = new ByteArrayOutputStream();
           PrintStream outPrinter = new PrintStream(out)) {
         try (ByteArrayOutputStream err = new ByteArrayOutputStream();
              PrintStream errPrinter = new PrintStream(err)) {
            ProcessExecutor pe = new ProcessExecutor(outPrinter, errPrinter, commands);
            if (commands.isEmpty()) {
               logger.warn("The commands list is empty");
            }
            // Stays -1 when startProcessAndWait throws a NullPointerException. That counts as a
            // failed run in the checks below.
            int exitCode = -1;
            try {
               exitCode = pe.startProcessAndWait();
            } catch (NullPointerException npe) {
               logger.error("Unexpected NullPointerException seen while executing the commands." + npe.getMessage(), npe);
            }
            // A shutdown return code is logged at info level instead of error. Stdout is still
            // returned.
            if (exitCode == Errors.DAEMON_SHUTTING_DOWN.getCmdLineReturnCode()){
               logger.info("DAEMON is shutting down, skipped execution of command '" + commands + "' " + "stdout='" + out.toString().trim() + "' stderr='" + err.toString().trim() + "'");
               return out.toString();
            }            
            if (exitCode != 0) {
               logger.error(
                       "Fail to run '" + commands + "' exitCode=" + exitCode
                               + " stdout='" + out.toString().trim()
                               + "' stderr='" + err.toString().trim()
               );
            }
            return out.toString();
         }
      }
   }

   protected static String extractDnsServers(String vamiDns) {
      return vamiDns
          .replaceAll("nameserver\\d+ ([^ \n\r]+)", "$1")
          .replaceAll("searchpath [^ \n\r]+$", "")
          .replaceAll("[\n\r]+", " ")
          .trim();
   }

   protected static String extractIpGatewayNetmask(String str) {
      return str
          .replaceAll(System.lineSeparator(), "")
          .trim();
   }

   /**
    * Asks the scripts for the default interface first. If that script is missing or prints
    * nothing, the IPv4 and IPv6 fields stay unset, but DNS is still queried. The interface name is
    * appended to each script's command line with a space.
    */
   protected static NetworkInfo executeAndParseNetworkCommand() throws IOException {
      String defaultInterfaceCmd = "vami_default_interface";
      String defaultInterface = executeVamiCommand(defaultInterfaceCmd, null);
      NetworkInfo info = new NetworkInfo();
      if (StringUtils.notEmpty(defaultInterface)) {
         info.setIp4Address(extractIpGatewayNetmask(executeVamiCommand("vami_ip_addr", defaultInterface)));
         info.setNetmask(extractIpGatewayNetmask(executeVamiCommand("vami_netmask", defaultInterface)));
         info.setDefaultGateway(extractIpGatewayNetmask(executeVamiCommand("vami_gateway", defaultInterface)));
         info.setIp6Address(extractIpGatewayNetmask(executeVamiCommand("vami_ip6_addr", defaultInterface)));
         info.setNetmask6(extractIpGatewayNetmask(executeVamiCommand("vami_prefix", defaultInterface)));
         info.setDefaultGateway6(extractIpGatewayNetmask(executeVamiCommand("vami_gateway6", defaultInterface)));
      }
      info.setDns(extractDnsServers(executeVamiCommand("vami_dns", null)));
      return info;
   }

   /**
    * The device path is passed as $0 and quoted inside the script, so it is not spliced into the
    * script text. With pipefail, a failing lvdisplay makes the pipeline exit non-zero.
    * executeCommand only logs that exit code, so the parse below may simply get no lines.
    */
   protected static List<String> executeAndParseLvmCommand(String logicDevice) throws IOException {
      MaskedCommand commands = new MaskedCommand();
      commands.add(SHELL);
      commands.add("-c");
      commands.add("set -o pipefail && lvdisplay -m \"$0\" | grep 'Physical volume'");
      commands.add(logicDevice);
      String output = executeCommand(commands);
      List<String> physicalDevice = new ArrayList<>();
      // Skips the leading run of non-slash characters and captures everything from the first
      // slash. For example, "Physical volume     /dev/sdb1" gives "/dev/sdb1". A trimmed line that
      // starts with a slash does not match, because at least one non-slash character is required
      // first.
      Pattern pattern = Pattern.compile("[^\\/]+(.*)");
      String[] lines = output.split("\n");
      for (String line: lines) {
         Matcher matcher = pattern.matcher(line.trim());
         if (matcher.matches()) {
            File device = new File(matcher.group(1));
            // Only paths that exist on this host are returned, as absolute paths.
            if (device.exists()) {
               physicalDevice.add(device.getAbsolutePath());
            }
         }
      }
      return physicalDevice;
   }

   /**
    * True only when the path begins with /dev/mapper/.
    */
   private static boolean isLogicVolume(String device) {
      return device.indexOf("/dev/mapper/") == 0;
   }

   /**
    * Returns an empty string without running anything when the script file is absent, so callers
    * see the same result as for empty output. The optional argument is appended after one space
    * when it is non-empty.
    */
   protected static String executeVamiCommand(String cmdName, String nullableArgList) throws IOException {
      MaskedCommand commands = new MaskedCommand();
      String vamiPath = FileUtils.join("opt", "vmware", "share", "vami");
      // A leading separator is added, so the script is looked up from the filesystem root.
      String absoluteCmdPath = File.separatorChar + FileUtils.join(vamiPath, cmdName);
      File f = new File(absoluteCmdPath);
      if (!f.exists()) {
         return "";
      }
      commands.add(SHELL);
      commands.add("-c");
      commands.add(absoluteCmdPath + (StringUtils.empty(nullableArgList) ? "" : " " + nullableArgList));
      return executeCommand(commands);
   }

   /**
    * Takes two cumulative tick samples POLL_INTERVAL apart and turns the idle share of the
    * difference into a percentage. If the total did not advance, it samples again: n reaches 4 at
    * most, so there are at most four pairs. If the ticks never advance, the result stays at 100.0.
    * Example: a total delta of 1000 with an idle delta of 250 gives (1 - 0.25) * 100 = 75.0.
    */
   public static double getCurrentCpuUsage()
   {
      int n=0;
      int TIMES = 3;
      double totalCpuUsage = 100.0;
		long[] cpu1_ticks;
		long[] cpu2_ticks;
      do {
         HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
			CentralProcessor cpu1 = hal.getProcessor();
			// collecting CPU ticks
			cpu1_ticks = cpu1.getSystemCpuLoadTicks();
			
			// get CPU ticks again between POLL_INTERVAL
			try {
				// An interrupt is only logged. The second sample is then taken at once.
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
            logger.error("Get CPU usage is interrupted between the poll interval.");
			}
			
			CentralProcessor cpu2 = hal.getProcessor();
			cpu2_ticks = cpu2.getSystemCpuLoadTicks();
			n++;
      } while (getTotalCpu(cpu2_ticks) == getTotalCpu(cpu1_ticks) && n <= TIMES);

      // The division happens only when the tick total grew, so the divisor is always positive.
      if (getTotalCpu(cpu2_ticks) > getTotalCpu(cpu1_ticks)) {
         totalCpuUsage = (1.0 - ((double)(cpu2_ticks[CentralProcessor.TickType.IDLE.getIndex()] - cpu1_ticks[CentralProcessor.TickType.IDLE.getIndex()]) / (getTotalCpu(cpu2_ticks) - getTotalCpu(cpu1_ticks)))) * 100;
      }
      return totalCpuUsage;
   }

   /**
    * Sums every tick counter (user, nice, system, idle and the rest) into one total. For example,
    * ticks {10, 0, 5, 85} sum to 100.
    */
   public static long getTotalCpu(long[] cpu_ticks) {
      return Arrays.stream(cpu_ticks).reduce(0, Long::sum);
	}

   /**
    * Updates only entries that already have a mount, looking up the file store by exact mount
    * string. Used space is total minus free. Available space is the usable space, which can be
    * lower than free. Example: total 100 GB with 70 GB free gives used 30 GB and usage 30.0.
    */
   public static void updateDiskPartition(List<DiskPartitionInfo> diskPartitionInfos) {
      for (DiskPartitionInfo currentPartition: diskPartitionInfos) {
         String mountPoint = currentPartition.getMount();
         if (StringUtils.notEmpty(mountPoint)) {
            OSFileStore fileStore = getFileStore(mountPoint);
            long used = fileStore.getTotalSpace() - fileStore.getFreeSpace();
            currentPartition.setAvailable(fileStore.getUsableSpace());
            currentPartition.setUsed(used);
            currentPartition.setTotal(fileStore.getTotalSpace());
            currentPartition.setUsage(((double)used/(double)fileStore.getTotalSpace())*100);
         }
      }
   }

   /**
    * Copies every file store's mount and volume into parallel arrays, so one index refers to the
    * same store in both. Each data location then takes the longest mount that contains it.
    * Locations with no containing mount keep their mount and device unset.
    */
   public static void setMountAndDevice(List<DiskPartitionInfo> diskPartitionInfos) {
      OperatingSystem os = new oshi.SystemInfo().getOperatingSystem();
      FileSystem fileSystem = os.getFileSystem();
      List<OSFileStore> fileStores = fileSystem.getFileStores();
      int storeSize = fileStores.size();
      String[] mountPoints = new String[storeSize];
      String[] deviceList = new String[storeSize];
      for (int i = 0; i < storeSize; i++) {
         mountPoints[i] = fileStores.get(i).getMount();
         deviceList[i] = fileStores.get(i).getVolume();
      }
      for (DiskPartitionInfo currentPartition: diskPartitionInfos) {
         String location = currentPartition.getDataLocation();
         int matchIdx = findMountingPoint(location, mountPoints);
         if (matchIdx >= 0) {
            currentPartition.setMount(mountPoints[matchIdx]);
            currentPartition.setDevice(deviceList[matchIdx]);
         }
      }
   }

   /**
    * Returns the disk whose partition list has an identification exactly equal to the name. It
    * returns null for an empty name or when no partition matches.
    */
   private static HWDiskStore getDiskStore(String name) {
      if (StringUtils.empty(name)) {
         return null;
      }
      HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
      for (HWDiskStore diskStore: hal.getDiskStores()) {
         List<HWPartition> partitions = diskStore.getPartitions();
         if (partitions.stream().anyMatch(p -> p.getIdentification().equals(name))) {
            return diskStore;
         }
      }
      return null;
   }

   /**
    * Matches the mount path exactly and returns null when nothing matches. If several stores share
    * the mount, findAny may return any of them.
    */
   private static OSFileStore getFileStore(String name) {
      OperatingSystem os = new oshi.SystemInfo().getOperatingSystem();
      return os.getFileSystem().getFileStores().stream().filter(d -> d.getMount().equals(name)).findAny().orElse(null);
   }

   /**
    * Resolves /dev/mapper paths to their physical devices. If the path is not a logical volume,
    * the lookup finds nothing, or the lookup throws IOException, it returns a one-element list
    * holding the device itself. So the result is never empty.
    */
   public static List<String> findLvmMapping(String device) {
      if (isLogicVolume(device)) {
         try {
            List<String> physicalDevices = executeAndParseLvmCommand(device);
            if (!physicalDevices.isEmpty()) {
               return physicalDevices;
            }
         } catch (IOException e) {
            logger.error("Cannot parse physical device from logical volume mapping, fall back to logical volume");
         }
      }
      List<String> physicalDevices = new ArrayList<>();
      physicalDevices.add(device);
      return physicalDevices;
   }

   /**
    * Returns null for an empty path. When parseNfsLocation recognises the path, its three parts
    * are passed to the NFS branch; otherwise the path is treated as local.
    */
   public static ArchivePartitionInfo getArchivePartition(String archivePath) throws IOException {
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
    * Mounts the share on a fresh temporary directory, reads the file store at that directory, and
    * then unmounts it. The returned path is the original NFS location string.
    */
   private static ArchivePartitionInfo collectNfsPartitionInfo(String[] nfs, String archivePath) throws IOException {
      final File mountPoint = FileUtils.createTempDirectory("archive-monitor", new File(FileUtils.getNfsMountLocation()));
      OSFileStore fileStore;
      boolean succeed = false;
      try {
         // If the mount fails or throws, the finally block unmounts with the flag set to true,
         // deletes the directory, and throws an IOException. That exception replaces any exception
         // thrown by mountNfs.
         succeed = FileUtils.mountNfs(nfs[0], nfs[1], nfs[2], mountPoint);
      } finally {
         if (!succeed) {
            FileUtils.umount(mountPoint.getCanonicalPath(), true);
            mountPoint.delete();
            throw new IOException("Failed to mount NFS archive location.");
         }
      }
      boolean unmounted = false;
      try {
         // Reading the file store sits in a try block, so the unmount retries in the finally block
         // run even if the read throws.
         fileStore = getFileStore(mountPoint.toString());
      } finally {
         // retry the umount with exponential backoff
         for (int attempt = 0; attempt < 3; attempt++) {
            // The temporary directory is deleted only after an unmount succeeds.
            unmounted = FileUtils.umount(mountPoint.getCanonicalPath(), false);
            if (unmounted) {
               mountPoint.delete();
               break;
            }
            // The wait doubles after each failed attempt: 1000, then 2000, then 4000 ms. The wait
            // also follows the third failure, so the loop can sleep up to 7 seconds in total.
            long pause = (1 << attempt) * 1000;
            logger.info("Retrying umount in " + pause);
            try {
               Thread.sleep(pause);
            } catch (InterruptedException ie) {
               // An interrupt stops further unmount attempts, and the directory is left in place.
               break;
            }
         }
      }
      ArchivePartitionInfo archivePartition = new ArchivePartitionInfo();
      long used = fileStore.getTotalSpace() - fileStore.getFreeSpace();
      
      archivePartition.setPath(archivePath);
      archivePartition.setAvailable(fileStore.getUsableSpace());
      archivePartition.setUsed(used);
      archivePartition.setUsage(((double)used/(double)fileStore.getTotalSpace())*100);
      return archivePartition;
   }

   private static ArchivePartitionInfo collectLocalPartitionInfo(String archivePath) throws IOException {
      // The archive path is joined under the projects root. It must name an existing directory, or
      // an IOException is thrown.
      archivePath = FileUtils.joinUnsafely(FileManager.unsafeProjectsRootLocation(), archivePath);
      if (!new File(archivePath).exists() || !new File(archivePath).isDirectory()) {
         throw new IOException("Invalid archiving destination (not exist or not a directory): " + archivePath);
        }
      // Matches the longest mount point containing the path, as findMountingPoint does.
      List<OSFileStore> stores = new oshi.SystemInfo().getOperatingSystem().getFileSystem().getFileStores();
      // Picks the longest mount point that contains the resolved path, using the same rule as
      // setMountAndDevice.
      int storeIdx = findMountingPoint(archivePath, stores.stream().map(OSFileStore::getMount).toArray(String[]::new));
      OSFileStore fileStore = storeIdx >= 0 ? stores.get(storeIdx) : null;
      long used = fileStore.getTotalSpace() - fileStore.getFreeSpace();
      ArchivePartitionInfo archivePartition = new ArchivePartitionInfo();
      // Unlike the NFS branch, the stored path is the resolved absolute path, not the caller's
      // string.
      archivePartition.setPath(archivePath);
      archivePartition.setAvailable(fileStore.getUsableSpace());
      archivePartition.setUsed(used);
      archivePartition.setUsage(((double)used/(double)fileStore.getTotalSpace())*100);
      return archivePartition;

   }

   /**
    * Used memory is total minus available. For example, 16 GiB total with 6 GiB available gives 10
    * GiB used. Swap figures come from the virtual-memory view.
    */
   public static MemoryMeter getCurrentMemoryMeter() {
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
    * Uses a single sample of the cumulative tick counters, so usage is the average since the
    * counters began, not a recent rate. Usage is a fraction: idle 750 of total 1000 gives 0.25.
    * When the total is zero, the value stays at 100.0.
    */
   public static CpuMeter getCurrentCpuMeter() {
      HardwareAbstractionLayer hal = new oshi.SystemInfo().getHardware();
      CentralProcessor cpu = hal.getProcessor();
      CpuMeter cpuMeter = new CpuMeter();
      long timestamp = System.currentTimeMillis();
      long[] cpu_ticks = cpu.getSystemCpuLoadTicks();
      long total = getTotalCpu(cpu_ticks);
      long idle = cpu_ticks[CentralProcessor.TickType.IDLE.getIndex()];
      double usage = 100.0;
      if (total > 0) {
         usage = 1.0 - (double)idle / (double)total;
      }
      cpuMeter.setTotal(total);
      cpuMeter.setIdle(idle);
      cpuMeter.setUsage(usage);
      cpuMeter.setTimestamp(timestamp);
      return cpuMeter;
   }

   /**
    * Looks up the disk by partition identification. If the name is empty or unmatched, every
    * counter and the timestamp stay 0. The byte and operation counts are the disk's cumulative
    * totals.
    */
   public static IoMeter getCurrentIoMeter(String device) {
      long readIn = 0;
      long writesOut = 0;
      long dataRead = 0;
      long dataWrite = 0;
      long timestamp = 0;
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
    * Returns one entry per collector, all stamped with the same time. Counts and times are
    * cumulative since JVM start. The JMX contract lets a collector report -1 when a value is
    * undefined.
    */
   public static List<GcMeter> getCurrentGcMeter() {
      List<GcMeter> gcMeterList = new ArrayList<>();
      List<GarbageCollectorMXBean> gcMBeans = ManagementFactory.getGarbageCollectorMXBeans();
      long now = System.currentTimeMillis();
      for (GarbageCollectorMXBean gc: gcMBeans) {
         GcMeter gcMeter = new GcMeter();
         gcMeter.setGcName(gc.getName());
         gcMeter.setCount(gc.getCollectionCount());
         gcMeter.setTotalTime(gc.getCollectionTime());
         gcMeter.setTimestamp(now);
         gcMeterList.add(gcMeter);
      }
      return gcMeterList;
   }

   // Returns the index of the longest mount point containing dataLocation, or -1 if none does.
   protected static int findMountingPoint(String dataLocation, String[] mountPoints) {
      int bestID = -1;
      int maxLength = 0;
      // The builder gets at most one trailing separator, appended in the first iteration, and is
      // reused for every mount.
      StringBuilder dataLocationBuilder = new StringBuilder(dataLocation);
      for (int i = 0; i < mountPoints.length; i++) {
         String mount = mountPoints[i];
         // With a trailing separator on both sides, "/data" cannot match "/database". Example:
         // location "/storage/core" with mounts {"/", "/storage"} becomes "/storage/core/". It
         // starts with both "/" (length 1) and "/storage/" (length 9), so index 1 wins.
         if (!mount.endsWith(File.separator)) {
            mount += File.separator;
         }
         if (!dataLocationBuilder.toString().endsWith(File.separator)) {
            dataLocationBuilder.append(File.separator);
         }
         // The comparison is strictly greater, so among equal-length matches the first one in
         // array order is kept. A zero-length mount can never be chosen.
         if (dataLocationBuilder.toString().startsWith(mount) && mount.length() > maxLength) {
            maxLength = mount.length();
            bestID = i;
         }
      }
      return bestID;
   }

   /**
    * Tracks one process, named by a pid file or by the current process when pidFile is null. Both
    * metric objects are created with 0 and updated in place, so the objects returned by the
    * getters reflect later updateProcessMetrics calls.
    */
   public static class ProcessInfo {
      private final String pname;
      private final String pidFile;
      private MemoryProcessInfo memoryProcessInfo;
      private CpuProcessInfo cpuProcessInfo;

      public ProcessInfo(String processName, String pidFile) {
         this.pname = processName;
         this.pidFile = pidFile;
         this.memoryProcessInfo = new MemoryProcessInfo(this.pname, 0);
         this.cpuProcessInfo = new CpuProcessInfo(this.pname, 0);
      }


      public String getPname() {
         return this.pname;
      }


      /**
       * Returns the current process id when there is no pid file path or the file does not exist,
       * logging a warning in the second case. Otherwise it parses the first line as an int. Any
       * surrounding characters make parsing fail and return UNKNOWN.
       */
      public int getPid() {
         if (this.pidFile == null) {
            return SystemUtils.getProcessId();
         }
         if (!Files.exists(Paths.get(this.pidFile))) {
            logger.warn("pid file doesn't exists: " + this.pidFile);
            return SystemUtils.getProcessId();
         }
         try {
            String fileString = FileUtils.getFileAsString(new File(this.pidFile));
            List<String> lines = StringUtils.splitLines(fileString);
            if (lines.isEmpty()) {
               return UNKNOWN;
            }
            String pid = lines.get(0);
            try {
               return Integer.parseInt(pid);
            } catch (NumberFormatException e) {
               logger.error("Cannot parse pid from string: " + pid);
               return UNKNOWN;
            }
         } catch (IOException e) {
            logger.error("Cannot read pid file from the path: " + this.pidFile, e);
            return UNKNOWN;
         }
      }


      public CpuProcessInfo getCpuProcessInfo() {
         return this.cpuProcessInfo;
      }


      public MemoryProcessInfo getMemoryProcessInfo() {
         return this.memoryProcessInfo;
      }


      /**
       * Does nothing when the pid is negative or no process has that pid, so earlier values stay.
       * CPU percent is the lifetime average: 30 s of kernel plus user time over 120 s of uptime
       * gives 25.0. On several cores this can exceed 100. Memory is the resident set size.
       */
      public void updateProcessMetrics() {
         int pid = getPid();
         if (pid < 0) {
            return;
         }
         OperatingSystem os = new oshi.SystemInfo().getOperatingSystem();
         OSProcess procCpu = os.getProcess(pid);
         if (procCpu != null) {
            double percent = (double)(procCpu.getKernelTime() + procCpu.getUserTime()) / (double)procCpu.getUpTime() * 100;
            this.memoryProcessInfo.setUsedMem(procCpu.getResidentSetSize());
            this.memoryProcessInfo.setPname(this.pname);
            this.cpuProcessInfo.setUsage(percent);
            this.cpuProcessInfo.setPname(this.pname);
         }
      }
   }

}
